package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState

// classId 0: whether the list is scrolled past its first item; any other: the total item count.
class XuperTvHomeScreenListStateLambda(val state: LazyListState?, val classId: Int) : Function0<Any> {
    override fun invoke(): Any {
        val listState = this.state
        return when (this.classId) {
            // A null state counts as not scrolled. Any other classId needs a non-null state or
            // throws.
            0 -> (listState?.firstVisibleItemIndex ?: 0) > 0
            else -> listState!!.layoutInfo.totalItemsCount
        }
    }
}
