/*
 * Builds the alphabet scroller's lazy list. invoke first adds one header item, then one item per
 * entry of items, with a key and content type derived from that same list. The header and every
 * row get the same selected letter, up and down focus requesters, selection callback, back
 * callback and focus manager, so both react to one shared selection and focus setup. The rows also
 * get letterIndex and rowFocusRequester, and the header gets its own header and letter requesters.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda5`
import com.melritix.flipegramtv.data.model.MediaItem

// Lazy list content of the alphabet scroller: a header item followed by one item per entry.
class AlphabetScrollerRowContentLambda(val items: List<MediaItem>, val selectedLetter: Char?, val headerFocusRequester: FocusRequester, val letterFocusRequester: FocusRequester, val upFocusRequester: FocusRequester, val downFocusRequester: FocusRequester, val onLetterSelected: (Char?) -> Unit, val onBack: () -> Unit, val focusManager: FocusManager, val letterIndex: Map<Char, Int>, val rowFocusRequester: FocusRequester) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyListScope: LazyListScope) {
        val header = AlphabetScrollerRowHeaderContent(this.selectedLetter, this.headerFocusRequester, this.letterFocusRequester, this.upFocusRequester, this.downFocusRequester, this.onLetterSelected, this.onBack, this.focusManager)
        // The header is added before the entries, so entry i sits at lazy list position i + 1,
        // e.g. entry 0 at position 1. The header item is given no key.
        lazyListScope.item(content = composableLambdaInstance(-1811850409, true, header))
        val keySelector = `SaversKt$$ExternalSyntheticLambda5`(21)
        val list = this.items
        val size = list.size
        val key = `Latch$await$2$2`(keySelector, 11, list)
        val contentType = XuperSettingsTwoColumnScreenListLambda(list, 4)
        val rowItem = AlphabetScrollerRowItemLambda(list, this.letterIndex, this.selectedLetter, this.rowFocusRequester, this.upFocusRequester, this.downFocusRequester, this.onLetterSelected, this.onBack, this.focusManager)
        // size is read once per invocation, so the count matches the list that the key and
        // content-type functions captured. The keys produced for the entries must be distinct, as
        // the lazy list requires.
        lazyListScope.items(size, key, contentType, composableLambdaInstance(2039820996, true, rowItem))
    }
}
