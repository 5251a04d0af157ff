package com.melritix.flipegramtv.data.catalog

import com.melritix.flipegramtv.data.model.MediaCategory

/**
 * Snapshot serialized as JSON by CatalogCacheManager; timestamp defaults to creation time.
 */
data class CatalogCache(
    val lastSyncTimestamp: Long = System.currentTimeMillis(),
    val channelLastMessageIds: Map<Long, Long> = emptyMap(), // Mapeo de channelId -> messageId del mensaje más reciente procesado
    val categories: List<MediaCategory> = emptyList()
)
