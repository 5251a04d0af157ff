/*
 * Creates the key handler for the item at position pIndex in a settings content list. The closure
 * reads selectedSettingIndex on each event, so it follows later changes to the selection.
 */
package com.melritix.flipegramtv.ui.home

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

// Left on the first item returns focus to the selected entry of the left menu.
fun onKeyEventMenu(pIndex: Int, leftMenuRequesters: List<FocusRequester>, selectedSettingIndex: MutableIntState): (KeyEvent) -> Boolean = onKey@{ keyEvent ->
    val nativeEvent = keyEvent.nativeKeyEvent
    if (pIndex == 0 && nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
        if (nativeEvent.keyCode == AndroidKeyEvent.KEYCODE_DPAD_LEFT) {
            try {
                // An out-of-range selected index makes no request, yet the event is still
                // consumed; only a thrown exception falls through to false.
                leftMenuRequesters.getOrNull(selectedSettingIndex.intValue)?.requestFocus()
                return@onKey true
            } catch (e: Exception) {
            }
        }
    }
    false
}
