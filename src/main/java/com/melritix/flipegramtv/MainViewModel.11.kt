/*
 * Enriches media items that have no poster and merges the results into the category list held in
 * _categories. A batch is claimed through activeEnrichmentIds and capped by the device's RAM
 * class. It is then handed to mediaRepository.enrichMediaItemsBatch on the IO dispatcher. Each
 * call replaces the pending item list, which the repository reads through a provider, and cancels
 * the previous job. Every enriched item the repository reports is copied into matching entries of
 * every category. On low-RAM devices, both new requests and merges are skipped while navigation is
 * in progress.
 */
package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.model.MediaType
import com.melritix.flipegramtv.data.telegram.ChannelSyncJobManager
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

class MainViewModel(application: Application) : AndroidViewModel(application) {
    fun requestEnrichment(items: List<MediaItem>) {
        if (isLowRamDevice(getApplication()) && isNavigating()) return // Defer enrichment while navigating on low-RAM devices
        
        // Because && short-circuits, only poster-less items reach add, and an item passes only
        // when add reports a newly recorded id, so an id already present is not requested again.
        val missingEnrichmentItems = items.filter { 
            it.posterUrl.isEmpty() && activeEnrichmentIds.add(it.id)
        }
        
        // For example, with 50 poster-less items, a normal device enriches the first 35 and a
        // low-RAM device enriches the first 4.
        val toEnrich = missingEnrichmentItems.take(if (isLowRamDevice(getApplication())) 4 else 35)
        if (toEnrich.isNotEmpty()) {
            Log.i("MainViewModel", "requestEnrichment: iniciando enriquecimiento para ${toEnrich.size} elementos (ej: ${toEnrich.firstOrNull()?.title})")
            val visibleInitialIds = toEnrich.take(12)
            val outsideIds = toEnrich.drop(12)
            // The list is cleared rather than appended to, so the provider handed to the
            // repository reports only the latest batch. It is locked because that provider runs on
            // the IO coroutine.
            synchronized(pendingEnrichmentItems) {
                pendingEnrichmentItems.clear()
                pendingEnrichmentItems.addAll(toEnrich)
            }
            // Cancelling first leaves at most one batch job from this method in flight.
            enrichmentJob?.cancel()
            enrichmentJob = viewModelScope.launch(Dispatchers.IO) {
                val appContext = getApplication<Application>()
                // The generation is captured at launch and passed alongside a lambda that reads
                // the live value, so the repository can compare the two.
                val generation = processGeneration.get()
                // The first 12 items are passed as visible and the rest as outside; a batch of 35
                // gives 12 and 23.
                mediaRepository.enrichMediaItemsBatch(
                    items = toEnrich,
                    visibleInitialIds = toEnrich.take(12),
                    outsideIds = toEnrich.drop(12),
                    currentGeneration = { processGeneration.get() },
                    targetGeneration = generation,
                    targetItemIdsProvider = { synchronized(pendingEnrichmentItems) { pendingEnrichmentItems.map { it.id } } }
                ) { _, enrichedMovement ->
                    if (isLowRamDevice(appContext) && isNavigating()) return@enrichMediaItemsBatch // Defer visual merge during navigation
                    // update retries its lambda when the state changes concurrently, so the lambda
                    // only computes a new list and has no side effects.
                    _categories.update { currentCategories ->
                        var categoriesChanged = false
                        val updatedCategories = currentCategories.map { category ->
                            var changed = false
                            // An item matches only when its id equals the enriched one and its
                            // updatedAt is not newer, so a stale result cannot overwrite fresher
                            // data.
                            val updatedItems = category.items.map { item ->
                                if (item.id == enrichedMovement.id && item.updatedAt <= enrichedMovement.updatedAt) {
                                    changed = true
                                    // Only a MOVIE category rewrites mergedMovies, and only a
                                    // TV_EPISODE category rewrites mergedEpisodes; the other list
                                    // is kept as is.
                                    val mergedMovies = if (category.type == MediaType.MOVIE) {
                                        item.mergedMovies.map {
                                            if (it.id == enrichedMovement.id) enrichedMovement else it
                                        }
                                    } else item.mergedMovies

                                    val mergedEpisodes = if (category.type == MediaType.TV_EPISODE) {
                                        item.mergedEpisodes.map {
                                            if (it.id == enrichedMovement.id) enrichedMovement else it
                                        }
                                    } else item.mergedEpisodes

                                    // Text and image fields fall back to the item's value when the
                                    // enriched one is empty, and rating and year fall back when
                                    // the enriched value is not positive. For example, an item
                                    // rating of 7.1 survives an enriched 0. Duration is taken from
                                    // the enriched item only when the item has none, while the id,
                                    // logo, genre and cast fields are always overwritten.
                                    item.copy(
                                        enrichedDisplayTitle = enrichedMovement.enrichedDisplayTitle,
                                        rawDisplayTitle = enrichedMovement.rawDisplayTitle,
                                        overview = if (enrichedMovement.overview.isNotEmpty()) enrichedMovement.overview else item.overview,
                                        posterUrl = if (enrichedMovement.posterUrl.isNotEmpty()) enrichedMovement.posterUrl else item.posterUrl,
                                        backdropUrl = if (enrichedMovement.backdropUrl.isNotEmpty()) enrichedMovement.backdropUrl else item.backdropUrl,
                                        rating = if (enrichedMovement.rating > 0) enrichedMovement.rating else item.rating,
                                        year = if (enrichedMovement.year > 0) enrichedMovement.year else item.year,
                                        duration = if (item.duration <= 0) enrichedMovement.duration else item.duration,
                                        updatedAt = max(item.updatedAt, enrichedMovement.updatedAt),
                                        tmdbId = enrichedMovement.tmdbId,
                                        imdbId = enrichedMovement.imdbId,
                                        logoUrl = enrichedMovement.logoUrl,
                                        videoKey = enrichedMovement.videoKey,
                                        genreNames = enrichedMovement.genreNames,
                                        director = enrichedMovement.director,
                                        cast = enrichedMovement.cast,
                                        qualityLanguageTags = enrichedMovement.qualityLanguageTags,
                                        isMetadataResolved = true,
                                        isPlaceholder = false,
                                        mergedMovies = mergedMovies,
                                        mergedEpisodes = mergedEpisodes
                                    )
                                } else item
                            }
                            
                            // Categories without a match keep their original object, so unchanged
                            // rows are not reallocated.
                            if (changed) {
                                categoriesChanged = true
                                category.copy(items = updatedItems)
                            } else category
                        }
                        
                        // When nothing matched, the same list instance is returned and the flow's
                        // value is left as it was.
                        if (!categoriesChanged) return@update currentCategories
                        updatedCategories
                    }
                }
            }
        }
    }
}
