/*
 * Keyboard action handler for the title field. It ends editing, hides the keyboard, returns focus
 * to the given requester and then submits the corrected title to onChangePoster.
 */
package com.melritix.flipegramtv.ui.components

import android.util.Log
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

class KeyboardActionHandler(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusRequester: FocusRequester,
    private val onChangePoster: (String) -> Unit,
    private val isEditing: MutableState<Boolean>,
    private val correctedTitle: MutableState<String>,
    private val logTag: String
) : (KeyboardActionScope) -> Unit {
    override fun invoke(runner: KeyboardActionScope) {
        isEditing.value = false
        keyboardController?.hide()
        try {
            focusRequester.requestFocus()
        } catch (e: Exception) {
            // A focus failure is only logged under logTag, so the title is still submitted
            // afterwards.
            Log.e(logTag, "Error al restaurar foco: ${e.message}")
        }
        onChangePoster(correctedTitle.value)
    }
}
