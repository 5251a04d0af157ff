/*
 * Dismiss callback that undoes one layer of state per call: editing first, then the selected
 * result. Only when neither is active does it call the caller's onDismiss.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

class DismissAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusRequester: FocusRequester,
    private val onDismiss: () -> Unit,
    private val isEditing: MutableState<Boolean>,
    private val selectedResult: MutableState<Any?>
) : () -> Unit {
    override fun invoke() {
        if (isEditing.value) {
            isEditing.value = false
            keyboardController?.hide()
            // Any exception from requesting focus is ignored, because editing is already off and
            // the keyboard hidden by then.
            try { focusRequester.requestFocus() } catch (_: Exception) {}
        } else if (selectedResult.value != null) {
            selectedResult.value = null
        } else {
            onDismiss()
        }
    }
}
