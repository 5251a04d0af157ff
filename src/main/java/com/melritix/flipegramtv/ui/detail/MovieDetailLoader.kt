/*
 * Fills Compose state holders with a title's detail metadata, reading the local tmdb_cache first
 * and going online only when something is still missing. After resolving a TMDB id, it reads the
 * cache by id, then by a title-year-type key, then by title alone. It copies cached fields into
 * empty states, and fetches production details only if any of the six fields is still unset. The
 * merged details are published and written back to the cache, and a trailer key is looked up last.
 * Every state write runs on Dispatchers.Main, and any exception is logged and ends the load.
 */
package com.melritix.flipegramtv.ui.detail

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.db.TmdbCachedMovie
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.data.tmdb.fetchProductionDetails
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Maneja la carga asíncrona de metadatos (TMDB), backdrops, logos y trailers.
 */
class MovieDetailLoader(
    private val tmdbRepo: TmdbRepository,
    private val movieItem: MediaItem,
    private val context: Context,
    private val db: WatchProgressDatabase,
    private val currentBackdropUrl: MutableState<String>,
    private val currentLogoUrl: MutableState<String?>,
    private val currentRating: MutableState<Double>,
    private val currentGenres: MutableState<List<String>>,
    private val currentDirector: MutableState<String>,
    private val currentCast: MutableState<List<String>>,
    private val trailerKey: MutableState<String?>
) {
    /**
     * Must be called from a coroutine. The cache step fills only empty states, except the
     * backdrop, which a non-empty cached value always overwrites.
     */
    suspend fun load() {
        try {
            // A null id becomes 0, so a missing or non-positive id returns before any cache,
            // network or trailer work and leaves every state untouched.
            val tmdbId = tmdbRepo.resolveTmdbIdForItem(movieItem, context) ?: 0
            if (tmdbId <= 0) return

            val cleanTitle = TitleParser.cleanMovieTitle(movieItem.title)
            // The year falls back to one parsed from the raw title; if neither exists it stays
            // empty and is passed as null to the key.
            val movieYear = movieItem.releaseYear.ifEmpty {
                TitleParser.parse(movieItem.title).year?.toString().orEmpty()
            }
            val titleKey = TmdbRepository.normalizeSearchKey(
                cleanTitle,
                movieYear.ifEmpty { null },
                isSeries = movieItem.isSeries
            )
            // This key has no year or type and is used only as the last cache lookup.
            val titleOnlyKey = TmdbRepository.normalizeSearchKey(cleanTitle)

            // Offline First: tmdb_cache por tmdbId → clave (título, año, tipo) → solo título.
            val cachedItem = db.tmdbCacheDao().getByTmdbId(tmdbId) ?: db.tmdbCacheDao().getCached(titleKey) ?: db.tmdbCacheDao().getCached(titleOnlyKey)
            cachedItem?.let { cached ->
                if (!cached.backdropUrl.isNullOrEmpty()) {
                    // If formatting yields an empty string, the current backdrop is kept.
                    val formatted = TmdbRepository.formatBackdropUrl(cached.backdropUrl)
                    if (formatted.isNotEmpty()) withContext(Dispatchers.Main) { currentBackdropUrl.value = formatted }
                }
                // A cached value only fills a field that is empty, or whose rating is not
                // positive, so values set before load() survive.
                if (!cached.logoUrl.isNullOrEmpty() && currentLogoUrl.value.isNullOrEmpty()) withContext(Dispatchers.Main) { currentLogoUrl.value = cached.logoUrl }
                if (cached.rating > 0.0 && currentRating.value <= 0.0) withContext(Dispatchers.Main) { currentRating.value = cached.rating }
                if (cached.genres.isNotEmpty() && currentGenres.value.isEmpty()) {
                    // For example, "Drama, Crime," becomes ["Drama", "Crime"], because blank
                    // pieces are trimmed and dropped.
                    val genres = cached.genres.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                    withContext(Dispatchers.Main) { currentGenres.value = genres }
                }
                if (cached.director.isNotEmpty() && currentDirector.value.isEmpty()) withContext(Dispatchers.Main) { currentDirector.value = cached.director }
                if (cached.castJson.isNotEmpty() && currentCast.value.isEmpty()) {
                    // Un reparto en caché ilegible se ignora.
                    try {
                        val gson = Gson()
                        // castJson is expected to hold a JSON array of strings.
                        val cast = gson.fromJson(cached.castJson, Array<String>::class.java).toList()
                        withContext(Dispatchers.Main) { currentCast.value = cast }
                    } catch (castEx: Exception) {
                    }
                }
            }

            // All six fields must be present to skip the network, and a rating of 0.0 counts as
            // missing. One absent logo is enough to trigger the online fetch.
            val hasLocalDetails =
                currentBackdropUrl.value.isNotEmpty() &&
                    !currentLogoUrl.value.isNullOrEmpty() &&
                    currentCast.value.isNotEmpty() &&
                    currentGenres.value.isNotEmpty() &&
                    currentDirector.value.isNotEmpty() &&
                    currentRating.value > 0.0
            if (hasLocalDetails) {
                // tmdb_cache tiene detalles completos: no tocar TMDB API.
            } else {
                // Online Fallback
                tmdbRepo.fetchProductionDetails(tmdbId, isSeries = movieItem.isSeries)?.let { details ->
                    val formattedBackdrop = TmdbRepository.formatBackdropUrl(details.backdropUrl.ifEmpty { currentBackdropUrl.value })
                    val nextLogo = if (!details.logoUrl.isNullOrEmpty()) details.logoUrl else currentLogoUrl.value
                    val nextRating = if (details.rating > 0.0) details.rating else currentRating.value
                    val nextGenres = if (details.genres.isNotEmpty()) details.genres else currentGenres.value
                    val nextDirector = details.director.ifEmpty { currentDirector.value }
                    val nextCast = if (details.cast.isNotEmpty()) details.cast else currentCast.value

                    // All six states are published together in one main-thread block.
                    withContext(Dispatchers.Main) {
                        currentBackdropUrl.value = formattedBackdrop
                        currentLogoUrl.value = nextLogo
                        currentRating.value = nextRating
                        currentGenres.value = nextGenres
                        currentDirector.value = nextDirector
                        currentCast.value = nextCast
                    }

                    try {
                        val gson = Gson()
                        // An empty cast serializes to "[]", which the merge below treats as no
                        // cast.
                        val castJson = gson.toJson(nextCast)
                        val genresStr = nextGenres.joinToString(", ")

                        val existing = cachedItem
                        // Se conserva la entrada existente y solo se actualizan los detalles.
                        val baseEntry = existing ?: TmdbCachedMovie(
                            searchKey = titleKey,
                            tmdbTitle = details.title.ifEmpty { movieItem.title },
                            posterUrl = details.posterUrl.ifEmpty { movieItem.posterUrl },
                            backdropUrl = formattedBackdrop.ifEmpty { details.backdropUrl.ifEmpty { movieItem.backdropUrl } },
                            overview = details.overview.ifEmpty { movieItem.overview },
                            rating = nextRating,
                            releaseYear = details.releaseYear.ifEmpty { movieYear },
                            genres = genresStr,
                            director = nextDirector,
                            castJson = castJson,
                            tmdbId = tmdbId,
                            logoUrl = nextLogo
                        )
                        // Each detail field falls back to the existing row's value when the merged
                        // value is empty. For a new row existing is null, so blanks stay "" or
                        // 0.0.
                        val newEntry = baseEntry.copy(
                            rating = if (nextRating > 0.0) nextRating else (existing?.rating ?: 0.0),
                            genres = if (genresStr.isNotEmpty()) genresStr else (existing?.genres ?: ""),
                            director = if (nextDirector.isNotEmpty()) nextDirector else (existing?.director ?: ""),
                            castJson = if (castJson.isNotEmpty() && castJson != "[]") castJson else (existing?.castJson ?: ""),
                            tmdbId = tmdbId,
                            logoUrl = nextLogo ?: existing?.logoUrl
                        )

                        db.tmdbCacheDao().insert(newEntry)
                    } catch (dbEx: Exception) {
                        // A cache write failure is only logged, and the trailer lookup still runs.
                        Log.w("MovieDetailScreen", "Error actualizando cache Room: ${dbEx.message}")
                    }
                }
            }

            // The trailer is looked up whether or not the cache was complete, and a blank key is
            // ignored.
            tmdbRepo.getYoutubeTrailerKey(tmdbId = tmdbId, isSeries = movieItem.isSeries)?.let { key ->
                if (key.isNotBlank()) {
                    withContext(Dispatchers.Main) { trailerKey.value = key }
                }
            }
        } catch (e: Exception) {
            // Any failure above ends the load, and states keep whatever was already published.
            Log.w("TEVEFLIPE_DETAILS", "DETAILS_ERROR: ${e.message}", e)
        }
    }
}
