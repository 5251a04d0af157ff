/*
 * Periodically records the playback position while the player is playing, handing each write to
 * saveProgressOnStop on the IO dispatcher. The loop has no exit condition of its own and ends only
 * when its coroutine is cancelled, which the cancellable delay calls pick up.
 */
package com.melritix.flipegramtv.ui.player

import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.data.db.WatchProgressDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun watchPlaybackProgress(
    mediaId: String,
    exoPlayer: ExoPlayer,
    expectedDurationMs: Long,
    watchProgressDao: WatchProgressDao,
    videoTitle: String,
    thumbnailUrl: String,
    isSeries: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int,
    videoUrl: String,
    nextEpisode: com.melritix.flipegramtv.data.telegram.EpisodeItem?
) {
    // An empty mediaId means no loop is started, so nothing is ever saved for that item.
    if (mediaId.isEmpty()) return

    delay(5000) // Guardar tiempo cada 5 s
    while (true) {
        // A paused or stopped player skips the save but keeps polling.
        if (exoPlayer.isPlaying) {
            val currentPos = exoPlayer.currentPosition
            // The player's own duration is used once it is known (above zero). Otherwise the
            // expected duration is used, with negatives clamped to 0, and a zero total skips the
            // save.
            val totalDur = if (exoPlayer.duration > 0) exoPlayer.duration else expectedDurationMs.coerceAtLeast(0L)
            if (totalDur > 0) {
                // For example, with totalDur 600000 the threshold is 540000, so a position of
                // 545000 is saved as completed.
                val isCompleted = currentPos >= totalDur * 0.9 // Completado al 90%
                withContext(Dispatchers.IO) {
                    saveProgressOnStop(isCompleted, watchProgressDao, mediaId, videoTitle, thumbnailUrl, totalDur, isSeries, topicId, chatId, messageId, fileId, videoUrl, nextEpisode, currentPos)
                }
            }
        }
        delay(5000)
    }
}
