/*
 * Reacts to focus changes of the season tab numbered sNum. It mirrors focus into shared state and
 * records the tab as the focused control. When focus lands on a season other than the selected
 * one, it selects that season and its first episode. On blur it clears the control name only if
 * this tab still owns it, so a name already set by another control is kept.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melritix.flipegramtv.data.telegram.EpisodeItem

/** Tracks focus of a season tab; focusing it selects the season and its first episode. */
class SeasonTabFocusHandler(
    private val sNum: Int,
    private val screenTag: String,
    private val episodesParsed: List<Pair<EpisodeItem, Pair<Int, *>>>,
    private val isTabFocused: MutableState<Boolean>,
    private val focusedControlName: MutableState<String?>,
    private val selectedSeason: MutableState<Int>,
    private val selectedEpisode: MutableState<EpisodeItem?>
) : Function1<FocusState, Unit> {
    override fun invoke(p1: FocusState) {
        isTabFocused.value = p1.isFocused
        if (p1.isFocused) {
            focusedControlName.value = "SEASON_TAB_$sNum"
            Log.i("MEDIAHUB_DETAIL_FOCUS", "FOCUS_CHANGE screen=$screenTag control=SEASON_TAB_$sNum isFocused=true hasFocus=${p1.hasFocus}")
            // Refocusing the season that is already selected does nothing more, so an episode
            // picked within it stays selected.
            if (selectedSeason.value != sNum) {
                selectedSeason.value = sNum
                // Takes the first entry in list order whose season number equals sNum; with no
                // match the selected episode keeps its old value.
                episodesParsed.find { parsed -> parsed.second.first == sNum }?.first?.let { firstEp ->
                    selectedEpisode.value = firstEp
                }
            }
        } else {
            // Blur and focus events of different controls may arrive in either order, so the name
            // is compared before it is cleared.
            if (focusedControlName.value == "SEASON_TAB_$sNum") {
                focusedControlName.value = null
            }
        }
    }
}
