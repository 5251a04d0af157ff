/*
 * Moves focus in a settings screen on D-pad presses. One direction jumps to the privacy button,
 * left jumps back into the left menu, and every other key is left unhandled.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

private class XuperSettingsFocusNavHandler(
    private val leftMenuRequesters: List<FocusRequester>,
    private val privacyBtnFocusRequester: FocusRequester,
    private val classId: Int
) : (Any) -> Boolean {
    override fun invoke(kEvent: Any): Boolean {
        val nativeKeyEvent = (kEvent as KeyEvent).nativeKeyEvent
        // Only key-down is acted on, so the matching key-up falls through and returns false.
        if (nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
            // classId 0 reaches the privacy button with DPAD_DOWN, otherwise with DPAD_UP
            val privacyKeyCode = if (classId == 0) android.view.KeyEvent.KEYCODE_DPAD_DOWN else android.view.KeyEvent.KEYCODE_DPAD_UP
            when (nativeKeyEvent.keyCode) {
                privacyKeyCode -> {
                    // requestFocus throws when the requester is not attached to a composable;
                    // catching it returns false, so the event is not consumed.
                    return try {
                        privacyBtnFocusRequester.requestFocus()
                        true
                    } catch (_: java.lang.Exception) {
                        false
                    }
                }
                android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                    return try {
                        // The list needs at least five requesters. A shorter list throws here, and
                        // the catch below returns false.
                        leftMenuRequesters[4].requestFocus()
                        true
                    } catch (_: java.lang.Exception) {
                        false
                    }
                }
            }
        }
        return false
    }
}
