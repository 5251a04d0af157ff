/*
 * Saves a boolean settings toggle when the user confirms it. Key-up of a confirm key sets the
 * shared state to optionVal and writes it under the preference key that classId picks.
 */
package com.melritix.flipegramtv.ui.home

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class XuperSettingsToggleKeyHandler(
    private val optionVal: Boolean,
    private val prefs: SharedPreferences,
    private val state: MutableState<Boolean>,
    private val classId: Int
) : (Any) -> Boolean {
    override fun invoke(kEvent: Any): Boolean {
        val keyEvent = kEvent as KeyEvent
        if (keyEvent.type == KeyEventType.KeyUp) {
            if (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter) {
                state.value = optionVal
                // classId selects which boolean preference this toggle writes
                val prefKey = when (classId) {
                    0 -> "pref_auto_clean_cache_on_exit"
                    1 -> "pref_low_ram_mode"
                    else -> "pref_raw_personal_channels"
                }
                // Both keys go through this one editor, so a single apply() commits them together.
                val editor = prefs.edit().putBoolean(prefKey, optionVal)
                // The poster and detail screens enrich personal channels only with the enrich flag on.
                if (classId == 2) editor.putBoolean("pref_enrich_personal_channels", !optionVal)
                editor.apply()
                return true
            }
        }
        return false
    }
}
