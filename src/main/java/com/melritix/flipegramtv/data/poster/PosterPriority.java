package com.melritix.flipegramtv.data.poster;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/**
 * rememberPosterState compares ordinal(), so declaration order matters.
 */
public enum PosterPriority {
    P0_FOCUSED,
    P1_ADJACENT,
    P2_BACKGROUND;

    private static final EnumEntries<PosterPriority> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<PosterPriority> getEntries() {
        return $ENTRIES;
    }
}
