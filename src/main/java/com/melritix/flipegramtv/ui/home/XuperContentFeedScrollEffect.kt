/*
 * Restores the home feed's scroll position once for each detail-close event, so the row that held
 * focus before a detail screen opened is back on screen. The event is recorded in the shared
 * lastFeedHandledEvent state and passed to the optional consume callback before any scrolling, so
 * the same event never scrolls twice. Hero keys return the list to the top. The continue-watching
 * key jumps to list item 1. A category row found by focusedMovieRowIndex is scrolled to only when
 * it lies outside the visible items.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaCategory

internal suspend fun feedScrollEffect(
    isHomeActive: Boolean,
    detailClosedEvent: Int,
    lastConsumedFeedScrollEvent: Int,
    lastFocusedRowKey: String?,
    watchHistory: List<WatchProgressEntity>,
    onConsumeFeedScrollEvent: ((Int) -> Unit)?,
    homeListState: LazyListState,
    lastFocusedMovieId: String?,
    categories: List<MediaCategory>,
    lastFeedHandledEvent: MutableIntState
) {
    // An event of 0 or less means no close has happened, and an event equal to either recorded
    // value was already handled.
    if (!isHomeActive || detailClosedEvent <= 0 || detailClosedEvent == lastFeedHandledEvent.intValue || detailClosedEvent == lastConsumedFeedScrollEvent) return
    // A continue-watching key with no history has no row to return to, so the event is left
    // unrecorded.
    if (lastFocusedRowKey == "CONTINUE_WATCHING" && watchHistory.isEmpty()) return
    
    // The event is recorded before the suspending scroll calls, so it stays marked even if
    // scrolling is cancelled.
    lastFeedHandledEvent.intValue = detailClosedEvent
    onConsumeFeedScrollEvent?.invoke(detailClosedEvent)
    
    if (lastFocusedRowKey == "HERO_INFO" || lastFocusedRowKey == "HERO_PLAY") {
        try {
            homeListState.animateScrollToItem(0)
        } catch (_: Exception) {}
        return
    }

    if (lastFocusedMovieId == null && lastFocusedRowKey != "CONTINUE_WATCHING") return

    // This is the focused movie's position in the history, or 0 for the continue-watching key when
    // the movie is not found, otherwise -1.
    val continueIdx = if ((lastFocusedRowKey == "CONTINUE_WATCHING" || lastFocusedRowKey == null) && watchHistory.isNotEmpty()) {
        watchHistory.indexOfFirst { lastFocusedMovieId != null && it.mediaId == lastFocusedMovieId }.takeIf { it >= 0 }
            ?: if (lastFocusedRowKey == "CONTINUE_WATCHING") 0 else -1
    } else if (lastFocusedRowKey == "CONTINUE_WATCHING" && watchHistory.isNotEmpty()) {
        0
    } else -1

    val rowIdx = focusedMovieRowIndex(categories, lastFocusedRowKey, lastFocusedMovieId)
    if (continueIdx >= 0 && lastFocusedRowKey == "CONTINUE_WATCHING") {
        try { homeListState.scrollToItem(1, 0) } catch (_: Exception) {}
    } else if (rowIdx >= 0) {
        // Item 0 is the hero and item 1 is the continue-watching row when history exists. For
        // example, category 2 gives item 4 with history and item 3 without it.
        val targetIdx = 1 + rowIdx + (if (watchHistory.isEmpty()) 0 else 1)
        val first = homeListState.firstVisibleItemIndex
        // When layout reports no visible items, first through first + 2 are treated as visible.
        val lastVisible = homeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: (first + 2)
        if (targetIdx < first || targetIdx > lastVisible) {
             try { homeListState.animateScrollToItem(targetIdx) } catch (_: Exception) {}
        }
    } else {
        // This is reached with a null key and the movie found in the history, so the
        // continue-watching row is shown without animation.
        try { if (continueIdx >= 0) homeListState.scrollToItem(1, 0) } catch (_: Exception) {}
    }
}

/**
 * Category row holding the last focused movie; a named row is preferred, then any row. The text
 * after "ROW:" may hold either a category id or a title, so both are matched.
 */
internal fun focusedMovieRowIndex(categories: List<MediaCategory>, lastFocusedRowKey: String?, lastFocusedMovieId: String?): Int {
    val catName = lastFocusedRowKey?.takeIf { it.startsWith("ROW:") }?.removePrefix("ROW:")
    val holdsMovie = { cat: MediaCategory -> cat.items.any { it.id == lastFocusedMovieId } }
    // Otherwise the first category holding the movie anywhere is used, and the result is -1 when
    // no category has it.
    return categories.indexOfFirst { cat -> (cat.id == catName || cat.title == catName) && holdsMovie(cat) }.takeIf { it >= 0 }
        ?: categories.indexOfFirst(holdsMovie)
}
