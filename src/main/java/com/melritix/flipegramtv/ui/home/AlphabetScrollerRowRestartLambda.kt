/*
 * Stores each AlphabetScrollerRow argument as a property. invoke forwards them in their original
 * order with the Composer it receives, so the restarted call sees exactly the captured values.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaItem

// Recomposes AlphabetScrollerRow with the arguments it was first called with.
class AlphabetScrollerRowRestartLambda(val items: List<MediaItem>, val letterIndex: Map<Char, Int>, val selectedLetter: Char?, val onLetterSelected: (Char?) -> Unit, val headerFocusRequester: FocusRequester, val letterFocusRequester: FocusRequester, val upFocusRequester: FocusRequester, val downFocusRequester: FocusRequester, val rowFocusRequester: FocusRequester, val onBack: () -> Unit, val modifier: Modifier, val changed: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Sets the lowest bit of the captured flags before updateChangedFlags adjusts them.
        val updatedFlags = updateChangedFlags(this.changed or 1)
        // The arguments are positional and several share the FocusRequester type, so reordering
        // them would still compile but swap the focus targets.
        AlphabetScrollerRow(this.items, this.letterIndex, this.selectedLetter, this.onLetterSelected, this.headerFocusRequester, this.letterFocusRequester, this.upFocusRequester, this.downFocusRequester, this.rowFocusRequester, this.onBack, this.modifier, composer, updatedFlags)
    }
}
