/*
 * Turns the detail screen's inputs into a lazy-list content block. The returned lambda adds a
 * header item, then exactly one of a loading message, an empty-state item or one item per episode,
 * and finally a similar-titles item when that list is non-empty. Most arguments are only forwarded
 * to the child composables, so the focus requesters and mutable states are shared between header,
 * episode rows and the similar section rather than owned here.
 */
package com.melritix.flipegramtv.ui.series

import android.content.Context

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope

/**
 * Nothing is emitted until the returned lambda is invoked with a LazyListScope, such as a lazy
 * column's content block. Values like isLoading, episodes and episodeCount are captured when this
 * function is called, so a change to them only shows after it is called again with the new values.
 */
internal fun SeriesDetailContentBuilder(
    isLoading: Boolean,
    episodes: List<*>,
    firstFocus: FocusRequester,
    title: String,
    mediaItem: MediaItem,
    onPlay: () -> Unit,
    context: Context,
    isMovie: Boolean,
    relatedItems: List<*>,
    relatedFocus: FocusRequester,
    episodesFocus: FocusRequester,
    playFocus: FocusRequester,
    onEpisodeClick: (Any) -> Unit,
    favoriteState: MutableState<Any?>,
    similarTitlesState: MutableState<List<*>>,
    seasons: List<*>,
    genres: List<*>,
    seasonsFocus: FocusRequester,
    selectedEpisodeState: MutableState<Any?>,
    progressState: MutableLongState,
    durationState: MutableState<Any?>,
    episodeCount: Int,
    watchedState: MutableState<Any?>,
    lastWatchedState: MutableState<Any?>,
    resumeState: MutableState<Any?>,
    errorState: MutableState<Any?>,
    loadingState: State<Any?>,
    subtitleState: MutableState<Any?>,
    onSeasonSelected: (Int) -> Unit,
    backFocus: FocusRequester,
    playButtonFocus: FocusRequester,
    trailerState: MutableState<Any?>,
    trailerFocus: FocusRequester,
    scope: CoroutineScope,
    favoriteLabel: State<Any?>,
    favoriteDao: FavoriteDao,
    episodeFocus: FocusRequester,
    similarFocus: FocusRequester,
    detailsState: MutableState<Any?>,
    castState: MutableState<Any?>,
    shareState: MutableState<Any?>,
    reviewState: MutableState<Any?>,
    similarRowFocus: FocusRequester,
    episodePagerState: MutableState<Any?>,
    listState: LazyListState,
    onSimilarClick: (Any) -> Unit
): (LazyListScope) -> Unit = { it: LazyListScope ->
                            // ── Header Item ────────────────────────────────────────────────────
                            it.item {
                                // The header is always the first item, emitted whatever the
                                // loading or episode state, and it receives the widest set of
                                // shared focus requesters and states of any child here.
                                SeriesDetailHeaderItem(
                                    firstFocus = firstFocus,
                                    title = title,
                                    mediaItem = mediaItem,
                                    onPlay = onPlay,
                                    context = context,
                                    isMovie = isMovie,
                                    relatedItems = relatedItems,
                                    relatedFocus = relatedFocus,
                                    isLoading = isLoading,
                                    episodes = episodes,
                                    episodesFocus = episodesFocus,
                                    playFocus = playFocus,
                                    onEpisodeClick = onEpisodeClick,
                                    favoriteState = favoriteState,
                                    similarTitlesState = similarTitlesState,
                                    seasons = seasons,
                                    genres = genres,
                                    seasonsFocus = seasonsFocus,
                                    selectedEpisodeState = selectedEpisodeState,
                                    progressState = progressState,
                                    durationState = durationState,
                                    episodeCount = episodeCount,
                                    watchedState = watchedState,
                                    lastWatchedState = lastWatchedState,
                                    resumeState = resumeState,
                                    errorState = errorState,
                                    loadingState = loadingState,
                                    subtitleState = subtitleState,
                                    onSeasonSelected = onSeasonSelected,
                                    backFocus = backFocus,
                                    playButtonFocus = playButtonFocus,
                                    trailerState = trailerState,
                                    trailerFocus = trailerFocus,
                                    scope = scope,
                                    favoriteLabel = favoriteLabel,
                                    favoriteDao = favoriteDao,
                                    episodeFocus = episodeFocus,
                                    similarFocus = similarFocus,
                                    detailsState = detailsState,
                                    castState = castState,
                                    shareState = shareState,
                                    reviewState = reviewState
                                )
                            }

                            // ── Loading Message ────────────────────────────────────────────────
                            if (isLoading) {
                                // Loading takes priority: while isLoading is true the episode rows
                                // are not rendered even if episodes already holds entries. The
                                // counter comes from episodeCount, not episodes.size, so
                                // episodeCount 5 shows five found.
                                it.item {
                                    // isMovies switches the wording between movies and episodes,
                                    // using the same isMovie flag that the header and rows
                                    // receive.
                                    LoadingMessageItem(
                                        count = episodeCount,
                                        isMovies = isMovie
                                    )
                                }
                            } else if (episodes.isEmpty()) {
                                // Reached only when loading has finished and the list is empty, so
                                // the empty state never shows during a load.
                                it.item {
                                    EmptyStateItem(
                                        isMovies = isMovie
                                    )
                                }
                            } else {
                                // Emits one item per episode, keyed by its position. Indices are
                                // unique, so keys never collide, but a key follows the slot rather
                                // than the episode if entries are reordered or inserted.
                                it.itemsIndexed(
                                    items = episodes,
                                    key = { index, _ -> index }
                                ) { index, episode ->
                                    EpisodeItemContent(
                                        index = index,
                                        episode = episode,
                                        episodes = episodes,
                                        episodesFocus = episodesFocus,
                                        similarRowFocus = similarRowFocus,
                                        isMovie = isMovie,
                                        relatedItems = relatedItems,
                                        similarTitlesState = similarTitlesState,
                                        seasons = seasons,
                                        title = title,
                                        onSeasonSelected = onSeasonSelected,
                                        onEpisodeClick = onEpisodeClick,
                                        castState = castState,
                                        relatedFocus = relatedFocus,
                                        seasonsFocus = seasonsFocus,
                                        playFocus = playFocus,
                                        episodePagerState = episodePagerState,
                                        detailsState = detailsState,
                                        selectedEpisodeState = selectedEpisodeState,
                                        progressState = progressState
                                    )
                                }
                            }

                            if (similarTitlesState.value.isNotEmpty()) {
                                // similarTitlesState is read each time the lambda runs, so the
                                // section appears only when there is at least one similar title.
                                // It is always placed after the loading, empty or episode items.
                                it.item {
                                    // It also gets isLoading and episodes so it can choose its
                                    // left focus target from the same conditions that decide what
                                    // the list above shows.
                                    SimilarTitlesSection(
                                        isLoading = isLoading,
                                        episodes = episodes,
                                        similarRowFocus = similarRowFocus,
                                        episodesFocus = episodesFocus,
                                        isMovie = isMovie,
                                        relatedItems = relatedItems,
                                        relatedFocus = relatedFocus,
                                        seasonsFocus = seasonsFocus,
                                        playFocus = playFocus,
                                        scope = scope,
                                        listState = listState,
                                        onSimilarClick = onSimilarClick,
                                        similarTitlesState = similarTitlesState,
                                        selectedEpisodeState = selectedEpisodeState
                                    )
                                }
                            }
}
