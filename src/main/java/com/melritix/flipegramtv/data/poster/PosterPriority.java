package com.melritix.flipegramtv.data.poster;

import kotlin.ResultKt;
import kotlin.enums.EnumEntries;

/**
 * rememberPosterState compares ordinal(), so declaration order matters.
 */
public enum PosterPriority {
    P0_FOCUSED,
    P1_ADJACENT,
    P2_BACKGROUND;

    private static final EnumEntries<PosterPriority> $ENTRIES = ResultKt.enumEntries(values());

    public static EnumEntries<PosterPriority> getEntries() {
        return $ENTRIES;
    }
}
