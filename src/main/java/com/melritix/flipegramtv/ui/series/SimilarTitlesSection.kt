/*
 * Renders the similar-titles row between fixed top and bottom spacing and wires up its focus. The
 * left target is chosen from the loading state, the episode count and the related items. Focusing
 * an item scrolls the outer list before moving focus to that target.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.melritix.flipegramtv.ui.components.SimilarTitlesRow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun SimilarTitlesSection(
    isLoading: Boolean,
    episodes: List<*>,
    similarRowFocus: FocusRequester,
    episodesFocus: FocusRequester,
    isMovie: Boolean,
    relatedItems: List<*>,
    relatedFocus: FocusRequester,
    seasonsFocus: FocusRequester,
    playFocus: FocusRequester,
    scope: CoroutineScope,
    listState: LazyListState,
    onSimilarClick: (Any) -> Unit,
    similarTitlesState: MutableState<List<*>>,
    selectedEpisodeState: MutableState<Any?>
) {
                            // Títulos similares
                            Spacer(modifier = Modifier.height(28.dp))
                            // The first matching case wins. Loaded with 1 episode gives
                            // episodesFocus. Still loading for a series with 2 related items gives
                            // relatedFocus. A movie that is still loading gives seasonsFocus. A
                            // loaded empty list skips both episode cases.
                            val nextFocus = when {
                                !isLoading && episodes.size > 1 -> similarRowFocus
                                !isLoading && episodes.size == 1 -> episodesFocus
                                !isMovie && relatedItems.size > 1 -> relatedFocus
                                else -> seasonsFocus
                            }
                            // The same nextFocus is passed as the left target and is requested
                            // again when an item gains focus, so both paths land on one requester.
                            SimilarTitlesRow(
                                title = "Si te gustó, también te pueden gustar",
                                titles = similarTitlesState.value,
                                topFocus = playFocus,
                                leftFocus = nextFocus,
                                onFocusItem = {
                                    scope.launch {
                                        // animateScrollToItem suspends until the scroll finishes,
                                        // so focus is requested only after the list has moved to
                                        // index 15.
                                        listState.animateScrollToItem(15)
                                        nextFocus.requestFocus()
                                    }
                                },
                                onBacktrackFocus = { selectedEpisodeState.value = null },
                                onItemClick = { onSimilarClick(it) },
                                modifier = Modifier.padding(horizontal = 48.dp)
                            )
                            // Leaves 36 dp after the row, more than the 28 dp spacer above it.
                            Spacer(modifier = Modifier.height(36.dp))
}
