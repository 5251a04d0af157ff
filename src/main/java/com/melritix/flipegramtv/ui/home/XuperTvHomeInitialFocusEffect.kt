/*
 * Requests the first focus on the home screen at most once. It is guarded by a local state flag
 * and an externally supplied flag. Both the flag and the callback are handled before any waiting,
 * so later runs skip the request. Focus is only requested on a fresh entry, with no detail-closed
 * event and no remembered movie. It tries the active content first and then the play button.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

suspend fun XuperTvHomeInitialFocusEffect(
    isHomeActive: Boolean,
    hasRequestedInitialHomeFocus: Boolean,
    onInitialHomeFocusRequested: (() -> Unit)?,
    detailClosedEvent: Int,
    lastFocusedMovieId: String?,
    hasRequestedInitialFocus: MutableState<Boolean>,
    playButtonFocusRequester: FocusRequester,
    activeContentRequester: FocusRequester
) {
    // Pedir foco inicial solo cuando Home es la pestaña activa
    if (isHomeActive) {
        if (!hasRequestedInitialFocus.value && !hasRequestedInitialHomeFocus) {
            // Set before the delay so that a re-run during the wait does not request focus a
            // second time.
            hasRequestedInitialFocus.value = true
            onInitialHomeFocusRequested?.invoke()
            
            // Returning from a detail view or having a remembered movie skips the request here
            // entirely.
            if (detailClosedEvent == 0 && lastFocusedMovieId == null) {
                // Breve espera antes de pedir el foco
                delay(250)
                if (isHomeActive) {
                    try {
                        // If this request throws, the play button is tried instead; if that also
                        // throws, the error is ignored and focus stays where it was.
                        activeContentRequester.requestFocus()
                    } catch (e: Exception) {
                        try {
                            playButtonFocusRequester.requestFocus()
                        } catch (e2: Exception) {
                            // Fallo graceful
                        }
                    }
                }
            }
        }
    }
}
