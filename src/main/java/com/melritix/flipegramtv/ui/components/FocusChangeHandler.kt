/*
 * Focus listener for the title field. It copies focus into isFocused and uses hasBeenFocused so
 * the keyboard is shown only on the first focus of an editing session.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController

class FocusChangeHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val isFocused: MutableState<Boolean>,
    private val hasBeenFocused: MutableState<Boolean>,
    private val isEditing: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
        if (focusState.isFocused) {
            // Show the keyboard only on the first focus while editing
            if (!hasBeenFocused.value && isEditing.value) {
                keyboardController?.show()
            }
            hasBeenFocused.value = true
        } else if (hasBeenFocused.value && isEditing.value) {
            isEditing.value = false
            hasBeenFocused.value = false
        } else if (!isEditing.value) {
            // Outside editing, losing focus only resets the flag.
            hasBeenFocused.value = false
        }
    }
}
