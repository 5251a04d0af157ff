/*
 * Composable lambda that draws one sidebar tab by passing its eleven captured values to
 * XuperSidebarTabItem along with the given composer.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

class XuperTvHomeScreenLambda94(
    private val tab: XuperNavTab,
    private val isSelected: Boolean,
    private val isFocused: Boolean,
    private val onClick: () -> Unit,
    private val onFocus: () -> Unit,
    private val onMenu: () -> Unit,
    private val requester: FocusRequester,
    private val onSelect: () -> Unit,
    private val onLongPress: () -> Unit,
    private val isEnabled: Boolean,
    private val modifier: Modifier,
    variant: Int,
) : (Composer, Int) -> Unit {
    /**
     * The incoming changed value is not used. Every call passes the fixed 24577 through
     * updateChangedFlags instead, so the same flags reach XuperSidebarTabItem each time.
     */
    override fun invoke(composer: Composer, changed: Int) {
        XuperSidebarTabItem(
            tab, isSelected, isFocused,
            onClick, onFocus, onMenu,
            requester, onSelect, onLongPress,
            isEnabled, modifier,
            composer, updateChangedFlags(24577),
        )
    }
}
