/*
 * Fills the home screen's hero billboard state (logo URL, rating and genres) for one media item.
 * It checks the local TMDB cache by search key first, then by the resolved TMDB id, and only then
 * fetches a logo from the network. Each state is set on the main dispatcher and only while it is
 * still empty or non-positive, so values already shown are kept. A fetched logo is written back to
 * the cache.
 */
package com.melritix.flipegramtv.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadHeroBillboardLogo(
    item: MediaItem,
    watchProgressDatabase: WatchProgressDatabase,
    tmdbRepository: TmdbRepository,
    context: android.content.Context,
    currentHeroLogoUrl: MutableState<String?>,
    currentHeroRating: MutableState<Double>,
    currentHeroGenres: MutableState<List<String>>,
) {
    // Any exception ends the load silently and leaves the states as they are.
    try {
        val cleanTitle = TitleParser.cleanMovieTitle(item.title)
        // The item's own release year wins; otherwise the year parsed from the title is used, or
        // an empty string if neither exists.
        val year = item.releaseYear.ifEmpty { TitleParser.parse(item.title).year?.toString().orEmpty() }
        val isSeries = item.isSeries
        val cacheKey = TmdbRepository.normalizeSearchKey(
            cleanTitle,
            year.ifEmpty { null },
            isSeries = isSeries
        )
        // This key has no year and no series flag, so a row cached under the bare title still
        // matches.
        val fallbackCacheKey = TmdbRepository.normalizeSearchKey(cleanTitle)

        val cached = watchProgressDatabase.tmdbCacheDao().getCached(cacheKey)
            ?: watchProgressDatabase.tmdbCacheDao().getCached(fallbackCacheKey)

        if (cached != null) {
            if (!cached.logoUrl.isNullOrEmpty() && currentHeroLogoUrl.value.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    currentHeroLogoUrl.value = cached.logoUrl
                }
            }
            if (cached.rating > 0 && currentHeroRating.value <= 0) {
                withContext(Dispatchers.Main) {
                    currentHeroRating.value = cached.rating
                }
            }
            if (cached.genres.isNotEmpty() && currentHeroGenres.value.isEmpty()) {
                // Genres are cached as one comma-separated string, so "Drama, ,Crime" becomes
                // ["Drama", "Crime"].
                val parsedGenres = cached.genres.split(",").map { it.trim() }
                    .filter { g -> g.isNotEmpty() }
                withContext(Dispatchers.Main) {
                    currentHeroGenres.value = parsedGenres
                }
            }
        }

        // The id lookup and network call are skipped only when all three values are already set.
        if (!currentHeroLogoUrl.value.isNullOrEmpty() && currentHeroRating.value > 0 && currentHeroGenres.value.isNotEmpty()) {
            return // Optimization: Everything is already loaded from Cache!
        }

        val tmdbId = tmdbRepository.resolveTmdbIdForItem(item, context) ?: 0

        // A null from the resolver becomes 0, so both a null and a non-positive id stop here.
        if (tmdbId <= 0) return

        val cachedById = watchProgressDatabase.tmdbCacheDao().getByTmdbId(tmdbId)
        if (cachedById != null) {
            if (!cachedById.logoUrl.isNullOrEmpty() && currentHeroLogoUrl.value.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    currentHeroLogoUrl.value = cachedById.logoUrl
                }
            }
            if (cachedById.rating > 0 && currentHeroRating.value <= 0) {
                withContext(Dispatchers.Main) {
                    currentHeroRating.value = cachedById.rating
                }
            }
            if (cachedById.genres.isNotEmpty() && currentHeroGenres.value.isEmpty()) {
                val parsedGenres = cachedById.genres.split(",").map { it.trim() }
                    .filter { g -> g.isNotEmpty() }
                withContext(Dispatchers.Main) {
                    currentHeroGenres.value = parsedGenres
                }
            }
        }

        // Only the logo is fetched remotely; a missing rating or genres stays unset.
        if (!currentHeroLogoUrl.value.isNullOrEmpty()) return

        val logoUrl = tmdbRepository.getLogoUrl(tmdbId, item.isSeries)
        if (!logoUrl.isNullOrEmpty()) {
            withContext(Dispatchers.Main) {
                currentHeroLogoUrl.value = logoUrl
            }
            // The logo is stored on the row for this id and on the search key of the row found
            // earlier, with the id match preferred.
            watchProgressDatabase.tmdbCacheDao().updateLogoUrlByTmdbId(tmdbId, logoUrl)
            (cachedById ?: cached)?.searchKey?.let { key ->
                watchProgressDatabase.tmdbCacheDao().updateLogoUrl(key, logoUrl)
            }
        }
    } catch (_: Exception) {
    }
}
