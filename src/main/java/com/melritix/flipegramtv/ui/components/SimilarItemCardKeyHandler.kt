/*
 * Decides whether a key event is consumed, in the (KeyEvent) -> Boolean shape that Compose key
 * modifiers take. The variant fixed at construction picks the rule. Variant 0 consumes a DPAD_UP
 * press and fires both the callback and the focus request. Every other variant consumes only the
 * first DPAD_DOWN press, trying the callback first and falling back to the focus requester.
 * Returning false leaves the event to normal focus search.
 */
package com.melritix.flipegramtv.ui.components

import android.util.Log
import androidx.compose.ui.focus.FocusRequester

// Key handler for DPAD navigation out of a card or button
class SimilarItemCardKeyHandler(
    private val onNavigateUp: (() -> Unit)?,
    private val upFocusRequester: FocusRequester?,
    private val variant: Int
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // The Android event underneath the Compose one supplies the action, key code and repeat
        // count tested below.
        val nativeEvent = keyEvent.nativeKeyEvent
        val navigateUp = onNavigateUp
        val requester = upFocusRequester
        
        return when (variant) {
            0 -> {
                // There is no repeat check here, so holding DPAD_UP fires again on every repeat.
                if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN && 
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                    // Both run when present, and the event is consumed even when both are null.
                    navigateUp?.invoke()
                    requester?.requestFocus()
                    true
                } else {
                    false
                }
            }
            1, 2 -> {
                // Requiring repeatCount 0 limits this to the first press, so holding DPAD_DOWN
                // fires once. The release and the repeats return false.
                if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN &&
                    nativeEvent.repeatCount == 0
                ) {
                    // The callback takes priority over the requester. With neither set, the event
                    // is not consumed.
                    if (navigateUp != null) {
                        navigateUp.invoke()
                        true
                    } else if (requester != null) {
                        // A throw from requestFocus is caught and the event is reported as not
                        // consumed.
                        try {
                            requester.requestFocus()
                            true
                        } catch (e: Exception) {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
            else -> {
                // Botão play
                val isPlayDown = nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN
                // This logs every DPAD_DOWN event, releases and repeats included, before the
                // filter is applied.
                if (isPlayDown) {
                    Log.i(
                        "TVAPP_DETAIL_FOCUS",
                        "HERO_BUTTON_PREVIEW: control=PLAY keyCode=${nativeEvent.keyCode} action=${nativeEvent.action} repeat=${nativeEvent.repeatCount} onNavigateDownNull=${navigateUp == null} firstRowRequesterNull=${requester == null}",
                    )
                }
                // From here on the decision is the same as for variants 1 and 2.
                if (nativeEvent.action == android.view.KeyEvent.ACTION_DOWN &&
                    nativeEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN &&
                    nativeEvent.repeatCount == 0
                ) {
                    if (navigateUp != null) {
                        navigateUp.invoke()
                        true
                    } else if (requester != null) {
                        try {
                            requester.requestFocus()
                            true
                        } catch (e: Exception) {
                            false
                        }
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
        }
    }
}
