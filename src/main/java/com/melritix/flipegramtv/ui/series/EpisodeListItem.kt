/*
 * Renders one episode row. It works out the watched state and resume percentage from the shared
 * watch history, links the row's up and down focus to the season tabs, the similar-series row or
 * the play button, and passes all this with selection and play callbacks to EpisodeRowItem,
 * followed by a 10 dp gap. The MutableState fields are shared with whoever built the instance:
 * rows read history, episode data and similar series from them, and the focus callback writes the
 * selected episode and focused control name. The index passed to invoke must be valid in items,
 * while the last-row check uses currentSeasonEpisodes.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.melritix.flipegramtv.data.db.TmdbEpisodeEntity
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.EpisodeItem

/** Content of one row in the episode list, followed by a spacer. */
internal class EpisodeListItem(
    private val episodesParsed: List<Pair<EpisodeItem, Pair<String, Int>?>>,

    private val isSaga: Boolean,
    private val items: List<EpisodeItem>,
    private val currentSeasonEpisodes: List<EpisodeItem>,
    private val watchHistory: MutableState<List<WatchProgressEntity>>,
    private val seasonEpisodesMap: MutableState<Map<Int, TmdbEpisodeEntity>>,
    private val firstEpisodeFocusRequester: FocusRequester,
    private val lastEpisodeFocusRequester: FocusRequester,
    private val seasonTabFocusRequester: FocusRequester,
    private val playButtonFocusRequester: FocusRequester,
    private val firstSimilarFocusRequester: FocusRequester,
    private val seasonsList: List<String>,
    private val similarSeries: MutableState<List<MediaItem>>,
    private val focusedControlName: MutableState<String>,
    private val screenTag: String,
    private val userMovedFocusEpoch: MutableLongState,
    private val selectedEpisode: MutableState<EpisodeItem?>,
    private val onPlayEpisode: (EpisodeItem) -> Unit,
    private val onExternalPlayEpisode: (EpisodeItem) -> Unit
) {
    @Composable
    operator fun invoke(index: Int) {
        val episode = items[index]
        val progress = watchHistory.value.find { it.mediaId == episode.id }
        // An episode counts as watched when it is marked completed or has reached 90% of a known
        // duration; for example, 54,000 ms of 60,000 ms qualifies because 54,000 >= 54,000.
        val isWatched = progress != null && (progress.isCompleted || (progress.totalDurationMs > 0 && progress.lastPositionMs >= progress.totalDurationMs * 0.9))
        // The percentage appears only for unwatched episodes with a known duration and more than 5
        // s played. For example, 30,000 of 60,000 ms gives 50. The 1..99 clamp stops a very small
        // fraction from showing as 0.
        val progressPercent = if (progress != null && progress.totalDurationMs > 0 && !isWatched && progress.lastPositionMs > 5000) {
            val pct = (progress.lastPositionMs.toDouble() / progress.totalDurationMs) * 100.0
            pct.toInt().coerceIn(1, 99)
        } else null

        val isFirst = index == 0
        // The last row is found from currentSeasonEpisodes' last index, not from items, so the
        // down link goes on the row whose index matches that list.
        val isLast = index == currentSeasonEpisodes.lastIndex
        var modifier: Modifier = Modifier
        if (isFirst) modifier = modifier.focusRequester(firstEpisodeFocusRequester)
        // With a single row, that row carries only the first-episode requester, and the
        // last-episode requester stays unattached.
        if (isLast && !isFirst) modifier = modifier.focusRequester(lastEpisodeFocusRequester)

        // The remember key is the similarSeries state holder, not its value. The lambda reads
        // similarSeries.value only when it runs, so it sees the list as it is at that moment.
        val focusPropertiesBlock = remember(isFirst, isSaga, seasonsList, isLast, similarSeries) {
            { props: FocusProperties ->
                if (isFirst) {
                    props.up = if (isSaga && seasonsList.isNotEmpty()) {
                        seasonTabFocusRequester
                    } else {
                        // Without season tabs, Cancel stops focus moving up from the first row
                        // instead of letting focus search choose a target.
                        FocusRequester.Cancel
                    }
                }
                if (isLast) {
                    // Moving down from the last row goes to the first similar series when any
                    // exist, otherwise to the play button.
                    props.down = if (similarSeries.value.isNotEmpty()) {
                        firstSimilarFocusRequester
                    } else {
                        playButtonFocusRequester
                    }
                }
            }
        }
        modifier = modifier.focusProperties(focusPropertiesBlock)

        // The episode number comes from the parsed pair's second value, or from
        // episode.episodeNumber when no parsed entry or pair exists; it is then the key for the
        // TMDB episode lookup.
        val tmdbEp = episodesParsed.find { it.first.id == episode.id }
        val epNum = tmdbEp?.second?.second ?: episode.episodeNumber
        val tmdbEpData = seasonEpisodesMap.value[epNum]
        val isSelected = selectedEpisode.value?.id == episode.id
        // Unlike the percentage, the bar fraction is set for any known duration, including watched
        // episodes, and is clamped to 0..1; 45,000 of 60,000 ms gives 0.75.
        val progressFraction = if (progress != null && progress.totalDurationMs > 0) {
            (progress.lastPositionMs.toFloat() / progress.totalDurationMs.toFloat()).coerceIn(0f, 1f)
        } else 0f

        // Focusing a row makes it the selected episode and records its focus name as episode_<id>
        // in the shared state.
        val focusAction = remember(episode, screenTag) {
            {
                selectedEpisode.value = episode
                focusedControlName.value = "episode_${episode.id}"
                Log.i("TEVEFLIPE_DETAIL_FOCUS", "FOCUS_CHANGED screen=$screenTag episodeId=${episode.id}")
            }
        }
        // Row focus is allowed only once userMovedFocusEpoch is above zero. The lambda reads the
        // epoch on every call, so remembering it once still picks up later changes.
        val enableEpisodeFocus = remember {
            { userMovedFocusEpoch.longValue > 0L }
        }

        EpisodeRowItem(
            episode,
            tmdbEpData,
            isSelected,
            isWatched,
            progressPercent,
            progressFraction,
            isSaga,
            modifier,
            focusAction,
            enableEpisodeFocus,
            remember(onPlayEpisode, episode) {
                {
                    onPlayEpisode(episode)
                }
            },
            remember(onExternalPlayEpisode, episode) {
                {
                    onExternalPlayEpisode(episode)
                }
            }
        )
        // Every row, the last included, is followed by a 10 dp gap.
        Spacer(Modifier.height(10.dp))
    }
}
