/*
 * Supplies the focus moves of one season tab. Up always goes to the play button. Down goes to the
 * first episode, else to the first similar series, else nowhere. Left and right are blocked only
 * on the first and last tab.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

/** Focus navigation of a season tab: up to play, down to episodes or similar series, no wrap at the ends. */
class SeasonFocusPropertiesSetter(
    private val playButtonFocusRequester: FocusRequester,
    private val isLoadingEpisodes: Boolean,
    private val currentSeasonEpisodes: List<*>,
    private val firstEpisodeFocusRequester: FocusRequester,
    private val firstSimilarFocusRequester: FocusRequester,
    private val sIndex: Int,
    private val seasonsList: List<*>,
    private val similarSeries: MutableState<List<*>>
) : Function1<FocusProperties, Unit> {
    override fun invoke(p1: FocusProperties) {
        p1.up = playButtonFocusRequester
            // Episodes win only once loading has finished and the season has any; e.g. while
            // loading, with similar series present, down goes to the first similar item.
            p1.down = if (!isLoadingEpisodes && currentSeasonEpisodes.isNotEmpty()) {
                firstEpisodeFocusRequester
            } else if (similarSeries.value.isNotEmpty()) {
                firstSimilarFocusRequester
            } else {
                // Cancel stops the down move instead of leaving the target unset.
                FocusRequester.Cancel
            }
            // Only the end tabs get Cancel; other tabs leave left and right untouched, so focus
            // can pass to neighboring tabs.
            if (sIndex == 0) p1.left = FocusRequester.Cancel
            if (sIndex == seasonsList.lastIndex) p1.right = FocusRequester.Cancel
    }
}
