/*
 * Ends a playback session in three steps: it stops streaming and downloading for the file, stores
 * how far the episode got in Room, and cancels any pending seek debounce job. Each step has its
 * own try block, so an exception during network cleanup does not skip the progress save or the job
 * cancel. No progress is written unless mediaId is non-empty and the snapshot duration is
 * positive.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telegram.TelegramClientManager

import kotlinx.coroutines.Job

/**
 * Aborta el streaming, cancela la descarga y guarda el progreso del episodio en Room.
 */
suspend fun savePlaybackProgress(
    appContext: Context,
    targetFileId: Int,
    fileId: Int,
    context: Context,
    mediaId: String,
    snapDur: Long,
    snapPos: Long,
    watchProgressDao: WatchProgressDao,
    videoTitle: String,
    thumbnailUrl: String,
    isSeries: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    videoUrl: String,
    nextEpisode: EpisodeItem?,
    seekDebounceJob: MutableState<Job?>,
) {
    // Limpieza de red
    try {
        (appContext as? TeveFlipeApp)?.abortStreaming(targetFileId)
    } catch (_: Exception) {}
    // A fileId of 0 skips cancelling the download and purging streaming fragments.
    if (fileId != 0) {
        try {
            TelegramClientManager.getInstance(context).cancelDownload(fileId)
            (context.applicationContext as? TeveFlipeApp)?.purgeStreamingFragments(fileId)
        } catch (_: Exception) {}
    }

    // Guardado de progreso; al terminar un episodio se deja preparado el siguiente
    try {
        if (mediaId.isNotEmpty() && snapDur > 0) {
            // Reaching 90% counts as finished, e.g. snapDur 600000 gives a threshold of 540000, so
            // snapPos 545000 is finished.
            val isFinished = snapPos >= (snapDur * 0.90)
            if (isFinished) {
                // A finished episode is stored with its position set to the full duration and
                // isCompleted true.
                watchProgressDao.saveProgress(
                    WatchProgressEntity(
                        mediaId = mediaId, title = videoTitle, thumbnailPath = thumbnailUrl,
                        lastPositionMs = snapDur, totalDurationMs = snapDur, updatedAt = System.currentTimeMillis(),
                        isSeries = isSeries, topicId = topicId, chatId = chatId, messageId = messageId, fileId = fileId, videoStreamUrl = videoUrl, isCompleted = true,
                    ),
                )
                // The next episode's row starts at 0 ms, converts durationSeconds to milliseconds
                // and gets an updatedAt one second after the finished row's.
                if (isSeries && nextEpisode != null) {
                    watchProgressDao.saveProgress(
                        WatchProgressEntity(
                            mediaId = nextEpisode.id, title = nextEpisode.title, thumbnailPath = thumbnailUrl,
                            lastPositionMs = 0, totalDurationMs = nextEpisode.durationSeconds * 1000L,
                            updatedAt = System.currentTimeMillis() + 1000, isSeries = true,
                            topicId = nextEpisode.topicId, chatId = nextEpisode.chatId, messageId = nextEpisode.messageId, fileId = nextEpisode.fileId, videoStreamUrl = nextEpisode.streamUrl, isCompleted = false,
                        ),
                    )
                }
            } else if (snapPos > 2000) {
                // Unfinished playback is saved only past 2000 ms, so a video stopped within its
                // first two seconds writes no row.
                watchProgressDao.saveProgress(
                    WatchProgressEntity(
                        mediaId = mediaId, title = videoTitle, thumbnailPath = thumbnailUrl,
                        lastPositionMs = snapPos, totalDurationMs = snapDur, updatedAt = System.currentTimeMillis(),
                        isSeries = isSeries, topicId = topicId, chatId = chatId, messageId = messageId, fileId = fileId, videoStreamUrl = videoUrl, isCompleted = false,
                    ),
                )
            }
        }
    } catch (_: Exception) {}

    // Runs after the saves so a queued seek job cannot fire once the session has been closed.
    try { seekDebounceJob.value?.cancel() } catch (_: Exception) {}
}
