/*
 * Applies a requested resume position: any positive request marks the resume as applied, and a
 * seek happens only if the player is more than one second away from it.
 */
package com.melritix.flipegramtv

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

internal suspend fun seekToRequested(
    player: ExoPlayer,
    requestedResumeMs: Long,
    appliedResumeRequestState: MutableState<Boolean>,
) {
    if (requestedResumeMs <= 0L) return
    appliedResumeRequestState.value = true
    val shouldSeek = abs(player.currentPosition - requestedResumeMs) > 1_000L
    if (shouldSeek) {
        Log.i("VideoPlayerScreenV2", "[SeekCommand] Ejecutando seek solicitado a ${requestedResumeMs} ms")
        player.seekTo(requestedResumeMs)
    }
}
