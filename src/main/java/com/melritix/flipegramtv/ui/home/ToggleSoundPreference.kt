/*
 * Flips a Boolean state and persists the new value with SharedPreferences.apply, which writes
 * asynchronously. Kind 0 stores it under the navigation-sounds key, and any other kind under the
 * intro-sound key.
 */
package com.melritix.flipegramtv.ui.home

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.ui.theme.TvSoundManager

internal class ToggleSoundPreference(
    private val preferences: SharedPreferences,
    private val state: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                state.value = !state.value
                TvSoundManager.toneGen
                // Only kind 0 also pushes the new value into TvSoundManager.isSoundEnabled besides
                // saving it.
                TvSoundManager.isSoundEnabled = state.value
                preferences.edit().putBoolean("pref_navigation_sounds", state.value).apply()
            }
            else -> {
                state.value = !state.value
                preferences.edit().putBoolean("pref_intro_sound", state.value).apply()
            }
        }
    }

}
