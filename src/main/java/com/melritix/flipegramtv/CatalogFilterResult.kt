/*
 * Applies a finished catalog load to MainViewModel's grid state and records paging progress for
 * the section, and does not use the scope argument.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope

internal class CatalogFilterResult(
    private val model: MainViewModel,
    private val enriched: List<MediaItem>,
    private val count: Int,
    private val normalizedSection: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope
    ): Unit {
        model._fullGridItems.value = enriched
        model._gridHeaderTotalCount.value = count
        model._isLoadingGrid.value = false

        model.sectionPagingOffset[normalizedSection] = enriched.size
        // More pages remain while the loaded items number fewer than the total, so 40 of 100 gives
        // true.
        model.sectionHasMore[normalizedSection] = enriched.size < count
    }
}
