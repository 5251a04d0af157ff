/*
 * Restores grid focus after a detail screen closes, once per detailClosedEvent number. It skips
 * when home is inactive, the event is 0, or the event was already handled here or consumed by the
 * feed. It then picks a target index, scrolls if that index lies outside the visible window, and
 * publishes the item id in pendingFocusItemId for later focusing. Only an empty list takes the
 * direct requestFocus path.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.melritix.flipegramtv.data.model.MediaItem

object XuperVerticalGridEffect {
    suspend fun run(
        isHomeActive: Boolean,
        detailClosedEvent: Int,
        lastConsumedFeedScrollEvent: Int,
        onConsumeFeedScrollEvent: ((Int) -> Unit)?,
        lastFocusedRowKey: String?,
        sectionType: String,
        lastFocusedMovieId: String?,
        displayedMovies: List<MediaItem>,
        lastFocusedIndex: Int?,
        effectiveGridState: LazyGridState,
        firstGridItemRequester: FocusRequester,
        contentFocusRequester: FocusRequester,
        lastGridScrollHandledEvent: MutableIntState,
        pendingFocusItemId: MutableState<String?>,
    ) {
        if (isHomeActive && detailClosedEvent > 0) {
            // Deduplicates against both counters, so a re-run with the same event number does
            // nothing.
            if (detailClosedEvent == lastGridScrollHandledEvent.value || detailClosedEvent == lastConsumedFeedScrollEvent) return
            lastGridScrollHandledEvent.value = detailClosedEvent
            // Reports consumption so the feed's lastConsumedFeedScrollEvent can block a repeat.
            onConsumeFeedScrollEvent?.invoke(detailClosedEvent)
            // A null row key allows index restore; otherwise the key must start with "GRID:" plus
            // sectionType.
            val canRestoreFocusFromGridRow = lastFocusedRowKey
                ?.startsWith("GRID:" + sectionType) ?: true
            // Takes the position of the id first, then the clamped index, then 0. For example, id
            // found at position 4 gives 4; a missing id with lastFocusedIndex 20 and 10 items
            // gives 9; neither gives 0.
            val lastFocusedIndexInDisplayed = lastFocusedMovieId?.let { idx ->
                displayedMovies.indexOfFirst { it.id == idx }
            }?.takeIf { it >= 0 } ?: (if (canRestoreFocusFromGridRow &&
                lastFocusedIndex != null &&
                displayedMovies.isNotEmpty()
            ) {
                lastFocusedIndex.coerceIn(0, displayedMovies.lastIndex)
            } else {
                -1
            }).takeIf { it >= 0 } ?: if (displayedMovies.isNotEmpty()) 0 else -1
            // The index is -1 only when displayedMovies is empty.
            if (lastFocusedIndexInDisplayed >= 0) {
                val item = displayedMovies[lastFocusedIndexInDisplayed]
                val firstVisibleIndex = effectiveGridState.firstVisibleItemIndex
                // Sin items medidos se asume una ventana de 15 posiciones visibles.
                val lastVisibleIndex = effectiveGridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index
                    ?: (firstVisibleIndex + 15)
                val targetIndex = lastFocusedIndexInDisplayed
                // Example: with visible items 10 to 25, a target of 30 scrolls, while a target of
                // 12 does not.
                val needsScroll = targetIndex < firstVisibleIndex ||
                    targetIndex > lastVisibleIndex
                if (needsScroll) {
                    try {
                        effectiveGridState.scrollToItem(targetIndex)
                    } catch (_: Exception) {}
                }
                // No focus request happens here; the id is left for the grid to act on.
                pendingFocusItemId.value = item.id
            } else {
                // Esperar un frame antes de pedir el foco.
                withFrameNanos { }
                try {
                    if (isHomeActive) {
                        // A false return from requestFocus also falls back to content.
                        if (!firstGridItemRequester.requestFocus()) {
                            contentFocusRequester.requestFocus()
                        }
                    }
                } catch (_: Exception) {
                    try { contentFocusRequester.requestFocus() } catch (_: Exception) { }
                }
            }
        }
    }
}
