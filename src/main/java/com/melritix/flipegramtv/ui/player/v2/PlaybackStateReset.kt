/*
 * Returns the player's shared Compose state to its starting values before a new item plays:
 * buffering on, no first frame, not ended, no error, and the auto-next countdown back at 10 and
 * undismissed.
 */
package com.melritix.flipegramtv.ui.player.v2

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal fun resetPlaybackState(
    isBuffering: MutableState<Boolean>,
    isSeekBuffering: MutableState<Boolean>,
    isFirstFrameRendered: MutableState<Boolean>,
    isEndedState: MutableState<Boolean>,
    autoNextCountdown: MutableIntState,
    autoNextDismissed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    classifiedError: MutableState<com.melritix.flipegramtv.ui.PlaybackError?>
) {
    isBuffering.value = true
    // Seek buffering is cleared through setSeekBuffering rather than by assigning the value
    // directly.
    setSeekBuffering(isSeekBuffering, false)
    isFirstFrameRendered.value = false
    isEndedState.value = false
    autoNextCountdown.intValue = 10
    autoNextDismissed.value = false
    errorMessage.value = null
    classifiedError.value = null
}
