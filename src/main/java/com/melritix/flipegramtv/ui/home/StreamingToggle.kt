/*
 * Flips a Boolean Compose state and saves the new value through a setter chosen by kind. Kind 0
 * uses StreamingConfig.setV2Enabled, kind 1 uses setV2StatsEnabled, and any other kind uses
 * SeasonalThemeManager.
 */
package com.melritix.flipegramtv.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.stream.v2.StreamingConfig
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager

internal class StreamingToggle(
    private val context: Context,
    private val state: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke(): Unit {
        when (kind) {
            0 -> {
                state.value = !state.value
                // The state is flipped first, so the setter receives the new value; for example,
                // false becomes true and true is saved.
                StreamingConfig.setV2Enabled(context, state.value)
            }
            1 -> {
                state.value = !state.value
                StreamingConfig.setV2StatsEnabled(context, state.value)
            }
            else -> {
                state.value = !state.value
                SeasonalThemeManager.setSeasonalThemesEnabled(context, state.value)
            }
        }
    }

}
