/*
 * Restores focus on the home feed once for each sidebar-restore event, recording the event in
 * lastSidebarFeedHandledEvent first so a repeat is ignored. Hero keys move focus straight to the
 * info or play button. A missing movie outside continue watching puts focus on play. For the
 * continue-watching row, or a category row holding the last focused movie, the list is only
 * scrolled into view. When neither is found, it waits a frame and focuses the hero or the first
 * item, depending on which is visible.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaCategory

internal suspend fun sidebarFocusEffect(
    isHomeActive: Boolean,
    sidebarRestoreEvent: Int,
    lastFocusedRowKey: String?,
    infoFocusRequester: FocusRequester?,
    playFocusRequester: FocusRequester,
    lastFocusedMovieId: String?,
    watchHistory: List<WatchProgressEntity>,
    categories: List<MediaCategory>,
    homeListState: LazyListState,
    firstItemFocusRequester: FocusRequester,
    lastSidebarFeedHandledEvent: MutableIntState
) {
    if (!isHomeActive || sidebarRestoreEvent <= 0 || sidebarRestoreEvent == lastSidebarFeedHandledEvent.intValue) return
    lastSidebarFeedHandledEvent.intValue = sidebarRestoreEvent
    
    if (lastFocusedRowKey == "HERO_INFO") {
        // A null infoFocusRequester makes this call do nothing, with no fallback; only a thrown
        // exception falls back to the play button.
        try { infoFocusRequester?.requestFocus() } catch (_: Exception) {
            try { playFocusRequester.requestFocus() } catch (_: Exception) {}
        }
        return
    }
    if (lastFocusedRowKey == "HERO_PLAY") {
        try { playFocusRequester.requestFocus() } catch (_: Exception) {}
        return
    }
    // With nothing to return to, play gets focus, and the first item gets it if that throws.
    if (lastFocusedMovieId == null && lastFocusedRowKey != "CONTINUE_WATCHING") {
        try { playFocusRequester.requestFocus() } catch (_: Exception) {
            try { firstItemFocusRequester.requestFocus() } catch (_: Exception) {}
        }
        return
    }

    // This uses the same lookup as feedScrollEffect: the movie's position in the history, 0 for
    // the continue-watching key when the movie is not found, otherwise -1.
    val continueIdx = if ((lastFocusedRowKey == "CONTINUE_WATCHING" || lastFocusedRowKey == null) && watchHistory.isNotEmpty()) {
        watchHistory.indexOfFirst { lastFocusedMovieId != null && it.mediaId == lastFocusedMovieId }.takeIf { it >= 0 }
            ?: if (lastFocusedRowKey == "CONTINUE_WATCHING") 0 else -1
    } else if (lastFocusedRowKey == "CONTINUE_WATCHING" && watchHistory.isNotEmpty()) {
        0
    } else -1

    val rowIdx = focusedMovieRowIndex(categories, lastFocusedRowKey, lastFocusedMovieId)

    // 1. HANDLE CONTINUE WATCHING ROW
    if (continueIdx >= 0 && lastFocusedRowKey == "CONTINUE_WATCHING") {
        val targetIdx = 1 // CW is at index 1
        val first = homeListState.firstVisibleItemIndex
        // When no visible items are reported, the three items from firstVisibleItemIndex onward
        // count as visible.
        val lastVisible = homeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: (first + 2)
        
        // It scrolls only when item 1 is off screen, so a visible row keeps its position, and no
        // focus is requested in this branch.
        if (targetIdx < first || targetIdx > lastVisible) {
            try {
                homeListState.animateScrollToItem(targetIdx)
            } catch (e: Exception) {}
        }
        return
    }

    // 2. HANDLE CATEGORY ROWS
    if (rowIdx >= 0) {
        // The offset skips the hero and, when history exists, the continue-watching row. For
        // example, category 3 with history is item 5.
        val targetRow = if (watchHistory.isNotEmpty()) 2 else 1
        val itemIdx = targetRow + rowIdx
        
        val first = homeListState.firstVisibleItemIndex
        val lastVisible = homeListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: (first + 2)
        
        if (itemIdx < first || itemIdx > lastVisible) {
            try {
                homeListState.animateScrollToItem(itemIdx)
            } catch (e: Exception) {}
        }
        return
    }

    // 3. FALLBACK: wait one frame, then focus the hero or the first item
    withFrameNanos { }
    // With no visible items this is 0, so the play button is tried.
    val firstVisible = homeListState.layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0
    // Item 0 in view means the hero is on screen.
    if (firstVisible == 0) {
        try { playFocusRequester.requestFocus() } catch (_: Exception) {}
    } else {
        try { firstItemFocusRequester.requestFocus() } catch (_: Exception) {}
    }
}
