/*
 * Holds timing and cache-hit figures for one poster load, defaulting to zero and "MISS".
 */
package com.melritix.flipegramtv.data.poster

data class PosterMetric(
    val title: String,
    val source: String,
    val loadTimeMs: Long = 0L,
    val queueWaitMs: Long = 0L,
    val decodeTimeMs: Long = 0L,
    val cacheHit: String = "MISS",
    val firstFrameMs: Long = 0L
)
