/*
 * Tracks focus for one poster item: it copies the item's focus into its own flag and, only when
 * the item gains focus, records its index as the shared focused index and plays the move sound.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melritix.flipegramtv.ui.theme.TvSoundManager

internal class ChangePosterItemFocusListener(
    private val index: Int,
    private val isFocused: MutableState<Boolean>,
    private val focusedIndex: MutableIntState
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        isFocused.value = focusState.isFocused
        if (focusState.isFocused) {
            focusedIndex.intValue = index
            TvSoundManager.playMoveSound()
        }
    }
}
