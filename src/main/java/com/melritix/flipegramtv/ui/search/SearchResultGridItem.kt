/*
 * Renders one cell of the search results grid as a SearchResultCard and manages that card's focus.
 * Each card gets its own FocusRequester, and the card at index 0 also carries the shared
 * firstCardFocusRequester so other handlers can target it. Focus is requested in two cases: when
 * pendingFocusItemId names this card, or when a detail view closes and this was the last focused
 * card. Both paths reset pendingFocusItemId to null.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.melritix.flipegramtv.data.model.MediaItem

class SearchResultGridItem(
    private val items: List<MediaItem>,
    private val lastFocusedMovieId: String?,
    private val detailClosedEvent: Int,
    private val firstCardFocusRequester: FocusRequester,
    private val onItemClick: (MediaItem) -> Unit,
    private val pendingFocusItemId: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        val item = items[index]
        val isLastFocused = lastFocusedMovieId != null && item.id == lastFocusedMovieId
        // Keyed on item.id, so a new requester is created when a different item lands at this
        // index.
        val requester = remember(item.id) { FocusRequester() }

        // Enfocar la tarjeta cuando es la pendiente de foco
        LaunchedEffect(pendingFocusItemId.value, item.id) {
            // The effect restarts whenever the pending id changes, but only the matching card acts
            // and then clears it, so each pending request is used once.
            if (pendingFocusItemId.value == item.id) {
                try { requester.requestFocus() } catch (_: Exception) {}
                pendingFocusItemId.value = null
            }
        }

        // Restaurar foco en la última tarjeta al cerrar el detalle
        if (isLastFocused && detailClosedEvent > 0) {
            // Keyed on detailClosedEvent, so each change to it repeats the request. While the
            // value is 0 this effect is not composed at all.
            LaunchedEffect(item.id, detailClosedEvent) {
                try { requester.requestFocus() } catch (_: Exception) {}
                pendingFocusItemId.value = null
            }
        }

        val modifier = if (index == 0) {
            // The two requesters are chained, so either one can move focus to the first card.
            Modifier.focusRequester(firstCardFocusRequester).focusRequester(requester)
        } else {
            Modifier.focusRequester(requester)
        }
        // Passes classId 0, so clicks from the grid play no select sound.
        val onClick = remember(onItemClick, item) { SearchResultClickAction(onItemClick, item, 0) }
        SearchResultCard(item, modifier, onClick)
    }
}
