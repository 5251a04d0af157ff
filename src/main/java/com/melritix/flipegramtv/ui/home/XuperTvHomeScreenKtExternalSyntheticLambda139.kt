/*
 * Runs one of several no-argument actions chosen by classId over a shared flag and MutableState.
 * Ids 0 to 2 copy the flag into the state and persist it as a preference, and any other id trims
 * one character from one of two text states. The constructor decides what target holds, so classId
 * and target must match for the casts in invoke to succeed.
 */
package com.melritix.flipegramtv.ui.home

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

class XuperTvHomeScreenKtExternalSyntheticLambda139 : Function0<Any?> {
    val classId: Int
    val flag: Boolean
    val target: Any
    val state: MutableState<Any?>

    constructor(flag: Boolean, state: MutableState<Any?>, otherState: MutableState<Any?>) {
        // Fixed at 3, so invoke takes the text-trimming branch and treats target as the second
        // state.
        classId = 3
        this.flag = flag
        this.state = state
        target = otherState
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val preferences = target as SharedPreferences
                // The state changes at once, while apply() writes the preference in the
                // background.
                state.value = flag
                preferences.edit().putBoolean("pref_auto_clean_cache_on_exit", flag).apply()
                Unit
            }
            1 -> {
                val preferences = target as SharedPreferences
                state.value = flag
                preferences.edit().putBoolean("pref_low_ram_mode", flag).apply()
                Unit
            }
            2 -> {
                val preferences = target as SharedPreferences
                state.value = flag
                // The poster and detail screens enrich personal channels only with the enrich flag on.
                preferences.edit().putBoolean("pref_raw_personal_channels", flag).putBoolean("pref_enrich_personal_channels", !flag).apply()
                Unit
            }
            else -> {
                // Removes the last character of the text selected by the flag
                val otherState = target as MutableState<Any?>
                if (!flag) {
                    // With flag false, one character always remains: "ab" becomes "a", and "a"
                    // stays as it is.
                    if ((state.value as String).length > 1) {
                        state.value = (state.value as String).dropLast(1)
                    }
                } else if ((otherState.value as String).length > 0) {
                    otherState.value = (otherState.value as String).dropLast(1)
                }
                Unit
            }
        }
    }

    constructor(flag: Boolean, preferences: SharedPreferences, state: MutableState<Any?>, classId: Int) {
        this.classId = classId
        this.flag = flag
        target = preferences
        this.state = state
    }
}
