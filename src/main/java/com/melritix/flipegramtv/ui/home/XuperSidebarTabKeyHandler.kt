/*
 * Handles key events for several sidebar and settings controls, with classId choosing the
 * behavior. The three untyped fields are reinterpreted by unchecked casts in each branch, so a
 * caller must pass the types its classId expects or a ClassCastException follows. With classId 0
 * they hold a XuperNavTab and two callbacks. With 1 they hold a View, a ChannelFilterTab and its
 * MutableState. Any other classId besides 2 takes a player name, SharedPreferences and a
 * MutableState<String>. The secondary constructor builds case 2.
 */
package com.melritix.flipegramtv.ui.home

import android.content.SharedPreferences
import android.util.Log
import android.view.View

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.melritix.flipegramtv.ui.channels.ChannelFilterTab

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class XuperSidebarTabKeyHandler(
    private val classId: Int,
    private val tab: Any?,
    private val onNavigateRight: Any?,
    private val onBack: Any?
) : (Any) -> Boolean {

    /**
     * Maps scope to tab, action to onNavigateRight and state to onBack, and fixes classId at 2.
     */
    constructor(
        scope: CoroutineScope,
        state: MutableState<Boolean>,
        action: () -> Unit
    ) : this(2, scope, action, state)

    override fun invoke(kEvent: Any): Boolean {
        val event = kEvent as KeyEvent
        val keyEvent = event.nativeKeyEvent
        when (classId) {
            0 -> { // sidebar tab: BACK and DPAD_RIGHT
                // repeatCount == 0 skips the auto-repeat events sent while a key is held, so BACK
                // or right fires once per press.
                if (keyEvent.action == android.view.KeyEvent.ACTION_DOWN && keyEvent.repeatCount == 0) {
                    when (keyEvent.keyCode) {
                        android.view.KeyEvent.KEYCODE_BACK -> {
                            Log.i("TEVEFLIPE_DETAIL_FOCUS", "SIDEBAR_KEY type=KeyDown key=BACK tab=${(tab as XuperNavTab).name}")
                            (onBack as () -> Unit).invoke()
                            return true
                        }
                        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            Log.i("TEVEFLIPE_DETAIL_FOCUS", "SIDEBAR_KEY type=KeyDown key=DPAD_RIGHT tab=${(tab as XuperNavTab).name}")
                            (onNavigateRight as () -> Unit).invoke()
                            return true
                        }
                    }
                }
                return false
            }
            1 -> { // channel filter tab selection
                if (event.type == KeyEventType.KeyUp) {
                    if (event.key == Key.DirectionCenter ||
                        event.key == Key.Enter ||
                        event.key == Key.NumPadEnter) {
                        // A failed click sound is swallowed, so the tab selection below still
                        // happens.
                        try {
                            (tab as View).playSoundEffect(android.view.SoundEffectConstants.CLICK)
                        } catch (e: Exception) {}
                        (onBack as MutableState<ChannelFilterTab>).value = onNavigateRight as ChannelFilterTab
                        return true
                    }
                }
                return false
            }
            2 -> {
                // Unlike the other branches, this one reacts on key-down and ignores numpad Enter.
                if (event.type == KeyEventType.KeyDown) {
                    if (event.key == Key.DirectionCenter ||
                        event.key == Key.Enter) {
                        (onBack as MutableState<Boolean>).value = true
                        (tab as CoroutineScope).launch {
                            // The state flips to true at once, and the action runs 120 ms later in
                            // the given scope, so a cancelled scope skips the action.
                            kotlinx.coroutines.delay(120)
                            (onNavigateRight as () -> Unit).invoke()
                        }
                        return true
                    }
                }
                return false
            }
            else -> { // external player option
                // On confirm key-up, tab becomes the newly selected value and is also the string
                // stored under pref_external_player.
                if (event.type == KeyEventType.KeyUp) {
                    if (event.key == Key.DirectionCenter ||
                        event.key == Key.Enter ||
                        event.key == Key.NumPadEnter) {
                        (onBack as MutableState<String>).value = tab as String
                        (onNavigateRight as SharedPreferences).edit().putString("pref_external_player", tab).apply()
                        return true
                    }
                }
                return false
            }
        }
    }
}
