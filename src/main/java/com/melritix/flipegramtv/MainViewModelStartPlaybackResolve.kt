/*
 * Fills in missing logo, backdrop and poster URLs from the Room TMDb cache while playback starts.
 * The caller passes the URLs in Ref.ObjectRef holders, so values written here are visible to it
 * afterwards, and only empty holders are changed. The lookup first tries a key built from the
 * cleaned title, the parsed year and the series flag, then a key built from the cleaned title
 * alone. Any exception is logged as a warning and not rethrown.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

internal suspend fun MainViewModel.resolveMetadataFromRoom(
    isSeries: Boolean,
    sItem: MediaItem?,
    targetTitle: String,
    resolvedLogoUrl: Ref.ObjectRef<String>,
    resolvedBackdropUrl: Ref.ObjectRef<String>,
    resolvedPosterUrl: Ref.ObjectRef<String>
) {
    try {
        // For a series with a known item, the lookup uses the series title rather than the
        // episode's title; a null sItem falls back to targetTitle.
        val titleToResolve = if (isSeries && sItem != null) sItem.title else targetTitle
        val normalizedQuery = TitleParser.cleanMovieTitle(titleToResolve)
        val parsed = TitleParser.parse(titleToResolve)
        val searchKey = TmdbRepository.normalizeSearchKey(normalizedQuery, parsed.year, isSeries)
        // This key is queried only when the first key finds no cached entry.
        val fallbackKeyNoIsSeries = TmdbRepository.normalizeSearchKey(normalizedQuery)
        
        val cachedItem = db.tmdbCacheDao().getCached(searchKey)
            ?: db.tmdbCacheDao().getCached(fallbackKeyNoIsSeries)
            
        cachedItem?.let { cached ->
            // Solo sobrescribimos si el valor previo sigue vacío y la caché
            // tiene el dato necesario
            if (resolvedLogoUrl.element.isEmpty() && !cached.logoUrl.isNullOrEmpty()) resolvedLogoUrl.element = cached.logoUrl
            if (resolvedBackdropUrl.element.isEmpty() && !cached.backdropUrl.isNullOrEmpty()) resolvedBackdropUrl.element = cached.backdropUrl
            if (resolvedPosterUrl.element.isEmpty() && !cached.posterUrl.isNullOrEmpty()) resolvedPosterUrl.element = cached.posterUrl
            
            withContext(Dispatchers.Main) {
            }
        }
    } catch (e: Exception) {
        // The caller continues with whatever the holders contain at this point.
        Log.w("MainViewModel", "Error resolviendo metadatos de TMDb desde Room en startPlayback: ${e.message}")
    }
}
