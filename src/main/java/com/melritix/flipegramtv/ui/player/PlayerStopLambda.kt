/*
 * Hands playback from the in-app ExoPlayer to an external player. In order, it clears the busy
 * flag, reads the position, picks a duration, saves progress on an IO coroutine if it can, stops
 * the player, runs onStop and then opens the original url externally. The save runs in its own new
 * CoroutineScope, so it may finish after the external player opens.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.data.db.WatchProgressDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerStopLambda(
    val setBusy: (Boolean) -> Unit,
    val exoPlayer: ExoPlayer,
    val durationMs: Long,
    val watchKey: String,
    val onStop: () -> Unit,
    val context: Context,
    val originalUrl: String,
    val resumeTitle: String,
    val watchProgressDao: WatchProgressDao,
    val itemTitle: String,
    val isTvShow: Boolean,
    val episodeIndex: Int,
    val resumeDuration: Long,
    val resumeTotalDuration: Long,
    val externalSeasonIndex: Int
) : () -> Unit {

    override fun invoke() {
        setBusy(false)
        val currentPosition = exoPlayer.currentPosition
        // The player's own duration is used when positive. Otherwise durationMs is used, with
        // values of zero or below mapped to 0. Example: the player reports 0 and durationMs is
        // 5400000, so the duration is 5400000.
        val duration = if (exoPlayer.duration > 0L) {
            exoPlayer.duration
        } else if (durationMs <= 0L) {
            0L
        } else {
            durationMs
        }
        // An empty watch key or a zero duration skips the save.
        if (watchKey.length > 0 && duration > 0L) {
            val scope = CoroutineScope(Dispatchers.IO)
            val saveProgress = SaveWatchProgressAction(watchProgressDao, watchKey, resumeTitle, itemTitle, currentPosition, duration, isTvShow, episodeIndex, resumeDuration, resumeTotalDuration, externalSeasonIndex, originalUrl, null, 0)
            scope.launch(block = saveProgress)
        }
        try {
            exoPlayer.stop()
        } catch (e: Exception) {
            // Stopping is best effort before handing over to the external player
        }
        onStop()
        // currentPosition was read before stop(), so the external player starts where the in-app
        // one was.
        openInExternalPlayer(context, originalUrl, resumeTitle, currentPosition)
    }
}
