/*
 * Brings one continue-watching card back into view and focus after a sidebar restore event, in a
 * single try. The event is marked handled before any work, so failure is never retried. If
 * requesting the target card's focus throws, focus falls back to the first card.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.db.WatchProgressEntity

// Restaura el foco en la tarjeta de "seguir viendo" al volver desde la barra lateral.
internal suspend fun restoreSidebarContinueWatchingFocus(
    isHomeActive: Boolean,
    sidebarRestoreEvent: Int,
    targetIndex: Int,
    rowListState: LazyListState,
    targetProgressRequester: FocusRequester,
    firstCardFocusRequester: FocusRequester?,
    item: WatchProgressEntity,
    index: Int,
    lastSidebarContinueHandled: MutableIntState
) {
    if (!isHomeActive) return
    if (sidebarRestoreEvent == lastSidebarContinueHandled.intValue) return

    // Marking up front means a failed scroll or focus still consumes this event.
    lastSidebarContinueHandled.intValue = sidebarRestoreEvent

    // Index 0 is never scrolled.
    if (targetIndex > 0) {
        val first = rowListState.firstVisibleItemIndex
        // With no visible items and first 2, the row is assumed to show 2..6.
        val last = rowListState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: (first + 4)
        if (targetIndex !in first..last) {
            runCatching { rowListState.scrollToItem(targetIndex, 0) }
        }
    }

    withFrameNanos { }

    if (!isHomeActive) return
    runCatching {
        targetProgressRequester.requestFocus()
        // Logged only when requestFocus didn't throw.
        Log.i(
            "TEVEFLIPE_DETAIL_FOCUS",
            "SIDEBAR_RESTORE row=CONTINUE_WATCHING itemId=${item.mediaId} index=$index"
        )
    }.onFailure {
        runCatching { firstCardFocusRequester?.requestFocus() }
    }
}
