/*
 * Applies a deferred D-pad seek in timed steps: it waits, seeks and clears the pending target,
 * then clears the direction feedback, and finally flags seek buffering only if the player is still
 * stalled.
 */
package com.melritix.flipegramtv.ui.player.v2

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

suspend fun handleDpadSeek(
    target: Long,
    exoPlayer: ExoPlayer,
    pendingSeekTargetMs: MutableState<Long?>,
    seekFeedbackDirection: MutableState<Int?>,
    isSeekBuffering: MutableState<Boolean>
) {
    kotlinx.coroutines.delay(600)
    exoPlayer.seekTo(target)
    pendingSeekTargetMs.value = null
    kotlinx.coroutines.delay(150)
    seekFeedbackDirection.value = null
    // Solo marca búfer de seek si el reproductor sigue cargando tras la espera
    kotlinx.coroutines.delay(300)
    // This is checked about 450 ms after seekTo.
    if (exoPlayer.playbackState == Player.STATE_BUFFERING && !exoPlayer.isPlaying) {
        isSeekBuffering.value = true
    }
}
