/*
 * Loads TMDB metadata for a series or saga detail screen into Compose state holders, filling only
 * what is missing. It first resolves the TMDB id, then fills empty fields from the Room cache. It
 * calls TMDB only if any of six fields is still empty afterwards. That result is merged with the
 * current values, written back to Room and reported through onMetadataChanged. A trailer lookup
 * runs at the end on every path. State holders are written on the Main dispatcher, while database
 * and repository calls run in the caller's coroutine context.
 */
package com.melritix.flipegramtv.ui.series

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.db.TmdbCachedMovie
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.data.tmdb.fetchProductionDetails
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Must be called from a coroutine. isSaga is inverted into the isSeries flag for every TMDB call,
 * so a saga is fetched as a non-series production.
 */
internal suspend fun loadSeriesDetails(
    repository: TmdbRepository,
    item: MediaItem,
    context: Context,
    database: WatchProgressDatabase,
    isSaga: Boolean,
    currentTmdbId: MutableIntState,
    currentBackdropUrl: MutableState<String>,
    currentLogoUrl: MutableState<String?>,
    currentRating: MutableState<Double>,
    currentGenres: MutableState<List<String>>,
    currentDirector: MutableState<String>,
    currentCast: MutableState<List<String>>,
    onMetadataChanged: (TmdbProductionDetails) -> Unit,
    trailerKey: MutableState<String>
) {
    try {
        // ── PRIMERO: Resolver el ID de TMDB del ítem ──
        val resolvedTmdbId = repository.resolveTmdbIdForItem(item, context) ?: 0
        // A null id is mapped to 0, so an unresolved item returns here without touching any state
        // or loading a trailer.
        if (resolvedTmdbId <= 0) return
        withContext(Dispatchers.Main) { currentTmdbId.intValue = resolvedTmdbId }

        // Limpiar el título y obtener el año para las claves de caché
        val cleanTitle = TitleParser.cleanMovieTitle(item.title)
        // The item's own year wins; otherwise the year parsed from the raw title is used, and an
        // empty string makes the cache key yearless.
        var searchYear = if (item.releaseYear.isNotEmpty()) {
            item.releaseYear
        } else {
            TitleParser.parse(item.title).year?.toString() ?: ""
        }

        // The primary key includes year and series flag, while the legacy key uses the title
        // alone. Lookup goes by TMDB id first, then primary, then legacy, and the first non-null
        // row wins.
        val primaryCacheKey = TmdbRepository.normalizeSearchKey(
            raw = cleanTitle,
            year = if (searchYear.isNotEmpty()) searchYear else null,
            isSeries = item.isSeries
        )
        val legacyCacheKey = TmdbRepository.normalizeSearchKey(raw = cleanTitle)

        // Paso 0. Buscar en Room inmediatamente
        val dbCached: TmdbCachedMovie? = database.tmdbCacheDao().getByTmdbId(resolvedTmdbId)
            ?: database.tmdbCacheDao().getCached(primaryCacheKey)
            ?: database.tmdbCacheDao().getCached(legacyCacheKey)

        // Apart from the backdrop, which is overwritten whenever the cached one formats to a
        // non-empty URL, cached values only fill state that is still empty or zero.
        if (dbCached != null) {
            // Carga instantánea a la UI desde la caché
            if (dbCached.backdropUrl.isNotEmpty()) {
                val formatted = TmdbRepository.formatBackdropUrl(dbCached.backdropUrl)
                if (formatted.isNotEmpty()) {
                    withContext(Dispatchers.Main) { currentBackdropUrl.value = formatted }
                }
            }
            if (!dbCached.logoUrl.isNullOrEmpty() && currentLogoUrl.value.isNullOrEmpty()) {
                withContext(Dispatchers.Main) { currentLogoUrl.value = dbCached.logoUrl }
            }
            if (dbCached.rating > 0.0 && currentRating.value <= 0.0) {
                withContext(Dispatchers.Main) { currentRating.value = dbCached.rating }
            }
            if (dbCached.genres.isNotEmpty() && currentGenres.value.isEmpty()) {
                // Genres are stored comma-joined; for example, "Drama, Crime ,," becomes ["Drama",
                // "Crime"].
                val gList = dbCached.genres.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                withContext(Dispatchers.Main) { currentGenres.value = gList }
            }
            if (dbCached.director.isNotEmpty() && currentDirector.value.isEmpty()) {
                withContext(Dispatchers.Main) { currentDirector.value = dbCached.director }
            }
            if (dbCached.castJson.isNotEmpty() && currentCast.value.isEmpty()) {
                try {
                    // Cast is stored as a JSON array of strings. If parsing fails, cast stays
                    // empty, which later forces the TMDB request because completeness requires a
                    // cast.
                    val cList = Gson().fromJson(dbCached.castJson, Array<String>::class.java).toList()
                    withContext(Dispatchers.Main) { currentCast.value = cList }
                } catch (e: Exception) {
                    // Reparto en caché ilegible: se ignora
                }
            }
        }

        // Omitir la petición a TMDB si ya están todos los datos
        val hasCompleteData = currentBackdropUrl.value.isNotEmpty() &&
            !currentLogoUrl.value.isNullOrEmpty() &&
            currentCast.value.isNotEmpty() &&
            currentGenres.value.isNotEmpty() &&
            currentDirector.value.isNotEmpty() &&
            currentRating.value > 0.0

        // Completeness is judged on the state holders, so values set before this call count too. A
        // missing logo or a zero rating alone is enough to trigger the network request.
        if (hasCompleteData) {
            // CACHE HIT: solo notificamos si al ítem le falta el logo o el backdrop
            if (dbCached != null && (item.logoUrl.isNullOrEmpty() || item.backdropUrl.isEmpty())) {
                // Built only when a cache row exists and the item itself lacks a logo or backdrop.
                // Genres, director and cast come from state, which the cache or earlier values
                // already filled.
                val cachedDetails = TmdbProductionDetails(
                    tmdbId = dbCached.tmdbId,
                    title = dbCached.tmdbTitle.ifEmpty { item.title },
                    originalTitle = item.title,
                    overview = dbCached.overview.ifEmpty { item.overview },
                    posterUrl = dbCached.posterUrl.ifEmpty { item.posterUrl },
                    backdropUrl = dbCached.backdropUrl.ifEmpty { item.backdropUrl },
                    releaseYear = dbCached.releaseYear.ifEmpty { searchYear },
                    rating = dbCached.rating,
                    genres = currentGenres.value,
                    durationText = item.durationText,
                    durationMs = item.durationMs,
                    isSeries = !isSaga,
                    director = currentDirector.value,
                    cast = currentCast.value,
                    logoUrl = dbCached.logoUrl
                )
                withContext(Dispatchers.Main) {
                    onMetadataChanged(cachedDetails)
                }
            }
        } else {
            // CACHE MISS: No hay datos completos, pedimos datos a TMDB
            val details: TmdbProductionDetails? = repository.fetchProductionDetails(
                resolvedTmdbId,
                !isSaga
            )

            // When TMDB returns nothing, state and cache are left as they are, and the code still
            // goes on to the trailer lookup.
            if (details != null) {
                // ── Aplicar resultados de TMDB, con los valores actuales como respaldo ──
                val formattedBackdrop = TmdbRepository.formatBackdropUrl(details.backdropUrl.ifEmpty { currentBackdropUrl.value })
                val formattedLogo = details.logoUrl?.takeIf { it.isNotEmpty() } ?: currentLogoUrl.value
                val mergedRating = if (details.rating > 0.0) details.rating else currentRating.value
                val mergedGenres = details.genres.ifEmpty { currentGenres.value }
                val mergedDirector = details.director.ifEmpty { currentDirector.value }
                val mergedCast = details.cast.ifEmpty { currentCast.value }

                withContext(Dispatchers.Main) {
                    if (formattedBackdrop.isNotEmpty()) currentBackdropUrl.value = formattedBackdrop
                    if (!formattedLogo.isNullOrEmpty()) currentLogoUrl.value = formattedLogo
                    // These four fields are always assigned, even if both sources are empty.
                    // Backdrop and logo are only replaced by non-empty values.
                    currentRating.value = mergedRating
                    currentGenres.value = mergedGenres
                    currentDirector.value = mergedDirector
                    currentCast.value = mergedCast
                }

                // Guardar en la caché de Room
                try {
                    val castJsonString = Gson().toJson(mergedCast)
                    val genreStr = mergedGenres.joinToString(", ")

                    // An existing cache row is reused as the base, so its search key, title,
                    // poster and overview are kept. Only a brand-new row is stored under the
                    // primary key with TMDB or item values.
                    val existingRoomEntry = dbCached ?: TmdbCachedMovie(
                        searchKey = primaryCacheKey,
                        tmdbTitle = details.title.ifEmpty { item.title },
                        posterUrl = details.posterUrl.ifEmpty { item.posterUrl },
                        backdropUrl = formattedBackdrop.ifEmpty { details.backdropUrl.ifEmpty { item.backdropUrl } },
                        overview = details.overview.ifEmpty { item.overview },
                        rating = mergedRating,
                        releaseYear = details.releaseYear.ifEmpty { searchYear },
                        genres = genreStr,
                        director = mergedDirector,
                        castJson = castJsonString,
                        tmdbId = resolvedTmdbId,
                        logoUrl = formattedLogo
                    )

                    // Metadata fields are overlaid with merged values, falling back to the old row
                    // when empty. An empty cast serialises to "[]", which keeps the cached cast
                    // JSON instead.
                    val finalEntry = existingRoomEntry.copy(
                        rating = if (mergedRating > 0.0) mergedRating else dbCached?.rating ?: 0.0,
                        genres = genreStr.ifEmpty { dbCached?.genres ?: "" },
                        director = mergedDirector.ifEmpty { dbCached?.director ?: "" },
                        castJson = if (castJsonString.isNotEmpty() && castJsonString != "[]") castJsonString else dbCached?.castJson ?: "",
                        tmdbId = resolvedTmdbId,
                        logoUrl = formattedLogo ?: dbCached?.logoUrl
                    )
                    database.tmdbCacheDao().insert(finalEntry)

                    withContext(Dispatchers.Main) {
                        // The callback receives the raw TMDB details rather than the merged
                        // values. It runs only after the insert succeeded, because a thrown insert
                        // skips it.
                        onMetadataChanged(details)
                    }
                } catch (e: Exception) {
                    Log.w("SeriesDetailScreen", "Error actualizando cache Room: ${e.message}")
                }
            }
        }

        // ── Cargar Trailer (YouTube) independientemente del caché ──────────
        val trailer = repository.getYoutubeTrailerKey(
            resolvedTmdbId,
            !isSaga
        )
        // A null or blank key leaves the current trailer key unchanged.
        if (!trailer.isNullOrBlank()) {
            withContext(Dispatchers.Main) {
                trailerKey.value = trailer
            }
        }

    } catch (e: Exception) {
        // Any exception from resolution, cache, network or parsing outside the inner handlers ends
        // the whole load here. The remaining steps, including the trailer lookup, are skipped.
        Log.w("TEVEFLIPE_DETAILS", "SERIES_DETAILS_ERROR: ${e.message}", e)
    }
}
