/*
 * Fills a lazy list with one item per entry in episodes, null entries included, because the count
 * is episodes.size. Every row is drawn by one composable lambda wrapping SeriesItemContent. That
 * lambda receives all the screen state the rows need: focus requesters, the focusedControl and
 * dialogOpen states, the selected episode and season, and the refresh counter.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda5`
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.ui.home.ItemContentTypeFactory

internal class SeriesItemsBuilder(
    private val episodes: List<EpisodeItem?>,
    private val firstFocus: FocusRequester?,
    private val hasFavorite: Boolean,
    private val seasons: List<*>?,
    private val focusedControl: MutableState<String?>,
    private val screen: String,
    private val dialogOpen: MutableState<Boolean?>,
    private val extras: List<*>?,
    private val playRequester: FocusRequester?,
    private val posterRequester: FocusRequester?,
    private val metadataRequester: FocusRequester?,
    private val selectedEpisode: MutableState<EpisodeItem?>,
    private val selectedSeason: MutableState<*>?,
    private val refreshCounter: ParcelableSnapshotMutableLongState,
) : Function1<LazyListIntervalContent, Unit> {
    override fun invoke(lazyListIntervalContent: LazyListIntervalContent) {
        val size = episodes.size
        val remember = `SaversKt$$ExternalSyntheticLambda5`(25)
        val remember2 = `Latch$await$2$2`(remember, 21, episodes)
        val remember3 = ItemContentTypeFactory(episodes, 14)
        val composableLambdaInstance = ComposableLambdaImpl(
            2039820996,
            SeriesItemContent(
                episodes, episodes, firstFocus, hasFavorite, seasons, focusedControl, screen, dialogOpen, extras,
                playRequester, posterRequester, metadataRequester, selectedEpisode,
                selectedSeason, refreshCounter
            ),
            true
        )
        // items takes the count, then the key and content-type builders made above, then the row
        // content. remember2 and remember3 are built from episodes, so they index the same list
        // the count came from.
        lazyListIntervalContent.items(size, remember2, remember3, composableLambdaInstance)
    }
}
