/*
 * Two key handlers for the search area that act only on key-down. createKeyHandler is disabled
 * while isSearchEditing is true, so the text field keeps its arrows. Otherwise LEFT goes to the
 * sidebar and DOWN goes to the selected chip, with content as the fallback. createLetterKeyHandler
 * is always active: LEFT goes to the sidebar, and UP goes to the selected chip only when a letter
 * is chosen. Both return false when no request succeeded.
 */
package com.melritix.flipegramtv.ui.home

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

object XuperSearchKeyNavigation {
    /** Gestiona LEFT/DOWN del campo de búsqueda para orden de foco en pantalla, salvo mientras se edita. */
    fun createKeyHandler(
        selectedChipFocusRequester: FocusRequester,
        contentFocusRequester: FocusRequester,
        sidebarFocusRequester: FocusRequester,
        isSearchEditing: MutableState<Boolean>
    ): (KeyEvent) -> Boolean = { keyEvent ->
        val nativeEvent = keyEvent.nativeKeyEvent
        var handled = false
        if (!isSearchEditing.value && nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (nativeEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    try {
                        sidebarFocusRequester.requestFocus()
                        handled = true
                    } catch (_: Exception) { }
                }
                // If the selected chip's requester throws, content is tried; if that also throws,
                // the key is left unhandled.
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    try {
                        selectedChipFocusRequester.requestFocus()
                        handled = true
                    } catch (_: Exception) {
                        try {
                            contentFocusRequester.requestFocus()
                            handled = true
                        } catch (_: Exception) { }
                    }
                }
            }
        }
        handled
    }

    /** Gestiona LEFT/UP: UP va al chip seleccionado si hay letra elegida, si no al contenido. */
    fun createLetterKeyHandler(
        selectedChipFocusRequester: FocusRequester,
        contentFocusRequester: FocusRequester,
        sidebarFocusRequester: FocusRequester,
        selectedLetter: MutableState<Char?>
    ): (KeyEvent) -> Boolean = { keyEvent ->
        val nativeEvent = keyEvent.nativeKeyEvent
        var handled = false
        if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (nativeEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    try {
                        sidebarFocusRequester.requestFocus()
                        handled = true
                    } catch (_: Exception) { }
                }
                AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    try {
                        // With no letter chosen, for example null, focus goes to content; with 'B'
                        // it goes to the selected chip.
                        val target = if (selectedLetter.value == null) {
                            contentFocusRequester
                        } else {
                            selectedChipFocusRequester
                        }
                        target.requestFocus()
                        handled = true
                    } catch (_: Exception) {
                        // When the target was already content, the same requester is tried a
                        // second time.
                        try {
                            contentFocusRequester.requestFocus()
                            handled = true
                        } catch (_: Exception) { }
                    }
                }
            }
        }
        handled
    }
}
