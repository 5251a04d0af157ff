/*
 * Adds one lazy item per media category to the feed, each drawn by XuperCategoryRow. The row that
 * should restore the last focused movie is chosen from lastFocusedRowKey, restoreRowId or
 * firstMatchingRowId. Scroll state for each row is kept per category id in the optional map. Focus
 * and click callbacks report the row key through onRowFocused before passing the movie on.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem

// ════════════════════════════════════════════════════════════════════════════════
// Category rows of the content feed, one lazy item per category.
// ════════════════════════════════════════════════════════════════════════════════
internal fun LazyListScope.XuperContentFeedRowContent(
    items: List<MediaCategory>,
    lastFocusedRowKey: String?,
    firstMatchingRowId: String?,
    watchHistory: List<WatchProgressEntity>,
    firstItemFocusRequester: FocusRequester?,
    playFocusRequester: FocusRequester?,
    sidebarFocusRequester: FocusRequester?,
    onRequestEnrichment: (MediaItem) -> Unit,
    getItemProgress: (MediaItem) -> WatchProgressEntity?,
    onRowFocused: (String?) -> Unit,
    onMovieFocused: (MediaItem) -> Unit,
    onItemFocused: (String?) -> Unit,
    onItemClick: (MediaItem) -> Unit,
    onItemLongClick: (MediaItem) -> Unit,
    onCategoryClick: (MediaCategory) -> Unit,
    lastFocusedMovieId: String?,
    detailClosedEvent: Int,
    sidebarRestoreEvent: Int,
    lastConsumedCardRestoreEvent: Int,
    onConsumeCardRestoreEvent: (Int) -> Unit,
    isHomeActive: Boolean,
    categoryRowListStates: MutableMap<String, LazyListState>? = null
) {
    // The row the feed scrolls back to (feedScrollEffect, sidebarFocusEffect).
    val restoreRowId = items.getOrNull(focusedMovieRowIndex(items, lastFocusedRowKey, lastFocusedMovieId))?.id
    // Keyed by category, so a row appearing or leaving above keeps the focused row's composition.
    itemsIndexed(items, key = { _, category -> "ROW:${category.id}" }) { index, category ->
        val rowKey = "ROW:${category.id}"
        // Only the row that last held focus gets the last focused movie restored
        val isRowFocused = when {
            // Hero and continue-watching keys mean focus was outside the category rows, so no row
            // restores a movie (the continue-watching one only while that row is there).
            lastFocusedRowKey == "HERO_INFO" || lastFocusedRowKey == "HERO_PLAY" || lastFocusedRowKey == "CONTINUE_WATCHING" && watchHistory.isNotEmpty() -> false
            // Since && binds tighter than ||, the first branch catches CONTINUE_WATCHING only
            // while history exists. So this branch covers any ROW: key, and CONTINUE_WATCHING with
            // empty history, and both send the movie to the row restoreRowId names.
            lastFocusedRowKey?.startsWith("ROW:") == true || lastFocusedRowKey == "CONTINUE_WATCHING" -> category.id == restoreRowId
            else -> category.id == firstMatchingRowId
        }
        // If there is no cache map, listState is null. If there is one, a state already stored for
        // this category is reused, so a row that is recomposed or returns keeps its scroll
        // position.
        val listState = remember(category.id) {
            categoryRowListStates?.let { cache ->
                cache[category.id] ?: LazyListState().also { cache[category.id] = it }
            }
        }
        // Only the top category row gets these requesters, and only when the watch history is
        // empty; otherwise no category row gets them.
        val firstItemReq = if (watchHistory.isEmpty() && index == 0) firstItemFocusRequester else null
        val playReq = if (watchHistory.isEmpty() && index == 0) playFocusRequester else null

        // Keyed on every captured value, so the same lambda instance is passed to XuperCategoryRow
        // until one of them changes.
        val onRowFocusCallback = remember(onRowFocused, rowKey, onMovieFocused, onItemFocused) {
            { movie: MediaItem? ->
                onRowFocused(rowKey)
                // A null movie still records the row, then clears the focused item instead of
                // reporting a movie.
                if (movie != null) onMovieFocused(movie) else onItemFocused(null)
            }
        }
        val onItemClickCallback = remember(onRowFocused, rowKey, onMovieFocused, onItemClick) {
            { movie: MediaItem ->
                onRowFocused(rowKey)
                // Row and movie are recorded before onItemClick runs, so the restore state already
                // names the clicked card.
                onMovieFocused(movie)
                onItemClick(movie)
            }
        }

        // Only the row picked by isRowFocused receives lastFocusedMovieId; every other row gets
        // null and restores no card.
        XuperCategoryRow(
            category = category,
            firstItemFocusRequester = firstItemReq,
            playFocusRequester = playReq,
            sidebarFocusRequester = sidebarFocusRequester,
            onRequestEnrichment = onRequestEnrichment,
            getItemProgress = getItemProgress,
            onItemFocused = onRowFocusCallback,
            onItemClick = onItemClickCallback,
            onItemLongClick = onItemLongClick,
            onSeeAllClick = onCategoryClick,
            externalFocusedItemId = if (isRowFocused) lastFocusedMovieId else null,
            detailClosedEvent = detailClosedEvent,
            sidebarRestoreEvent = sidebarRestoreEvent,
            externalRowListState = listState,
            lastConsumedCardRestoreEvent = lastConsumedCardRestoreEvent,
            onConsumeCardRestoreEvent = onConsumeCardRestoreEvent,
            isAppInForeground = isHomeActive
        )
    }
}
