/*
 * Suspend helpers that return a lazy list to its first item, one animated and one immediate.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.foundation.lazy.LazyListState

suspend fun animateScrollToStart(seriesListState: LazyListState) {
    seriesListState.animateScrollToItem(0)
}

suspend fun scrollToStart(seriesListState: LazyListState) {
    seriesListState.scrollToItem(0)
}
