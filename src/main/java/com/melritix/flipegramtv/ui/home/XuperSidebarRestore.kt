/*
 * Runs as a suspend effect that restores focus to a category-row card when a sidebar restore event
 * arrives. Besides the home check, it has a single guard: the event number is compared with
 * lastSidebarRowHandledEvent and then stored there, with no consume callback. It scrolls the row
 * if the card is off-screen, waits a frame and requests focus. If that fails, it falls back to the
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

class XuperSidebarRestore(
    private val isHomeActive: Boolean,
    private val sidebarRestoreEvent: Int,
    private val index: Int,
    private val rowListState: LazyListState,
    private val targetCardFocusRequester: FocusRequester,
    private val category: MediaCategory,
    private val item: MediaItem,
    private val firstCardFocusRequester: FocusRequester?,
    private val lastSidebarRowHandledEvent: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!isHomeActive) return
        if (sidebarRestoreEvent == lastSidebarRowHandledEvent.intValue) return
        lastSidebarRowHandledEvent.intValue = sidebarRestoreEvent
        
        // Unlike the detail restore, index 0 passes this check, so the first card can also be
        // scrolled into view.
        if (index >= 0) {
            val firstVisible = rowListState.firstVisibleItemIndex
            // When no items are laid out, the end of the range falls back to firstVisible + 4.
            val lastVisible = rowListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: (firstVisible + 4)
            
            // Só rola se o item estiver totalmente fora da área visível.
            if (index < firstVisible || index > lastVisible) {
                try {
                    rowListState.scrollToItem(index)
                } catch (_: Exception) {
                    // Ignora erros de scroll
                }
            }
        }
        
        withFrameNanos { }
        if (isHomeActive) {
            try {
                targetCardFocusRequester.requestFocus()
                Log.i(
                    "TEVEFLIPE_DETAIL_FOCUS",
                    "SIDEBAR_RESTORE rowKey=ROW:${category.id} rowTitle=${category.title} itemId=${item.id} index=$index"
                )
            } catch (_: Exception) {
                try { firstCardFocusRequester?.requestFocus() } catch (_: Exception) {}
            }
        }
    }
}
