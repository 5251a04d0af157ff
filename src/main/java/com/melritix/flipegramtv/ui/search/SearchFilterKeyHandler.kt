/*
 * Turns a confirm-key release on a search filter into a selection: it plays a click sound, then
 * either raises the VIP upgrade dialog or stores the filter and reports its name. Both outcomes
 * are writes to MutableState objects handed in by the caller, so the caller sees the result
 * through Compose state rather than through a return value.
 */
package com.melritix.flipegramtv.ui.search

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.melritix.flipegramtv.data.telemetry.UserProfile

class SearchFilterKeyHandler(
    private val view: View,
    private val filter: SearchFilter,
    private val userProfile: UserProfile,
    private val onSelectedFilterChanged: ((String) -> Unit)?,
    private val showVipUpgradeDialog: MutableState<Boolean>,
    private val selectedFilter: MutableState<SearchFilter>
) : (KeyEvent) -> Boolean {
    operator override fun invoke(event: KeyEvent): Boolean {
        // Only KeyUp matches, so the KeyDown of the same press returns false and passes on, and a
        // held key that repeats KeyDown acts just once.
        if (event.type == KeyEventType.KeyUp &&
            (event.key == Key.DirectionCenter ||
                    event.key == Key.Enter ||
                    event.key == Key.NumPadEnter)
        ) {
            // A failure to play the sound is swallowed so the selection below still runs.
            try {
                view.playSoundEffect(android.view.SoundEffectConstants.CLICK)
            } catch (_: Exception) {}

            when {
                // A VIP-only filter for a profile without VIP access is not selected, and
                // selectedFilter keeps its previous value.
                filter.isVipOnly && !userProfile.canAccessVipFeatures -> {
                    showVipUpgradeDialog.value = true
                }
                else -> {
                    selectedFilter.value = filter
                    onSelectedFilterChanged?.invoke(filter.name)
                }
            }
            // Both branches consume the event.
            return true
        }
        return false
    }
}
