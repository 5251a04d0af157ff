/*
 * Preselects the control a detail screen should refocus after its poster or metadata dialog
 * closes, retrying across frames until the focused control name matches the pending target, and
 * falling back to the play button if nothing ends up focused. The pending target is cleared when
 * the loop finishes or the user cancels. It is left set when a dialog is open or opens mid-retry,
 * so a later call can still act on it. User interference is detected by comparing the focus-move
 * epoch against its value captured before the loop.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

suspend fun restoreDialogFocus(
    posterButtonRequester: FocusRequester,
    metadataButtonRequester: FocusRequester,
    playButtonFocusRequester: FocusRequester,
    screenTag: String,
    pendingDialogFocusRestore: MutableState<String?>,
    showPosterDialog: MutableState<Boolean>,
    showMetadataDialog: MutableState<Boolean>,
    userMovedFocusEpoch: androidx.compose.runtime.MutableLongState,
    focusedControlName: State<String?>
) {
    val target = pendingDialogFocusRestore.value ?: return
    if (showPosterDialog.value || showMetadataDialog.value) return
    
    // Any unrecognised target string uses the play button requester.
    val requester = when(target) {
        "POSTER" -> posterButtonRequester
        "METADATA" -> metadataButtonRequester
        "PLAY" -> playButtonFocusRequester
        else -> playButtonFocusRequester
    }
    
    var success = false
    val maxAttempts = 6
    val startEpoch = userMovedFocusEpoch.longValue
    // Up to 6 attempts, each waiting one frame before and after requestFocus and pausing 35 ms
    // after a miss.
    for (attempt in 1..maxAttempts) {
        androidx.compose.runtime.withFrameNanos {}
        
        // Si se abrió un diálogo, abandonar
        if (showPosterDialog.value || showMetadataDialog.value) return
        
        // Si el usuario movió el foco durante los reintentos, cancelar la restauración
        if (attempt > 1 && userMovedFocusEpoch.longValue != startEpoch && focusedControlName.value != null) {
            android.util.Log.i("TEVEFLIPE_DETAIL_FOCUS", "RESTORE_CANCELLED_BY_USER screen=$screenTag target=$target focusedNow=${focusedControlName.value}")
            pendingDialogFocusRestore.value = null
            return
        }
        
        try { requester.requestFocus() } catch (_: Exception) {}
        // Waiting a frame lets focusedControlName reflect the request before it is compared.
        androidx.compose.runtime.withFrameNanos {}
        
        val currentFocus = focusedControlName.value
        // Success is an exact match of the reported control name with the target string, e.g.
        // "METADATA".
        val isSuccess = currentFocus == target
        android.util.Log.i("TEVEFLIPE_DETAIL_FOCUS", "RESTORE_FOCUS screen=$screenTag target=$target attempt=$attempt success=$isSuccess focusedNow=$currentFocus")
        
        if (isSuccess) {
            success = true
            break
        }
        kotlinx.coroutines.delay(35)
    }
    
    // The fallback runs only when nothing is focused, so a control that already holds focus is
    // never overridden.
    if (!success && focusedControlName.value == null && !showPosterDialog.value && !showMetadataDialog.value) {
        try { playButtonFocusRequester.requestFocus() } catch (_: Exception) {}
        androidx.compose.runtime.withFrameNanos {}
        val fallbackSuccess = focusedControlName.value == "PLAY"
        android.util.Log.i("TEVEFLIPE_DETAIL_FOCUS", "RESTORE_FALLBACK screen=$screenTag primaryTarget=$target fallbackTarget=PLAY success=$fallbackSuccess focusedNow=${focusedControlName.value}")
    }
    pendingDialogFocusRestore.value = null
}
