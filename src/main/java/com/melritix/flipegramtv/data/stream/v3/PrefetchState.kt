/*
 * Immutable value describing a prefetch request for one piece of a file.
 */
package com.melritix.flipegramtv.data.stream.v3

/**
 * An unset priority defaults to 24, and an unset attemptCount defaults to 1.
 */
data class PrefetchState(
    val pieceIndex: Int,
    val fileId: Int,
    val generation: Int,
    val status: PrefetchStatus,
    val requestedLimit: Long,
    val priority: Int = 24,
    val attemptCount: Int = 1,
)
