package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState

import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadContinueCardArtwork(
    item: WatchProgressEntity,
    db: WatchProgressDatabase,
    cachedLogoUrl: MutableState<String?>,
    cachedBackdropUrl: MutableState<String?>
) {
    try {
        val cleanTitle = TitleParser.cleanMovieTitle(item.title)
        val parsed = TitleParser.parse(item.title)
        // Look up the key with year and series flag first, then the plain title key
        val searchKey = TmdbRepository.normalizeSearchKey(cleanTitle, parsed.year, item.isSeries)
        val fallbackKey = TmdbRepository.normalizeSearchKey(cleanTitle)
        // The year and series key is tried first. The plain title key is used only when that finds
        // nothing.
        val cached = db.tmdbCacheDao().getCached(searchKey) ?: db.tmdbCacheDao().getCached(fallbackKey)
        if (cached != null) {
            // Fill in the logo only if none is shown yet
            if (!cached.logoUrl.isNullOrEmpty() && cachedLogoUrl.value.isNullOrEmpty()) {
                // Compose state is written on the main thread. An already shown logo is never
                // replaced.
                withContext(Dispatchers.Main) { cachedLogoUrl.value = cached.logoUrl }
            }
            // Unlike the logo, the backdrop is overwritten whenever the cache has a non-empty one.
            if (!cached.backdropUrl.isNullOrEmpty()) {
                withContext(Dispatchers.Main) { cachedBackdropUrl.value = cached.backdropUrl }
            }
        }
    } catch (e: Exception) {
        // Artwork is optional; failures leave the current state as it is
    }
}
