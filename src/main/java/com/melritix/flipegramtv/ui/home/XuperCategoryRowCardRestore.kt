/*
 * Runs as a suspend effect that restores focus to one card of a category row after a detail-closed
 * event. The effect stops if home is inactive, or if this row already handled the event, or if it
 * was consumed elsewhere. Otherwise it records the event in the shared MutableIntState and reports
 * it through onConsumeCardRestoreEvent. It then scrolls only when the card lies outside the
 * visible range, waits one frame and requests focus. If that request throws, it falls back to the
 * first card's requester.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope

class XuperCategoryRowCardRestore(
    private val isHomeActive: Boolean,
    private val detailClosedEvent: Int,
    private val lastConsumedCardRestoreEvent: Int,
    private val onConsumeCardRestoreEvent: ((Int) -> Unit)?,
    private val index: Int,
    private val rowListState: LazyListState,
    private val targetCardFocusRequester: FocusRequester,
    private val category: MediaCategory,
    private val item: MediaItem,
    private val firstCardFocusRequester: FocusRequester?,
    private val lastRowHandledEvent: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!isHomeActive) return
        if (detailClosedEvent == lastRowHandledEvent.intValue) return
        if (detailClosedEvent == lastConsumedCardRestoreEvent) return
        // The event is recorded before any suspension point, so a relaunch for the same event
        // returns at the guard above.
        lastRowHandledEvent.intValue = detailClosedEvent
        onConsumeCardRestoreEvent?.invoke(detailClosedEvent)

        // The card at index 0 is never scrolled here.
        if (index > 0) {
            val firstVisible = rowListState.firstVisibleItemIndex
            // With no laid-out items, five visible slots are assumed. For example, a firstVisible
            // of 3 gives a lastVisible of 7.
            val lastVisible = rowListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: (firstVisible + 4)
            
            if (index < firstVisible || index > lastVisible) {
                try {
                    rowListState.scrollToItem(index)
                } catch (_: Exception) {
                    // Ignore scroll errors
                }
            }
        }
        
        withFrameNanos { }
        
        if (isHomeActive) {
            try {
                targetCardFocusRequester.requestFocus()
                Log.i(
                    "TEVEFLIPE_DETAIL_FOCUS",
                    "HOME_RESTORE rowKey=ROW:${category.id} rowTitle=${category.title} itemId=${item.id} index=$index"
                )
            } catch (_: Exception) {
                try { firstCardFocusRequester?.requestFocus() } catch (_: Exception) {}
            }
        }
    }
}
