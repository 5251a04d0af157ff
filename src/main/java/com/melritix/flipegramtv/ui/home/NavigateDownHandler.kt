/*
 * Handles a Down press from the home hero. If the home screen is not active, it only logs and
 * returns. Otherwise it records which list indices are visible and which row is at index 1, then
 * starts a coroutine that scrolls to index 1 and moves focus there. Focus first goes to the
 * supplied requester. If that request throws, the focus manager moves focus down instead.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaCategory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Key of the row at index 1, under the hero: Continue Watching when history exists, else the first category row. */
internal fun rowKeyUnderHero(watchHistory: List<*>, categories: List<MediaCategory>): String? =
    if (watchHistory.isNotEmpty()) "CONTINUE_WATCHING" else categories.firstOrNull()?.let { "ROW:${it.id}" }

internal class NavigateDownHandler(
    private val isHomeActive: Boolean,
    private val listState: LazyListState,
    private val watchHistory: List<*>,
    private val categories: List<MediaCategory>,
    private val scope: CoroutineScope,
    private val requester: FocusRequester,
    private val focusOwner: FocusManager
) : () -> Any? {
    override fun invoke() {
        if (!isHomeActive) {
            Log.i("TEVEFLIPE_DETAIL_FOCUS", "HERO_NAV: onNavigateDown ignored because isHomeActive=false")
            return
        }

        // The indices are read before the scroll starts, so the log shows the layout as it was
        // when Down was pressed.
        val visibleIndices = listState.layoutInfo.visibleItemsInfo.map { it.index }
        val item1Visible = visibleIndices.contains(1)
        // This becomes "EMPTY" only when watch history is empty and there are no categories, for
        // example a fresh profile with a failed catalogue load.
        val index1Row = rowKeyUnderHero(watchHistory, categories) ?: "EMPTY"
        Log.i("TEVEFLIPE_DETAIL_FOCUS", "HERO_NAV: onNavigateDown triggered | isHomeActive=true watchHistoryEmpty=${watchHistory.isEmpty()} visibleIndices=$visibleIndices item1Visible=$item1Visible index1Row=$index1Row")

        scope.launch {
            // scrollToItem suspends until the scroll is done, so focus is requested only after the
            // row at index 1 has been brought into the layout.
            listState.scrollToItem(1)
            // runCatching turns a throwing focus request into a failure result, and that failure
            // triggers the directional fallback.
            if (isHomeActive && runCatching { requester.requestFocus() }.isFailure) {
                focusOwner.moveFocus(FocusDirection.Down)
            }
        }
    }
}
