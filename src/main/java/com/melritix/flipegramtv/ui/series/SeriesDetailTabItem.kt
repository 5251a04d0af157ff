/*
 * Draws one season tab for a TV series detail screen and ties D-pad focus to season selection. The
 * constructor holds the screen's shared state, and invoke draws the tab for a given list index.
 * Moving focus onto a tab switches the selected season and clears the selected episode. Clicking a
 * tab selects the season and its first parsed episode. Every key press on a tab stamps the current
 * time into userMovedFocusEpoch.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.ui.components.tvSoundFeedback
import com.melritix.flipegramtv.ui.theme.TevePurplePrimary

/**
 * The MutableState fields are written from inside the tab, so any other composable that reads them
 * recomposes when focus or clicks change the season or episode. The plain List and Boolean fields
 * are fixed for the life of this instance.
 */
class SeriesDetailTabItem(
    private val items: List<Int>,
    private val seasonsList: List<Int>,
    private val seasonTabFocusRequester: FocusRequester,
    private val isLoadingEpisodes: Boolean,
    private val currentSeasonEpisodes: List<Any>,
    private val similarSeries: MutableState<Any?>,
    private val screenTag: String,
    private val selectedSeason: MutableState<Int>,
    private val episodesParsed: List<Any>,
    private val playButtonFocusRequester: FocusRequester,
    private val firstEpisodeFocusRequester: FocusRequester,
    private val firstSimilarFocusRequester: FocusRequester,
    private val focusedControlName: MutableState<String?>,
    private val selectedEpisode: MutableState<Any?>,
    private val userMovedFocusEpoch: MutableLongState
) {

    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // The index selects the season number from items, and every later comparison uses that
        // number rather than the index.
        val num = items[index]
        val isSel = selectedSeason.value == num
        // Focus is kept per tab in remembered state, so it survives recomposition and drives the
        // animations below.
        var focused by remember { mutableStateOf(false) }

        // The tab grows to 110% over 150 ms while focused and shrinks back when focus leaves.
        val tabScale by animateFloatAsState(if (focused) 1.1f else 1f, tween(150), label = "tabScale_$num")
        val tabBg by animateColorAsState(
            when {
                focused -> Color(0xFF00E5FF)
                isSel -> TevePurplePrimary.copy(alpha = 0.85f)
                else -> Color(0xFF1E1E28)
            }, tween(150), label = "tabBg_$num"
        )
        val tabBorder by animateColorAsState(
            when {
                focused -> Color.White
                isSel -> Color(0xFF00E5FF).copy(alpha = 0.7f)
                else -> Color.White.copy(alpha = 0.12f)
            }, tween(150), label = "tabBorder_$num"
        )

        Box(
            modifier = Modifier
            // Primera temporada lógicamente es index 0.
                .then(
                    if (num == selectedSeason.value || (!seasonsList.contains(selectedSeason.value) && index == 0))
                        Modifier.focusRequester(seasonTabFocusRequester)
                    else Modifier
                )
                .graphicsLayer { scaleX = tabScale; scaleY = tabScale }
                .clip(RoundedCornerShape(14.dp))
                .background(tabBg)
                .border(
                    if (focused) 2.5.dp else if (isSel) 1.5.dp else 1.dp,
                    tabBorder,
                    RoundedCornerShape(14.dp)
                )
                .focusProperties {
                    up = playButtonFocusRequester
                    // Down goes to the first episode only when episodes have finished loading and
                    // the list is not empty. Otherwise it goes to the first similar series if that
                    // value is set, and if neither holds it falls back to default focus search.
                    down = when {
                        !isLoadingEpisodes && currentSeasonEpisodes.isNotEmpty() -> firstEpisodeFocusRequester
                        similarSeries.value != null -> firstSimilarFocusRequester
                        else -> FocusRequester.Default
                    }
                    // Cancelling left on the first tab and right on the last tab keeps horizontal
                    // D-pad moves from leaving the row of tabs.
                    if (index == 0) left = FocusRequester.Cancel
                    if (index == seasonsList.lastIndex) right = FocusRequester.Cancel
                }
                .onFocusChanged {
                    focused = it.isFocused
                    if (it.isFocused) {
                        focusedControlName.value = "TAB_$num"
                        // The guard stops a refocus of the already selected tab from wiping out
                        // the chosen episode. Without it, returning focus to the current season
                        // would reset selectedEpisode to null.
                        if (selectedSeason.value != num) {
                            Log.d(screenTag, "Temporada $num enfocada (${episodesParsed.size} episodios)")
                            // The episode is cleared before the season changes, so no episode from
                            // the old season stays selected under the new one.
                            selectedEpisode.value = null
                            selectedSeason.value = num
                        }
                    }
                }
                .onPreviewKeyEvent {
                    if (it.type == KeyEventType.KeyDown) {
                        // Only KeyDown events record the time, so a single press is stamped once.
                        // Returning false lets the event continue to focus movement and click
                        // handling.
                        userMovedFocusEpoch.longValue = System.currentTimeMillis()
                    }
                    false
                }
                .tvSoundFeedback()
                .clickable {
                    selectedSeason.value = num
                    // This picks the first element of the episodesParsed list this tab was built
                    // with, or null when that list is empty.
                    selectedEpisode.value = episodesParsed.firstOrNull()
                }
                .padding(horizontal = 18.dp, vertical = 9.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
            ) {
                // The dot marks the selected season and turns dark when focused, so it stays
                // visible against the cyan background.
                if (isSel) Box(
                    Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(if (focused) Color(0xFF0A0B10) else Color(0xFF00E5FF))
                )

                Text(
                    text = "Temporada $num",
                    color = when {
                        // Dark text is used while focused, so the label stays readable on the
                        // bright cyan focus background.
                        focused -> Color(0xFF0A0B10)
                        isSel -> Color.White
                        else -> Color.White.copy(alpha = 0.65f)
                    }, fontSize = 14.sp,
                    fontWeight = when {
                        focused -> FontWeight.Black
                        isSel -> FontWeight.Bold
                        else -> FontWeight.Medium
                    }
                )
            }
        }
    }
}
