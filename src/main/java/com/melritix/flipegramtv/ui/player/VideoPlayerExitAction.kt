/*
 * Handles an exit request from the player by closing one open layer per call, checked in priority
 * order, and only leaves playback when none of those layers applies.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.exoplayer.ExoPlayer

class VideoPlayerExitAction(
    private val onVisibilityChange: (Boolean) -> Unit,
    private val requester: FocusRequester,
    private val forceShowControls: Boolean,
    private val player: ExoPlayer,
    private val exiting: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>,
    private val nextOverlayVisible: MutableState<Boolean>,
    private val episodeIndex: Int,
    private val context: Context,
    private val onExit: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // While exiting is true, further calls do nothing.
        if (exiting.value) return
        if (menuOpen.value) {
            onVisibilityChange(false)
            requester.requestFocus()
            return
        }
        // With forceShowControls set, this action shows the controls instead and never reaches the
        // exit path.
        if (forceShowControls) {
            controlsVisible.value = true
            requester.requestFocus()
            return
        }
        // The next-episode overlay is dismissed without exiting only while the player is playing.
        // When paused, the overlay is hidden at the next step and the player exits.
        if (player.isPlaying && nextOverlayVisible.value) {
            nextOverlayVisible.value = false
            requester.requestFocus()
            return
        }
        nextOverlayVisible.value = false
        performExit(player, episodeIndex, context, onExit, exiting)
    }
}
