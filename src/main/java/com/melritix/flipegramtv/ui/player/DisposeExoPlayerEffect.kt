/*
 * Runs when the Compose effect that owns the player leaves composition. It lets the screen sleep
 * again, reads the last position and duration, shuts the player down, and then saves progress on a
 * background coroutine. The reads come before release because they capture the values that are
 * saved afterwards. Each player call is wrapped in a try, so a throwing player still leads to
 * teardown and a save with fallback values.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Effect result that tears down the player and hands the last position to savePlaybackProgress.
 */
class DisposeExoPlayerEffect(
    val activity: android.app.Activity?,
    val exoPlayer: ExoPlayer,
    val expectedDurationMs: Long,
    val fileId: Int,
    val context: android.content.Context,
    val mediaId: String,
    val watchProgressDao: WatchProgressDao,
    val videoTitle: String,
    val thumbnailUrl: String,
    val isSeries: Boolean,
    val topicId: Int,
    val chatId: Long,
    val messageId: Long,
    val videoUrl: String,
    val nextEpisode: EpisodeItem?,
    val seekDebounceJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val lastPosition = try { exoPlayer.currentPosition } catch (_: Exception) { 0L }
        val lastDuration = try {
            // Duration falls back from the player's value to expectedDurationMs and then to 0. For
            // example, an unset (negative) player duration with an expected 5400000 saves 5400000.
            if (exoPlayer.duration > 0) exoPlayer.duration else if (expectedDurationMs > 0) expectedDurationMs else 0L
        } catch (_: Exception) {
            expectedDurationMs
        }
        try {
            exoPlayer.playWhenReady = false
            exoPlayer.stop()
            exoPlayer.release()
        } catch (_: Exception) {}

        val appContext = context.applicationContext
        // Uses a new IO scope rather than the composition's scope, because that scope is ending.
        // Nothing here cancels the scope, so the save can finish after the screen is gone.
        CoroutineScope(Dispatchers.IO).launch {
            savePlaybackProgress(
                appContext = appContext,
                targetFileId = fileId,
                fileId = fileId,
                context = context,
                mediaId = mediaId,
                snapDur = lastDuration,
                snapPos = lastPosition,
                watchProgressDao = watchProgressDao,
                videoTitle = videoTitle,
                thumbnailUrl = thumbnailUrl,
                isSeries = isSeries,
                topicId = topicId,
                chatId = chatId,
                messageId = messageId,
                videoUrl = videoUrl,
                nextEpisode = nextEpisode,
                seekDebounceJob = seekDebounceJob
            )
        }
    }
}
