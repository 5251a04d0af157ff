package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Stores the focus flag and calls [onFocused] when focus is gained.
 * With [kind] 0 a missing callback is skipped.
 */
class FocusChangedHandler(
    private val onFocused: (() -> Unit)?,
    private val focused: MutableState<Boolean>,
    private val kind: Int,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        when (kind) {
            0 -> {
                // The flag is written before the callback, so the callback sees the new focus
                // state.
                focused.value = focusState.isFocused
                if (focusState.isFocused && onFocused != null) {
                    onFocused.invoke()
                }
            }
            else -> {
                focused.value = focusState.isFocused
                if (focusState.isFocused) {
                    // If onFocused is null, this throws when focus is gained; only kind 0 allows a
                    // missing callback.
                    onFocused!!.invoke()
                }
            }
        }
    }
}
