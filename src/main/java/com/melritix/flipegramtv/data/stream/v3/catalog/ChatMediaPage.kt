/*
 * Holds one page of chat media items, the message id to continue from, and whether more pages
 * remain.
 */
package com.melritix.flipegramtv.data.stream.v3.catalog

import com.melritix.flipegramtv.data.model.MediaItem

/**
 * totalCountEstimated is zero unless the creator supplies a value.
 */
data class ChatMediaPage(
    val items: List<MediaItem>,
    val nextFromMessageId: Long,
    val hasMore: Boolean,
    val totalCountEstimated: Int = 0
)
