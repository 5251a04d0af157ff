/*
 * Returns focus to the play button after playback is dismissed. Each positive event number is
 * acted on once, because it is stored in lastHandledPlaybackEvent before focusing.
 */
package com.melritix.flipegramtv.ui.detail

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun restorePlaybackFocus(
    playbackDismissedEvent: Int, playButtonRequester: FocusRequester,
    lastHandledPlaybackEvent: MutableIntState
) {
    if (playbackDismissedEvent <= 0 || playbackDismissedEvent == lastHandledPlaybackEvent.intValue) return
    lastHandledPlaybackEvent.intValue = playbackDismissedEvent
    // Waits for the next frame before requesting focus, and any failure of the request is ignored.
    withFrameNanos { }
    try {
        playButtonRequester.requestFocus()
        Log.i("TEVEFLIPE_DETAIL_FOCUS", "PLAYBACK_DISMISSED_RESTORE target=PLAY")
    } catch (_: Exception) {}
}
