/*
 * Suspends while the semantics node's state scrolls, with scrollOffset passed as the scrollToItem
 * argument.
 */
package androidx.compose.foundation.lazy

import androidx.compose.foundation.lazy.layout.LazyLayoutSemanticsModifierNode
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.scrollToSemanticsItem(
    node: LazyLayoutSemanticsModifierNode,
    scrollOffset: Int,
) {
    node.state.scrollToItem(scrollOffset)
}
