/*
 * Turns the release of a confirm key on a settings option into a choice of optionVal. It sets the
 * shared UI state, stores the boolean in preferences and notifies a listener, with classId
 * choosing which preference and call order apply.
 */
package com.melritix.flipegramtv.ui.home

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class XuperSettingsPersonalContentKeyHandler(
    private val optionVal: Boolean,
    private val prefs: SharedPreferences,
    private val state: MutableState<Boolean>,
    private val onOnlyPersonalContentChanged: ((Boolean) -> Unit)?,
    private val classId: Int
) : (Any) -> Boolean {
    override fun invoke(kEvent: Any): Boolean {
        // Acts only on key-up of center, Enter or numpad Enter. Every other event returns false,
        // so it can reach other handlers.
        if ((kEvent as KeyEvent).type == KeyEventType.KeyUp) {
            if (kEvent.key == Key.DirectionCenter || kEvent.key == Key.Enter || kEvent.key == Key.NumPadEnter) {
                state.value = optionVal
                // classId 0: only-personal-content option, otherwise hide-incomplete-series option
                if (classId == 0) {
                    prefs.edit().putBoolean("pref_only_personal_content", optionVal).apply()
                    onOnlyPersonalContentChanged?.invoke(optionVal)
                } else {
                    // For any classId other than 0 the callback must be non-null, since !! throws
                    // otherwise. Here it runs before the preference is written, the reverse of the
                    // branch above.
                    onOnlyPersonalContentChanged!!.invoke(optionVal)
                    prefs.edit().putBoolean("pref_hide_incomplete_series", optionVal).apply()
                }
                return true
            }
        }
        return false
    }
}
