/*
 * Keeps the selected category tab valid when run as a suspend block: a selection that is no longer
 * among the visible tabs is replaced by a fallback tab.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class CategoryTabSelector(
    private val visibleTabs: List<XuperNavTab>,
    private val hasKids: Boolean,
    private val hasMovies: Boolean,
    private val hasSagas: Boolean,
    private val hasSeries: Boolean,
    private val hasAnime: Boolean,
    private val hasConcerts: Boolean,
    private val hasPersonalVideos: Boolean,
    private val hasPersonalCollections: Boolean,
    private val selectedCategoryTab: MutableState<XuperNavTab?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null selection is never in the list, so it is always replaced; a selection that is
        // still visible is left unchanged.
        if (selectedCategoryTab.value !in visibleTabs) {
            // The fallback is KIDS only when kids content exists and none of the seven other flags
            // is set; with hasKids and hasMovies both true it is DESTACADOS.
            selectedCategoryTab.value = if (hasKids && !hasMovies && !hasSagas && !hasSeries && !hasAnime && !hasConcerts && !hasPersonalVideos && !hasPersonalCollections) {
                XuperNavTab.KIDS
            } else {
                XuperNavTab.DESTACADOS
            }
        }
    }
}
