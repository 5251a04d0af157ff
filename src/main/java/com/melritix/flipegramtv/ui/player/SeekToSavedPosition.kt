/*
 * Restores a saved playback position once per session. It reads the stored row off the main
 * thread, ignores rows that are too short or nearly finished, waits briefly for the player to
 * leave idle or buffering, seeks, and shows a resume notice through triggerNotice.
 * hasResumedPosition becomes true on every path after the lookup, so later calls return
 * immediately.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.data.db.WatchProgressDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun seekToSavedPosition(
    mediaId: String,
    exoPlayer: ExoPlayer,
    hasResumedPosition: MutableState<Boolean>,
    watchProgressDao: WatchProgressDao,
    coroutineScope: CoroutineScope,
    seekNoticeJob: MutableState<Job?>,
    seekNoticeText: MutableState<String?>
) {
    if (mediaId.isEmpty() || hasResumedPosition.value) return

    val progress = withContext(Dispatchers.IO) {
        watchProgressDao.getProgress(mediaId)
    }

    // A missing row, or a position of 2000 ms or less, leaves playback at its start.
    if (progress != null && progress.lastPositionMs > 2000) {
        // Evitar resume si ya se completó el 95%
        val isFinished = progress.totalDurationMs > 0 && progress.lastPositionMs >= (progress.totalDurationMs * 0.95)
        // For example, with total 600000 the threshold is 570000. A row saved as completed holds
        // the full duration, so it always counts as finished here.
        if (isFinished) {
            hasResumedPosition.value = true
            return
        }
        
        // Esperar hasta 3.5s a que el reproductor cargue las pistas antes de hacer seek
        var wait = 0
        // The loop runs at most 36 delays of 100 ms, about 3.6 s. After that the seek runs even if
        // the player is still idle or buffering.
        while (exoPlayer.playbackState == Player.STATE_IDLE || exoPlayer.playbackState == Player.STATE_BUFFERING) {
            if (wait > 35) break
            delay(100)
            wait++
        }
        exoPlayer.seekTo(progress.lastPositionMs)
        // For example, 125000 ms gives 2 minutes and 5 seconds, shown as 02:05. Minutes above 99
        // widen the field.
        val mins = progress.lastPositionMs / 1000 / 60
        val secs = (progress.lastPositionMs / 1000) % 60
        val resumeText = "▶ Reanudando en %02d:%02d".format(mins, secs)
        triggerNotice(coroutineScope, seekNoticeJob, seekNoticeText, resumeText)
    }
    hasResumedPosition.value = true
}
