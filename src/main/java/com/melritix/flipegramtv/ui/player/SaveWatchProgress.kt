/*
 * Writes watch-progress rows through the DAO from two entry points that build the same entity
 * shape, one used by the periodic loop and one for the end of playback. Both skip positions of
 * 2000 ms or less unless the item is completed, and both store the full duration as the position
 * once completed. When a completed item is a series episode with a known next episode, each also
 * writes a fresh zero-position row for that next episode.
 */
package com.melritix.flipegramtv.ui.player

import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity

/**
 * The caller decides completion, so completed and positionMs are not checked against each other
 * here.
 */
suspend fun saveProgressOnStop(completed: Boolean, watchProgressDao: WatchProgressDao, mediaId: String, videoTitle: String, thumbnailUrl: String, durationMs: Long, isSeries: Boolean, topicId: Int, chatId: Long, messageId: Long, fileId: Int, videoUrl: String, nextEpisode: com.melritix.flipegramtv.data.telegram.EpisodeItem?, positionMs: Long) {
    if (!completed) {
        // Early positions are not recorded, and a position of exactly 2000 is also skipped.
        if (positionMs > 2000) {
            watchProgressDao.saveProgress(
                WatchProgressEntity(
                    mediaId = mediaId,
                    title = videoTitle,
                    thumbnailPath = thumbnailUrl,
                    lastPositionMs = positionMs,
                    totalDurationMs = durationMs,
                    updatedAt = System.currentTimeMillis(),
                    isSeries = isSeries,
                    topicId = topicId,
                    chatId = chatId,
                    messageId = messageId,
                    fileId = fileId,
                    videoStreamUrl = videoUrl,
                    isCompleted = false
                )
            )
        }
    } else {
        // Completion stores durationMs as the position whatever positionMs was. For example,
        // 545000 of 600000 is saved as 600000.
        watchProgressDao.saveProgress(
            WatchProgressEntity(
                mediaId = mediaId,
                title = videoTitle,
                thumbnailPath = thumbnailUrl,
                lastPositionMs = durationMs,
                totalDurationMs = durationMs,
                updatedAt = System.currentTimeMillis(),
                isSeries = isSeries,
                topicId = topicId,
                chatId = chatId,
                messageId = messageId,
                fileId = fileId,
                videoStreamUrl = videoUrl,
                isCompleted = true
            )
        )
        // The next-episode row reuses the current thumbnail and converts seconds to milliseconds,
        // so 1500 s becomes 1500000. Its updatedAt is one second later than the finished episode's
        // row, keeping its timestamp strictly greater.
        if (isSeries && nextEpisode != null) {
            watchProgressDao.saveProgress(
                WatchProgressEntity(
                    mediaId = nextEpisode.id,
                    title = nextEpisode.title,
                    thumbnailPath = thumbnailUrl,
                    lastPositionMs = 0L,
                    totalDurationMs = nextEpisode.durationSeconds * 1000L,
                    updatedAt = System.currentTimeMillis() + 1000L,
                    isSeries = true,
                    topicId = nextEpisode.topicId,
                    chatId = nextEpisode.chatId,
                    messageId = nextEpisode.messageId,
                    fileId = nextEpisode.fileId,
                    videoStreamUrl = nextEpisode.streamUrl,
                    isCompleted = false
                )
            )
        }
    }
}

/**
 * Unlike saveProgressOnStop, a completed item is saved even when positionMs is 2000 or less.
 */
suspend fun saveProgressOnEnd(positionMs: Long, completed: Boolean, watchProgressDao: WatchProgressDao, mediaId: String, videoTitle: String, thumbnailUrl: String, durationMs: Long, isSeries: Boolean, topicId: Int, chatId: Long, messageId: Long, fileId: Int, videoUrl: String, nextEpisode: com.melritix.flipegramtv.data.telegram.EpisodeItem?) {
    if (positionMs > 2000 || completed) {
        // For example, completed with positionMs 1500 and durationMs 600000 stores 600000; not
        // completed with 45000 stores 45000.
        val finalPos = if (completed) durationMs else positionMs
        watchProgressDao.saveProgress(
            WatchProgressEntity(
                mediaId = mediaId,
                title = videoTitle,
                thumbnailPath = thumbnailUrl,
                lastPositionMs = finalPos,
                totalDurationMs = durationMs,
                updatedAt = System.currentTimeMillis(),
                isSeries = isSeries,
                topicId = topicId,
                chatId = chatId,
                messageId = messageId,
                fileId = fileId,
                videoStreamUrl = videoUrl,
                isCompleted = completed
            )
        )
        // The next-episode row is written only on completion, with the same fields as in
        // saveProgressOnStop.
        if (completed && isSeries && nextEpisode != null) {
            watchProgressDao.saveProgress(
                WatchProgressEntity(
                    mediaId = nextEpisode.id,
                    title = nextEpisode.title,
                    thumbnailPath = thumbnailUrl,
                    lastPositionMs = 0L,
                    totalDurationMs = nextEpisode.durationSeconds * 1000L,
                    updatedAt = System.currentTimeMillis() + 1000L,
                    isSeries = true,
                    topicId = nextEpisode.topicId,
                    chatId = nextEpisode.chatId,
                    messageId = nextEpisode.messageId,
                    fileId = nextEpisode.fileId,
                    videoStreamUrl = nextEpisode.streamUrl,
                    isCompleted = false
                )
            )
        }
    }
}
