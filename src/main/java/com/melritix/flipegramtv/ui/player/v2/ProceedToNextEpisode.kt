/*
 * Moves a series forward by two database writes in order: the current episode is stored as
 * completed, then the next episode gets a starting entry. The second write happens only if that
 * episode has no real progress yet.
 */
package com.melritix.flipegramtv.ui.player.v2

import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.telegram.EpisodeItem

// Marca o episódio atual como concluído e registra um progresso inicial
// para o próximo episódio, se ele ainda não tiver sido iniciado.
suspend fun proceedToNextEpisode(
    mediaId: String,
    dur: Long,
    watchProgressDao: WatchProgressDao,
    videoTitle: String,
    thumbnailUrl: String,
    isSeries: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int,
    videoUrl: String,
    nextEp: EpisodeItem
) {
    if (mediaId.isNotEmpty() && dur > 0) {
        // Setting position equal to duration marks the episode as fully watched. Its timestamp is
        // set 10 ms earlier than the next episode's entry, so the next episode is the newer of the
        // two.
        watchProgressDao.saveProgress(
            WatchProgressEntity(
                mediaId = mediaId,
                title = videoTitle,
                thumbnailPath = thumbnailUrl,
                lastPositionMs = dur,
                totalDurationMs = dur,
                updatedAt = System.currentTimeMillis() - 10,
                isSeries = isSeries,
                topicId = topicId,
                chatId = chatId,
                messageId = messageId,
                fileId = fileId,
                videoStreamUrl = videoUrl,
                isCompleted = true,
            )
        )
    }

    if (nextEp.id.isNotEmpty()) {
        // Uses the episode's own length when it is known, otherwise 20 minutes; for example, 1500
        // s gives 1_500_000 ms, and 0 gives 1_200_000 ms.
        val nextEpDefaultDuration =
            if (nextEp.durationSeconds > 0) nextEp.durationSeconds * 1000L else 20 * 60_000L
        val existing = watchProgressDao.getProgress(nextEp.id)
        // Only a missing entry, or one at 1000 ms or less, is overwritten, so progress already
        // made in the next episode is kept.
        if (existing == null || existing.lastPositionMs <= 1000) {
            // The 2000 ms position is above the 1000 ms limit checked here, so calling this again
            // leaves the entry as it is. isSeries is always true for the next episode.
            watchProgressDao.saveProgress(
                WatchProgressEntity(
                    mediaId = nextEp.id,
                    title = nextEp.title,
                    thumbnailPath = thumbnailUrl,
                    lastPositionMs = 2000,
                    totalDurationMs = nextEpDefaultDuration,
                    updatedAt = System.currentTimeMillis(),
                    isSeries = true,
                    topicId = topicId,
                    chatId = nextEp.chatId,
                    messageId = nextEp.messageId,
                    fileId = nextEp.fileId,
                    videoStreamUrl = nextEp.streamUrl,
                    isCompleted = false,
                )
            )
        }
    }
}
