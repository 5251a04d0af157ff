/*
 * Runs as a suspend effect that restores focus to a card in a grid row after a detail-closed
 * event. It applies the same three guards and the same event bookkeeping as the category-row
 * restore, but it never scrolls. It waits one frame plus 40 ms before requesting focus on the
 * target card, and falls back to the first card's requester if that throws.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import com.melritix.flipegramtv.data.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class XuperGridRowRestore(
    private val isHomeActive: Boolean,
    private val detailClosedEvent: Int,
    private val lastConsumedCardRestoreEvent: Int,
    private val onConsumeCardRestoreEvent: ((Int) -> Unit)?,
    private val targetCardFocusRequester: FocusRequester,
    private val rowKey: String,
    private val rowTitle: String,
    private val item: MediaItem,
    private val index: Int,
    private val firstCardFocusRequester: FocusRequester?,
    private val lastRowHandledEvent: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!isHomeActive) return
        if (detailClosedEvent == lastRowHandledEvent.intValue) return
        if (detailClosedEvent == lastConsumedCardRestoreEvent) return
        // The event is marked before the first suspension, so a re-run for the same event stops at
        // the guard above.
        lastRowHandledEvent.intValue = detailClosedEvent
        onConsumeCardRestoreEvent?.invoke(detailClosedEvent)
        withFrameNanos { }
        delay(40)
        if (isHomeActive) {
            try {
                targetCardFocusRequester.requestFocus()
                Log.i(
                    "TEVEFLIPE_DETAIL_FOCUS",
                    "HOME_RESTORE rowKey=GRID:$rowKey rowTitle=$rowTitle itemId=${item.id} index=$index"
                )
            } catch (_: Exception) {
                // Errors from the fallback are swallowed, so a failed restore leaves focus where
                // it was.
                try { firstCardFocusRequester?.requestFocus() } catch (_: Exception) {}
            }
        }
    }
}
