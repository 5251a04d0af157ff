/*
 * Bundles what one playback needs: video and artwork URLs, file, chat, message and topic ids,
 * duration, start position, an optional next episode and optional multipart JSON.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telegram.EpisodeItem

data class PlaybackSession(
    val videoUrl: String,
    val videoTitle: String,
    val fileId: Int,
    val mediaId: String,
    val thumbnailUrl: String,
    val isSeries: Boolean,
    val topicId: Int,
    val chatId: Long,
    val messageId: Long,
    val durationMs: Long,
    val nextEpisode: EpisodeItem?,
    val backdropUrl: String,
    val posterUrl: String,
    val logoUrl: String,
    val startPositionMs: Long,
    val multipartJson: String?
)
