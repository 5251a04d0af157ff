package com.melritix.flipegramtv.data.poster;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/**
 * Covers the Telegram poster plus each TMDB lookup stage and outcome.
 */
public enum PosterStatus {
    UNKNOWN,
    TELEGRAM_AVAILABLE,
    TMDB_PENDING,
    TMDB_LOADING,
    TMDB_READY,
    TMDB_CACHED,
    TMDB_NOT_FOUND,
    TMDB_ERROR;

    private static final EnumEntries<PosterStatus> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<PosterStatus> getEntries() {
        return $ENTRIES;
    }
}
