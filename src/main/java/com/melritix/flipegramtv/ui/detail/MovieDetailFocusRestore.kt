/*
 * Moves focus back to one of three detail-screen buttons after a dialog closes, using the control
 * name left in pendingDialogFocusRestore. It makes up to six attempts, one frame apart, and checks
 * after each request whether focusedControlName matches the target. It stops early if a dialog
 * reopens or the user moves focus, which userMovedFocusEpoch tracks. If nothing holds focus at the
 * end, it falls back to the play button. The pending value is cleared, except when the function
 * exits because a dialog is open.
 */
package com.melritix.flipegramtv.ui.detail

import android.util.Log

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.runtime.withFrameNanos

import kotlinx.coroutines.delay

suspend fun restoreMovieDetailFocus(
    posterButtonRequester: FocusRequester,
    metadataButtonRequester: FocusRequester,
    playButtonRequester: FocusRequester,
    pendingDialogFocusRestore: androidx.compose.runtime.MutableState<String?>,
    showPosterDialog: androidx.compose.runtime.MutableState<Boolean>,
    showMetadataDialog: androidx.compose.runtime.MutableState<Boolean>,
    userMovedFocusEpoch: androidx.compose.runtime.MutableLongState,
    focusedControlName: androidx.compose.runtime.MutableState<String?>
) {
    val pendingControl = pendingDialogFocusRestore.value ?: return
    if (showPosterDialog.value || showMetadataDialog.value) return

    // Unknown names go to the play button, the same as "PLAY".
    fun requestTarget(): FocusRequester {
        return when (pendingControl) {
            "POSTER" -> posterButtonRequester
            "METADATA" -> metadataButtonRequester
            "PLAY" -> playButtonRequester
            else -> playButtonRequester
        }
    }

    val epochAtStart = userMovedFocusEpoch.longValue
    var isSuccess = false

    // Up to six attempts; stop early on success or when the user moved focus meanwhile
    for (attemptIdx in 0 until 6) {
        withFrameNanos { }

        if (showPosterDialog.value || showMetadataDialog.value) return

        // This check is skipped on the first attempt, and it needs some control to hold focus, so
        // an epoch change alone does not cancel.
        if (attemptIdx > 0 && userMovedFocusEpoch.longValue != epochAtStart && focusedControlName.value != null) {
            Log.i("TEVEFLIPE_DETAIL_FOCUS", "RESTORE_CANCELLED_BY_USER screen=MOVIE_DETAIL target=$pendingControl focusedNow=${focusedControlName.value}")
            pendingDialogFocusRestore.value = null
            return
        }

        try {
            requestTarget().requestFocus()
        } catch (_: Exception) {}
        // Waiting one frame lets focusedControlName reflect the request before the comparison.
        withFrameNanos { }

        val currentFocus = focusedControlName.value
        val success = currentFocus == pendingControl
        Log.i("TEVEFLIPE_DETAIL_FOCUS", "RESTORE_FOCUS screen=MOVIE_DETAIL target=$pendingControl attempt=${attemptIdx + 1} success=$success focusedNow=$currentFocus")

        if (success) {
            isSuccess = true
            break
        }
        delay(35L)
    }

    // The fallback runs only if no attempt matched and no control holds focus at all; focus on any
    // other control is accepted.
    val finalSuccess = isSuccess || (focusedControlName.value != null) ||
        (showPosterDialog.value || showMetadataDialog.value)

    if (!finalSuccess) {
        try {
            playButtonRequester.requestFocus()
        } catch (_: Exception) {}
        withFrameNanos { }
        val currentFocus = focusedControlName.value
        Log.i("TEVEFLIPE_DETAIL_FOCUS", "RESTORE_FALLBACK screen=MOVIE_DETAIL primaryTarget=$pendingControl fallbackTarget=PLAY success=${currentFocus == "PLAY"} focusedNow=$currentFocus")
    }

    pendingDialogFocusRestore.value = null
}
