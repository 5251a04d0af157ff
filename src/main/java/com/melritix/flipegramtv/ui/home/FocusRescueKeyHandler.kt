/*
 * Serves as a key listener for the home screen and repairs lost focus. On a D-Pad or Enter
 * key-down, it acts when neither the content nor the sidebar reports focus, or when the screen
 * lacks global focus. It then requests focus on the sidebar's active tab, the play button or the
 * first grid card. It reads the shared focus flags but never writes them.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent

// Pulls focus back into the screen when a D-Pad key arrives while nothing here holds it; never consumes the event.
class FocusRescueKeyHandler(
    private val isHomeActive: Boolean,
    private val sidebarActiveTabRequester: FocusRequester,
    private val currentTab: XuperNavTab,
    private val playButtonFocusRequester: FocusRequester,
    private val firstGridCardFocusRequester: FocusRequester,
    private val activeContentRequester: FocusRequester,
    private val hasContentFocus: MutableState<Boolean>,
    private val isSidebarFocused: MutableState<Boolean>,
    private val focusedSidebarTab: MutableState<XuperNavTab?>,
    private val hasGlobalFocus: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val nativeEvent = event.nativeKeyEvent
        if (isHomeActive) {
            // DPAD_CENTER and ENTER count as well, so a confirm press can also trigger a rescue.
            val isDpadKey = nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ||
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_ENTER

            // Any one of the three flags counts as focus inside the screen, so a remembered
            // sidebar tab alone is enough.
            val hasActiveChildFocus = hasContentFocus.value ||
                    isSidebarFocused.value ||
                    focusedSidebarTab.value != null

            // Only key-down triggers, so one press causes at most one rescue. For example,
            // hasContentFocus true with hasGlobalFocus false still rescues.
            if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN && isDpadKey && (!hasActiveChildFocus || !hasGlobalFocus.value)) {
                Log.w("TEVEFLIPE_DETAIL_FOCUS", "GUARDIAN_RESCUE: D-Pad key ${nativeEvent.keyCode} pressed while hasActiveChildFocus=$hasActiveChildFocus, hasGlobalFocus=${hasGlobalFocus.value}. Rescuing focus!")
                try {
                    // The sidebar is preferred whenever either sidebar flag is set, even if
                    // content focus is also reported.
                    if (isSidebarFocused.value || focusedSidebarTab.value != null) {
                        sidebarActiveTabRequester.requestFocus()
                    } else {
                        if (currentTab == XuperNavTab.DESTACADOS) {
                            playButtonFocusRequester.requestFocus()
                        } else {
                            // requestFocus throws when its requester is not attached to a focus
                            // target, so an unattached first-card requester falls back to the
                            // general content requester.
                            try {
                                firstGridCardFocusRequester.requestFocus()
                            } catch (e: Exception) {
                                activeContentRequester.requestFocus()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("TEVEFLIPE_DETAIL_FOCUS", "GUARDIAN_RESCUE: Failed to rescue focus", e)
                }
            }
        }
        return false
    }
}
