/*
 * Orders categories by the official position of the chat that their first item belongs to.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.model.MediaCategory

import kotlin.collections.firstOrNull

internal fun MainViewModel.sortCategoriesByOfficialOrder(
    categories: List<MediaCategory>,
    officialOrderMap: Map<Long, Int>
): List<MediaCategory> {
    // Categories whose channel has no official position are placed last
    return categories.sortedBy { category ->
        val chatId = category.items.firstOrNull()?.chatId
        // sortedBy is stable, so categories that share the 10000 default keep their input order;
        // an official position above 10000 would sort after them.
        if (chatId != null && officialOrderMap.containsKey(chatId)) officialOrderMap[chatId]!! else 10000
    }
}
