/*
 * From a ScrollScope, snaps the list state to index and scrollOffset via snapToItemIndexInternal.
 */
package androidx.compose.foundation.lazy

import androidx.compose.foundation.gestures.ScrollScope

internal suspend fun ScrollScope.snapToItemIndex(
    state: LazyListState,
    index: Int,
    scrollOffset: Int,
) = state.snapToItemIndexInternal(index, scrollOffset)
