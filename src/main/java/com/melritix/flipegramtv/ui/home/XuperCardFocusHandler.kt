/*
 * Acts as a card's focus callback. It reports the index, requests enrichment for the item and
 * records its id through the optional callbacks. At every 25th index, it also hands a slice of the
 * display items to currentLimit.
 */
package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.model.MediaItem

class XuperCardFocusHandler(
    private val index: Int,
    private val section: String,
    private val item: MediaItem,
    private val onItemFocused: ((Int) -> Unit)?,
    private val onRequestEnrichment: (MediaItem) -> Unit,
    private val requestedIndices: ((String) -> Unit)?,
    private val displayItems: List<MediaItem>,
    private val currentLimit: ((List<MediaItem>) -> Unit)?,
) : () -> Unit {
    override fun invoke() {
        if (index == 0) DpadStressDiagnostics.log(0, "CARD_FOCUSED", "section=$section itemId=${item.id} title=${item.title}")
        onItemFocused?.invoke(index)
        onRequestEnrichment(item)
        requestedIndices?.invoke(item.id)
        
        // A cada 25 posições, entrega o bloco de até 30 itens a partir do índice atual
        if (index % 25 == 0) {
            // Index 0 qualifies as well, so it sends items 0 to 29. An index past the end of the
            // list yields an empty slice, which is skipped.
            val range = displayItems.drop(index).take(30)
            if (range.isNotEmpty()) { currentLimit?.invoke(range) }
        }
    }
}
