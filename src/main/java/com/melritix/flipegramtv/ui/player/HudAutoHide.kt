package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Hides the playback HUD after [delayMillis] when it is visible, playback is running
 * and the next-episode button is not focused.
 */
suspend fun hideHudAfterDelay(
    isPlaybackHudVisible: MutableState<Boolean>,
    isPlayingState: State<Boolean>,
    isNextEpisodeFocused: State<Boolean>,
    delayMillis: Long
) {
    // Conditions are read once, before waiting. Cancelling the coroutine during delay leaves the
    // HUD visible.
    if (isPlaybackHudVisible.value && isPlayingState.value && !isNextEpisodeFocused.value) {
        delay(delayMillis)
        isPlaybackHudVisible.value = false
    }
}
