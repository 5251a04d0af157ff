/*
 * Sets a Boolean state to the fixed flag rather than toggling it, so repeated calls give the same
 * result. It then persists the flag under a key chosen by kind and notifies the callback.
 */
package com.melritix.flipegramtv.ui.home

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ToggleFlagPreference(
    private val flag: Boolean,
    private val callback: ((Boolean) -> Unit)?,
    private val preferences: SharedPreferences,
    private val state: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                state.value = flag
                // For kind 0 the callback is required: a null throws before the preference is
                // saved.
                callback!!.invoke(flag)
                preferences.edit().putBoolean("pref_hide_incomplete_series", flag).apply()
            }
            else -> {
                state.value = flag
                preferences.edit().putBoolean("pref_only_personal_content", flag).apply()
                // Here the callback is optional and runs only after the edit is queued.
                callback?.invoke(flag)
            }
        }
    }

}
