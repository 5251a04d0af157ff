/*
 * Sets the focus targets for one item in the episode list. Left and right moves are always
 * blocked. The first item sends focus up to the season tabs or the play button, and the last item
 * sends focus down to the similar-series row if it has entries, or nowhere.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

class ItemFocusModifier(
    private val isFirstEp: Boolean,
    private val isSaga: Boolean,
    private val seasonsList: List<Int>,
    private val seasonTabFocusRequester: FocusRequester,
    private val playButtonFocusRequester: FocusRequester,
    private val isLastEp: Boolean,
    private val firstSimilarFocusRequester: FocusRequester,
    private val similarSeries: MutableState<out List<*>> ) : (FocusProperties) -> Unit
{
    override fun invoke(props: FocusProperties) {
        // Full cancellation of lateral D-pad moves; use FocusRequester.Cancel
        with(props) {
            left = FocusRequester.Cancel
            right = FocusRequester.Cancel
            if (isFirstEp) {
                // For example, a non-saga with seasons [1, 2] moves up to the season tab, while a
                // saga or a single season moves up to the play button.
                up = if (!isSaga && seasonsList.size > 1) seasonTabFocusRequester else playButtonFocusRequester
            }
            if (isLastEp) {
                // The list is read each time the properties are resolved, so results that arrive
                // later enable the down move.
                down = if (similarSeries.value.isNotEmpty()) firstSimilarFocusRequester else FocusRequester.Cancel
            }
        }
    }
}
