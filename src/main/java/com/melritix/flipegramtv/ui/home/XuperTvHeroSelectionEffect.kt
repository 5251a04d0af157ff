/*
 * Chooses which item the home hero shows for the current tab and writes it, and its badge label,
 * into shared state. On the featured tab the selection is forced each time, and the slider index
 * and row-interaction flag are reset. On every other tab the badge is cleared, and a hero is only
 * set when none is shown yet. A tab outside the listed ones yields null, so the hero state is left
 * as it was.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem

suspend fun XuperTvHeroSelectionEffect(
    currentTab: XuperNavTab,
    heroCandidates: List<DynamicHeroCandidate>,
    homeCategories: List<MediaCategory>,
    allItems: List<MediaItem>,
    allMovies: List<MediaItem>,
    allSeries: List<MediaItem>,
    allKids: List<MediaItem>,
    allAnime: List<MediaItem>,
    allPersonalVideos: List<MediaItem>,
    allPersonalCollections: List<MediaItem>,
    isUserInteractingWithRows: MutableState<Boolean>,
    dynamicCandidateIndex: MutableIntState,
    activeHeroItem: MutableState<MediaItem?>,
    activeHeroBadgeLabel: MutableState<String?>
) {
val targetHeroItem = when (currentTab) {
    
    XuperNavTab.DESTACADOS -> {
        // Fallback chain: the first dynamic candidate, else the first item of the first home
        // category, else the first of all items, else null.
        if (heroCandidates.isNotEmpty()) heroCandidates.first().item 
        else homeCategories.firstOrNull()?.items?.firstOrNull() ?: allItems.firstOrNull()
    }
    XuperNavTab.PELICULAS -> allMovies.firstOrNull()
    XuperNavTab.SERIES -> allSeries.firstOrNull()
    XuperNavTab.KIDS -> allKids.firstOrNull()
    XuperNavTab.ANIME -> allAnime.firstOrNull()
    // Pestañas de contenido personal
    XuperNavTab.VIDEOS_PERSONALES -> allPersonalVideos.firstOrNull()
    XuperNavTab.COLECCIONES_PERSONALES -> allPersonalCollections.firstOrNull()
    else -> null
}

// A null target on this tab still resets the index and flag but keeps the previous hero.
if (currentTab == XuperNavTab.DESTACADOS) {
    // Always reset slider index to 0 and show the first candidate or fallback
    isUserInteractingWithRows.value = false
    dynamicCandidateIndex.intValue = 0
    if (targetHeroItem != null) {
        activeHeroItem.value = targetHeroItem
        // Synchronize badge label with the displayed candidate
        activeHeroBadgeLabel.value = heroCandidates.firstOrNull()?.categoryLabel
    }
} else {
    // Cleared even when the hero below is not replaced, so a carried-over hero shows no badge.
    activeHeroBadgeLabel.value = null
    // Only fill the hero with the tab's first item when none is shown yet
    if (activeHeroItem.value == null && targetHeroItem != null) {
        activeHeroItem.value = targetHeroItem
    }
}

}
