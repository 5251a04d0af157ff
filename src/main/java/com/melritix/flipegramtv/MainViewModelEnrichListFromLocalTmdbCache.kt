/*
 * Fills in missing posters and metadata for media items from a local TMDB cache stored in Room.
 * Each item without a poster gets a normalized search key built from its parsed title, a year and
 * a series flag. Matching cache rows are loaded in batches. Every item is then mapped in priority
 * order: manual metadata override, then manual poster, then existing poster, then cache entry.
 * Cancellation is checked between phases and every 64 items.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.db.TmdbCachedMovie
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun MainViewModel.enrichListFromLocalTmdbCache(items: List<MediaItem>): List<MediaItem> {
    currentCoroutineContext().ensureActive()
    // Los items sin poster se intentan completar desde la cache TMDB guardada localmente en Room.
    // Si un item ya tiene poster, no se busca en la cache.
    val rowsNeedingCache = items.filter { item ->
        item.posterUrl.isEmpty()
    }
    // When every item already has a poster, the list comes back untouched, so manual overrides and
    // manual posters are not applied on this path.
    if (rowsNeedingCache.isEmpty()) return items

    currentCoroutineContext().ensureActive()
    val yearRegexLocal = Regex("\\b(19\\d\\d|20\\d\\d)\\b")
    val keyByItemId = LinkedHashMap<String, String>()
    for (item in rowsNeedingCache) {
        val parsed = TitleParser.parse(item.title)
        val searchTitle = if (parsed.cleanTitle.length > 2) parsed.cleanTitle else TitleParser.cleanMovieTitle(item.title)
        // Forum topics and items with a nonzero topicId count as series without consulting
        // isSeriesChannel.
        val isSeries = if (item.isForumTopic || item.topicId != 0) {
            true
        } else {
            isSeriesChannel(item.chatId, item.channelName)
        }
        // La key incluye tipo y año.
        val year = parsed.year?.takeIf { it.isNotEmpty() }
            ?: item.releaseYear.takeIf { it.isNotEmpty() }
            ?: yearRegexLocal.find(item.title)?.value
        // The year comes from the parser, then the item's releaseYear, then the first standalone
        // 1900–2099 number in the raw title. It may be null.
        keyByItemId[item.id] = TmdbRepository.normalizeSearchKey(searchTitle, year, isSeries)
    }

    currentCoroutineContext().ensureActive()
    // Empty keys are dropped and duplicates removed, so each key is queried once and items sharing
    // a key share one cache row.
    val neededKeys = keyByItemId.values.filter { it.isNotEmpty() }.toSet().toList()
    val cachedBySearchKey: Map<String, TmdbCachedMovie> = if (neededKeys.isEmpty()) {
        emptyMap()
    } else {
        try {
            val out = ArrayList<TmdbCachedMovie>()
            // Consulta la cache en lotes de 500 claves.
            for (chunk in neededKeys.chunked(500)) {
                out.addAll(db.tmdbCacheDao().getCachedBatch(chunk))
            }
            // If several rows carry the same searchKey, associateBy keeps the last one.
            out.associateBy { it.searchKey }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow it; any other
            // failure yields an empty map and no cache enrichment.
            throw ce
        } catch (e: Exception) {
            emptyMap()
        }
    }

    currentCoroutineContext().ensureActive()
    return items.mapIndexed { idx, item ->
        if ((idx and 63) == 0) {
            // The mask is zero at indexes 0, 64, 128 and so on.
            currentCoroutineContext().ensureActive()
        }
        // Si hay override manual, se aplica y se ignora la cache.
        val overrideData = ManualMetadataManager.getOverride(item.id, app)
        if (overrideData != null) {
            return@mapIndexed ManualMetadataManager.applyOverride(item, app)
        }

        // Sin override, un poster manual tiene prioridad sobre la cache.
        val manualPoster = ManualPosterManager.getManualPosterForItem(item, app)
        if (manualPoster != null) {
            return@mapIndexed item.copy(posterUrl = manualPoster)
        }

        if (item.posterUrl.isNotEmpty()) return@mapIndexed item
        val key = keyByItemId[item.id] ?: ""
        val cached = cachedBySearchKey[key] ?: return@mapIndexed item
        // A cache hit without a poster leaves the item entirely unchanged, so no partial metadata
        // is applied.
        if (cached.posterUrl.isEmpty()) return@mapIndexed item

        // La cache aporta título, resumen y año; los del item solo quedan si la cache los trae vacíos.
        val finalTitle = cached.tmdbTitle.ifEmpty { item.title }
        val finalOverview = cached.overview.ifEmpty { item.overview }
        val finalYear = cached.releaseYear.ifEmpty { item.releaseYear }
        // The rating is replaced only by a positive cached value.
        val finalRating = if (cached.rating > 0) cached.rating else item.rating
        val finalIsSeries = if (item.isForumTopic || item.topicId != 0) {
            true
        } else {
            isSeriesChannel(item.chatId, item.channelName)
        }
        val finalDurationText = if (finalIsSeries) {
            "Serie"
        } else {
            // Non-series items keep their duration text unless it was "Serie", which becomes
            // "Película".
            item.durationText.takeIf { it != "Serie" } ?: "Película"
        }
        // The backdrop and logo are taken from the cache even when empty.
        item.copy(
            title = finalTitle,
            overview = finalOverview,
            posterUrl = cached.posterUrl,
            backdropUrl = cached.backdropUrl,
            releaseYear = finalYear,
            rating = finalRating,
            durationText = finalDurationText,
            isSeries = finalIsSeries,
            logoUrl = cached.logoUrl
        )
    }
}
