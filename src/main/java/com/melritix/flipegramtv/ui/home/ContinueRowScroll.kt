package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

/**
 * Scroll the continue row to the given [targetIndex] when the detail screen
 * fires a [detailClosedEvent], but only when the item is NOT already in the
 * visible viewport. Events equal to [lastContinueHandledEvent] or
 * [lastConsumedCardRestoreEvent] are skipped.
 *
 * Returns immediately if the home screen is not active, no event has fired,
 * or the target index is in the current visible range.
 */
suspend fun scrollContinueRowToTarget(
    isHomeActive: Boolean,
    detailClosedEvent: Int,
    targetIndex: Int,
    rowListState: LazyListState,
    lastContinueHandledEvent: MutableIntState,
    lastConsumedCardRestoreEvent: Int,
) {
    if (!isHomeActive) return
    // An event of zero or less means no detail close has fired yet. A negative index means there
    // is no target.
    if (detailClosedEvent <= 0 || targetIndex < 0) return
    if (detailClosedEvent == lastContinueHandledEvent.intValue ||
        detailClosedEvent == lastConsumedCardRestoreEvent) return

    val visibleFirst = rowListState.firstVisibleItemIndex
    // The row may not be laid out yet, so this assumes five visible items. For example, first 10
    // gives 10..14.
    val visibleLast = rowListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: (visibleFirst + 4)
    if (targetIndex in visibleFirst..visibleLast) {
        return
    }

    // A failed scroll leaves the row where it was and is not rethrown.
    try {
        rowListState.scrollToItem(targetIndex)
        Log.i("TEVEFLIPE_DETAIL_FOCUS", "CONTINUE_ROW_SCROLL: scrolled rowListState to $targetIndex")
    } catch (e: Exception) {
        // Scrolling is best effort.
    }
}
