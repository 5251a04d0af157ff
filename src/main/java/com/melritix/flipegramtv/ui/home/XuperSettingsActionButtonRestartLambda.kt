/*
 * Captures each argument of a XuperSettingsActionButton call, including changed and defaults, and
 * replays them in the same order when invoked.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// Recomposes XuperSettingsActionButton with the arguments it was first called with.
class XuperSettingsActionButtonRestartLambda(val title: String, val subtitle: String, val value: String, val isSelected: Boolean, val focusRequester: FocusRequester, val onClick: () -> Unit, val modifier: Modifier, val changed: Int, val defaults: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // The lowest bit of the stored flags is set before updateChangedFlags, and defaults is
        // forwarded untouched as the last argument.
        val updatedFlags = updateChangedFlags(this.changed or 1)
        XuperSettingsActionButton(this.title, this.subtitle, this.value, this.isSelected, this.focusRequester, this.onClick, this.modifier, composer, updatedFlags, this.defaults)
    }
}
