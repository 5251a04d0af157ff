/*
 * Runs when a row card gains focus. It forwards the item and may raise the row's load limit. It
 * then requests enrichment for poster-less items near the index, and requestedIndices ensures each
 * position is requested only once.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableIntState

import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem

class XuperCategoryRowEnrichment(
    private val onItemFocused: (MediaItem) -> Unit,
    private val item: MediaItem,
    private val index: Int,
    private val category: MediaCategory,
    private val displayItems: List<MediaItem>,
    private val requestedIndices: MutableSet<Int>,
    private val onRequestEnrichment: ((List<MediaItem>) -> Unit)?,
    private val currentLimit: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        onItemFocused(item)
        // The limit grows to at most 30 once focus comes within 4 of it. For example, with a limit
        // of 20, index 16 and 50 items, the limit becomes 30.
        if (index >= currentLimit.intValue - 4 && currentLimit.intValue < 30 && category.items.size > currentLimit.intValue) currentLimit.intValue = minOf(30, category.items.size)
        // The window runs from index-2 through index+3, clamped to the list bounds.
        val start = (index - 2).coerceAtLeast(0)
        val end = (index + 4).coerceAtMost(displayItems.size)
        val toRequest = mutableListOf<MediaItem>()
        for (offset in start until end) {
            val itemToEnrich = displayItems[offset]
            if (itemToEnrich.posterUrl.isEmpty() && requestedIndices.add(offset)) toRequest.add(itemToEnrich)
        }
        if (toRequest.isNotEmpty()) onRequestEnrichment?.invoke(toRequest)
    }
}
