/*
 * Runs when the player leaves composition and tears playback down in a fixed order. It reads the
 * position and duration first, because the player is released later in this method. Progress is
 * then saved on a background coroutine, and the stream warmup for the file is released. Last, it
 * closes the local streaming server session that matches the URL, either multipart or by file id.
 */
package com.melritix.flipegramtv.ui.player.v2

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerDisposeEffect(
    private val exoPlayer: ExoPlayer,
    private val expectedDurationMs: Long,
    private val mediaId: String,
    private val fileId: Int,
    private val videoUrl: String,
    private val appInstance: TeveFlipeApp,
    private val watchProgressDao: WatchProgressDao,
    private val videoTitle: String,
    private val thumbnailUrl: String,
    private val isSeries: Boolean,
    private val topicId: Int,
    private val chatId: Long,
    private val messageId: Long
) : DisposableEffectResult {
    override fun dispose() {
        // Salva o progresso; quando a duração do ExoPlayer é 0, usa
        // `expectedDurationMs` como fallback.
        val currentPos = exoPlayer.currentPosition
        // A duration of zero or less (unknown) falls back to the caller's estimate; for example, a
        // reported duration of -1 with expectedDurationMs 1_500_000 saves against 1_500_000.
        val duration = if (exoPlayer.duration > 0) exoPlayer.duration else expectedDurationMs

        // Progress at or below one second is not saved, so a position of 800 ms leaves any stored
        // entry untouched.
        if (mediaId.isNotEmpty() && currentPos > 1000 && duration > 0) {
            // This scope is new and not tied to the composition, so the save is not cancelled
            // along with the screen being disposed.
            val exitScope = CoroutineScope(Dispatchers.IO)
            exitScope.launch {
                saveWatchProgressOnExit(
                    watchProgressDao, mediaId, videoTitle, thumbnailUrl,
                    currentPos, duration, isSeries, topicId, chatId, messageId, fileId, videoUrl
                )
            }
        }

        if (fileId > 0) {
            StreamWarmup.release(fileId)
        }
        exoPlayer.release()

        if (videoUrl.contains("/stream_multipart")) {
            // Takes the text between "manifest_id=" and the next "&"; for example,
            // "...stream_multipart?manifest_id=abc&x=1" gives "abc".
            val manifestId = videoUrl.substringAfter("manifest_id=").substringBefore("&")
            appInstance.streamingServerV2?.closeMultipartSession(manifestId)
        } else if (fileId != 0 && 
            !MainActivity.isExternalPlayerActive &&
            !LocalStreamingServerV2.isExternalPlaybackActive
        ) {
            // The single-file session stays open while external playback is flagged, since that
            // player may still be reading from it.
            appInstance.streamingServerV2?.closeSession(fileId)
        }
    }
}
