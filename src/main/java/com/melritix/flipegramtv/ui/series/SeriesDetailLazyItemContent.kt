/*
 * Adapts one lazy-list item of the series detail screen to the three-argument function shape that
 * the lazy list invokes, keeping every value the item needs as a constructor field. Each call
 * forwards all fields unchanged, then the item scope, the composer and the int argument, to
 * seriesDetailItemContent, which builds the content. Plain values such as isLoadingEpisodes, the
 * episode lists and sIndex are fixed when the instance is built. The State and MutableState fields
 * let the content read and write values that change between recompositions.
 */
package com.melritix.flipegramtv.ui.series

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import kotlinx.coroutines.CoroutineScope

/** Lazy list item of the series detail screen; passes its captured state on to the item's composable content. */
class SeriesDetailLazyItemContent(
    private val playButtonFocusRequester: FocusRequester,
    private val screenTag: String,
    private val seriesItem: MediaItem,
    private val onBack: () -> Unit,
    private val context: Context,
    private val isLoadingEpisodes: Boolean,
    private val currentSeasonEpisodes: List<*>,
    private val firstEpisodeFocusRequester: FocusRequester,
    private val hasSimilarSeries: Boolean,
    private val similarSeries: List<*>,
    private val firstSimilarFocusRequester: FocusRequester,
    private val firstSeasonFocusRequester: FocusRequester,
    private val onPlayEpisode: (EpisodeItem) -> Unit,
    private val isTabFocused: MutableState<Boolean>,
    private val focusedControlName: MutableState<String?>,
    private val seasonsList: List<*>,
    private val episodesParsed: List<Pair<EpisodeItem, Pair<Int, *>>>,
    private val seasonTabFocusRequester: FocusRequester,
    private val selectedSeason: MutableState<Int>,
    private val lastKeyTime: MutableLongState,
    private val showTrailerPlayer: MutableState<Boolean>,
    private val sIndex: Int,
    private val trailerKey: MutableState<String?>,
    private val selectedEpisode: MutableState<EpisodeItem?>,
    private val isFavoriteToggle: MutableState<Boolean>,
    private val similarSeriesState: MutableState<*>,
    private val favoriteFlag: State<Boolean>,
    private val focusedEpisode: MutableState<*>,
    private val onSeasonSelected: (Int) -> Unit,
    private val episodeListFocusRequester: FocusRequester,
    private val playFocusRequester: FocusRequester,
    private val episodeTabFocused: MutableState<*>,
    private val backFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val isFavorite: State<Boolean>,
    private val favoriteDao: FavoriteDao,
    private val similarFocusRequester: FocusRequester,
    private val trailerFocusRequester: FocusRequester,
    private val seasonFocusState: MutableState<*>,
    private val episodeFocusState: MutableState<*>,
    private val similarFocusState: MutableState<*>,
    private val trailerFocusState: MutableState<*>
) : Function3<LazyItemScope, Composer, Int, Unit> {
    // This method reads none of its arguments itself; all three are passed through in order.
    override fun invoke(
        p1: LazyItemScope,
        p2: Composer,
        p3: Int
    ) {
        // Argument order must match seriesDetailItemContent's parameter list exactly. Many
        // neighboring fields share a type, such as the FocusRequester and MutableState<*> ones, so
        // a swap would still compile but wire focus or state to the wrong control.
        seriesDetailItemContent(playButtonFocusRequester, screenTag, seriesItem, onBack, context, isLoadingEpisodes, currentSeasonEpisodes, firstEpisodeFocusRequester, hasSimilarSeries, similarSeries, firstSimilarFocusRequester, firstSeasonFocusRequester, onPlayEpisode, isTabFocused, focusedControlName, seasonsList, episodesParsed, seasonTabFocusRequester, selectedSeason, lastKeyTime, showTrailerPlayer, sIndex, trailerKey, selectedEpisode, isFavoriteToggle, similarSeriesState, favoriteFlag, focusedEpisode, onSeasonSelected, episodeListFocusRequester, playFocusRequester, episodeTabFocused, backFocusRequester, scope, isFavorite, favoriteDao, similarFocusRequester, trailerFocusRequester, seasonFocusState, episodeFocusState, similarFocusState, trailerFocusState, p1, p2, p3)
    }
}
