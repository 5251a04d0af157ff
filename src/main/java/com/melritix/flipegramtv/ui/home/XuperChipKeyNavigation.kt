/*
 * Builds a DPAD handler for a pill that reacts only to key-down events. The vertical arrow (UP
 * when handlesUp, otherwise DOWN) focuses the selected chip, falling back to the content requester
 * if that request throws. LEFT focuses the search container. Every other key, and every key-up,
 * returns false so default focus traversal proceeds.
 */
package com.melritix.flipegramtv.ui.home

import android.view.KeyEvent as AndroidKeyEvent

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

object XuperChipKeyNavigation {
    /** Captura DPAD_DOWN (o DPAD_UP) y DPAD_LEFT para un pill: la flecha vertical lleva al chip seleccionado y la izquierda al contenedor de busqueda. */
    fun createKeyHandler(
        selectedChipFocusRequester: FocusRequester,
        contentFocusRequester: FocusRequester,
        searchContainerFocusRequester: FocusRequester,
        handlesUp: Boolean
    ): (KeyEvent) -> Boolean = { keyEvent ->
        val nativeEvent = keyEvent.nativeKeyEvent
        var handled = false
        val verticalKeyCode = if (handlesUp) AndroidKeyEvent.KEYCODE_DPAD_UP else AndroidKeyEvent.KEYCODE_DPAD_DOWN
        
        if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (nativeEvent.keyCode) {
                // A handler intercepts only one vertical direction; the opposite arrow falls
                // through unhandled.
                verticalKeyCode -> {
                    try {
                        selectedChipFocusRequester.requestFocus()
                        // Handled means only that requestFocus did not throw; a false return still
                        // consumes the key.
                        handled = true
                    } catch (_: Exception) {
                        try {
                            contentFocusRequester.requestFocus()
                            handled = true
                        } catch (_: Exception) { }
                    }
                }
                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> {
                    try {
                        searchContainerFocusRequester.requestFocus()
                        handled = true
                    } catch (_: Exception) { }
                }
            }
        }
        
        handled
    }
}
