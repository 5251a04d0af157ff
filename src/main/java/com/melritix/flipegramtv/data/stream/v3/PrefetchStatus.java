/*
 * Lists the six states a scheduled prefetch can be in, exposed through a Kotlin EnumEntries view
 * built once from values().
 */
package com.melritix.flipegramtv.data.stream.v3;

import kotlin.enums.EnumEntriesKt;
import kotlin.enums.EnumEntries;

/**
 * Estado de una pre-carga programada.
 */
public enum PrefetchStatus {
    IDLE, REQUESTED, ALREADY_AVAILABLE, PROMOTED, FAILED, CANCELLED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
