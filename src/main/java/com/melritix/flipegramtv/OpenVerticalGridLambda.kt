/*
 * Publishes a finished list of media items into the view model's state. classId picks which flow
 * receives the list and which loading flag is cleared.
 */
package com.melritix.flipegramtv

class OpenVerticalGridLambda(
    private val classId: Int,
    private val model: MainViewModel,
    private val fullItems: List<MainViewModel.MediaItem>
) {
    suspend fun execute() {
        when (classId) {
            0 -> {
                // An empty result keeps the previous grid items, but the grid loading flag is
                // still cleared.
                if (fullItems.isNotEmpty()) {
                    model._fullGridItems.value = fullItems
                }
                model._isLoadingGrid.value = false
            }
            1 -> {
                model._categories.value = fullItems
                model._isLoadingCatalog.value = false
            }
            2 -> {
                // Fills episodes only when none are held yet, so an existing list is not
                // overwritten. The episode loading flag stays as it is.
                if (model._activeSeriesEpisodes.value.isEmpty()) {
                    model._activeSeriesEpisodes.value = fullItems
                    model._loadingEpisodesCount.value = fullItems.size.toInt()
                }
            }
            // Unlike class 2, this replaces the episodes unconditionally and ends episode loading.
            3 -> {
                model._activeSeriesEpisodes.value = fullItems
                model._loadingEpisodesCount.value = fullItems.size.toInt()
                model._isLoadingEpisodes.value = false
            }
            4 -> {
                model._fullGridItems.value = fullItems
                model._isLoadingGrid.value = false
            }
            5 -> {
                // Categories are reordered before they are published. The catalog loading flag is
                // left unchanged.
                model._categories.value = model.sortCategoriesByOfficialOrder(fullItems)
            }
            6 -> {
                model._categories.value = fullItems
                model._isLoadingCatalog.value = false
            }
            // Class 7 and any unlisted classId both pass the list to applyEnrichedItems.
            7 -> model.applyEnrichedItems(fullItems)
            else -> model.applyEnrichedItems(fullItems)
        }
    }
}
