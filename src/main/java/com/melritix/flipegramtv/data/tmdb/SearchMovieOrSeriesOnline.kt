/*
 * Resolves a cleaned title to one TmdbItem by trying, in order, the offline saga map, the Room
 * cache, the in-memory master cache and finally a TMDb search over the network. Saga-map and
 * master-cache hits are written back to Room under the normalized search key, and network results
 * are written only when they carry a poster. The network path queries the title with and then
 * without a year, then a secondary title, then parser-generated candidates, and for sagas a plain
 * movie search. A confidence validator can then reject any non-saga pick. findBestValid and
 * findBestMatch choose one item from each result list, preferring an exact title and year, then an
 * exact title, then the first item the validator accepts.
 */
package com.melritix.flipegramtv.data.tmdb

import android.util.Log
import com.melritix.flipegramtv.data.db.TmdbCachedMovie
import com.melritix.flipegramtv.data.parser.TitleParser
import java.net.URLEncoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request

internal suspend fun TmdbRepository.searchMovieOrSeriesOnline(
    cleanTitle: String,
    year: String?,
    isSeries: Boolean,
    isSaga: Boolean,
    secondaryTitle: String?
): TmdbItem? {
    // Every Room read and write in this call uses this key, so movie and series lookups for the
    // same title stay apart. A blank key returns null before any cache or network work.
    val normalizedKey = TmdbRepository.normalizeSearchKey(cleanTitle, year, isSeries)
    if (normalizedKey.isEmpty()) return null

    // 0. Offline Saga Metadata Fallback
    if (isSaga) {
        // A saga answers from the offline map only when the entry has a poster URL; otherwise the
        // lookup falls through to the caches and the network like any other title.
        val sagaData = SagasMetadataMap.findSaga(cleanTitle)
        if (sagaData != null && !sagaData.posterUrl.isNullOrEmpty()) {
            val saga = TmdbItem(
                id = 0,
                title = sagaData.title ?: cleanTitle,
                name = null,
                posterPath = sagaData.posterUrl,
                backdropPath = sagaData.backdropUrl,
                overview = sagaData.overview,
                releaseDate = "",
                firstAirDate = "",
                voteAverage = 8.5,
                genres = listOf("Saga", "Colección")
            )
            // A failed insert is swallowed, so the saga item is still returned even when it could
            // not be cached.
            cacheDao?.let { dao ->
                try {
                    // expiresAt is now plus 2,592,000,000 ms, which is 30 × 86,400,000 ms, or
                    // thirty days.
                    dao.insert(
                        TmdbCachedMovie(
                            searchKey = normalizedKey,
                            tmdbTitle = saga.displayTitle,
                            posterUrl = saga.posterFullUrl,
                            backdropUrl = saga.backdropFullUrl,
                            overview = saga.overview ?: "",
                            rating = 8.5,
                            releaseYear = "",
                            genres = "Saga,Colección",
                            status = "READY",
                            // 30 días
                            expiresAt = System.currentTimeMillis() + 2592000000L
                        )
                    )
                } catch (ignored: Exception) {}
            }
            return saga
        }
    }

    // 1. Room Cache
    cacheDao?.let { dao ->
        try {
            // Only a row with a poster counts as a hit; a poster-less row is ignored and the
            // master cache and network are tried next. The stored title goes into title or name
            // depending on isSeries, and the stored year fills both date fields.
            val cached = dao.getCached(normalizedKey)
            if (cached != null && cached.posterUrl.isNotEmpty()) {
                return TmdbItem(
                    id = cached.tmdbId,
                    title = if (!isSeries) cached.tmdbTitle else null,
                    name = if (isSeries) cached.tmdbTitle else null,
                    overview = cached.overview,
                    posterPath = cached.posterUrl.takeIf { it.isNotEmpty() },
                    backdropPath = cached.backdropUrl.takeIf { it.isNotEmpty() },
                    releaseDate = cached.releaseYear,
                    firstAirDate = cached.releaseYear,
                    voteAverage = cached.rating,
                    genres = if (cached.genres.isNotEmpty()) cached.genres.split(",").map { it.trim() } else emptyList(),
                    director = cached.director.takeIf { it.isNotEmpty() },
                    cast = if (cached.castJson.isNotEmpty()) {
                        // castJson holds a JSON string array; unreadable JSON yields an empty cast
                        // instead of discarding the whole cache hit.
                        try { gson.fromJson(cached.castJson, Array<String>::class.java).toList() } catch (e: Exception) { emptyList() }
                    } else emptyList(),
                    logoPath = cached.logoUrl
                )
            }
        } catch (e: Exception) {
            // A Room read error is only logged, and the lookup carries on to the master cache.
            Log.w("TmdbRepository", "Error leyendo caché de Room: ${e.message}")
        }
    }

    // 2. Master Cache
    if (!isMasterCacheLoaded && !isMasterCacheLoading) {
        // The two flags keep a second load from starting while one is already running; this call
        // then reads whatever masterCache holds at that moment and may simply miss.
        loadMasterMetadataCache()
    }
    
    val cachedMetaSeries = if (isSeries) masterCache?.get(normalizedKey) else null
    // Series look up only the year-aware key. Movies try the year-aware key first and then the key
    // from normalizeSearchKey(cleanTitle) with no year or type.
    val cachedMeta = cachedMetaSeries ?: if (!isSeries) masterCache?.get(normalizedKey) ?: masterCache?.get(TmdbRepository.normalizeSearchKey(cleanTitle)) else null
    
    if (cachedMeta != null && !cachedMeta.posterUrl.isNullOrEmpty()) {
        // Absolute URLs are kept, while relative paths get the w185 size, so "/abc.jpg" becomes
        // "<imageBase>/w185/abc.jpg".
        val finalPoster = cachedMeta.posterUrl.let { if (it.startsWith("http")) it else "${TmdbRepository.imageBase}/w185$it" }
        val formattedBackdrop = TmdbRepository.formatBackdropUrl(cachedMeta.backdropUrl)
        // Splitting on "," and trimming reads back both the ", " joined form written to Room and
        // plain comma lists; null or blank entries give an empty list.
        val parsedGenres = cachedMeta.genres?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
        val item = TmdbItem(
            id = 0,
            title = if (!isSeries) cachedMeta.title ?: cleanTitle else null,
            name = if (isSeries) cachedMeta.title ?: cleanTitle else null,
            posterPath = finalPoster,
            backdropPath = formattedBackdrop,
            overview = cachedMeta.overview,
            voteAverage = cachedMeta.rating ?: 0.0,
            releaseDate = cachedMeta.releaseYear ?: year,
            firstAirDate = cachedMeta.releaseYear ?: year,
            genres = parsedGenres,
            director = cachedMeta.director,
            cast = cachedMeta.cast ?: emptyList(),
            logoPath = cachedMeta.logoUrl
        )

        // 🔥 Guardar en caché Room
        cacheDao?.let { dao ->
            try {
                dao.insert(
                    TmdbCachedMovie(
                        searchKey = normalizedKey,
                        tmdbTitle = item.displayTitle,
                        posterUrl = item.posterFullUrl,
                        backdropUrl = item.backdropFullUrl,
                        overview = item.overview ?: "",
                        rating = item.voteAverage ?: 0.0,
                        releaseYear = item.releaseYear,
                        genres = item.genres.joinToString(", "),
                        director = item.director ?: "",
                        castJson = gson.toJson(item.cast),
                        logoUrl = cachedMeta.logoUrl
                    )
                )
            } catch (ignored: Exception) {}
        }

        return item
    }

    // 3. Remote Fetch with Concurrency Control
    return networkSemaphore.withPermit {
        // withPermit suspends until the semaphore has a free permit, so concurrent remote searches
        // are capped. Any exception from the search is logged and turned into a null result.
        try {
            searchNetwork(normalizedKey, cleanTitle, year, isSeries, isSaga, secondaryTitle)
        } catch (e: Exception) {
            Log.e("TmdbRepository", "Excepción en searchMovieOrSeries: ${e.message}")
            null
        }
    }
}

private suspend fun TmdbRepository.searchNetwork(
    normalizedKey: String,
    cleanTitle: String,
    year: String?,
    isSeries: Boolean,
    isSaga: Boolean,
    secondaryTitle: String?
): TmdbItem? {
    // cleanedTitle is only used to compare against results. searchRemote receives the raw
    // cleanTitle and cleans it again itself.
    val cleanedTitle = TmdbRepository.cleanQuery(cleanTitle)
    // Sagas search the collection endpoint, and searchRemote never adds a year filter for that
    // type.
    val type = if (isSaga) "collection" else if (isSeries) "tv" else "movie"

    // ✅ Motor principal
    var bestItem: TmdbItem? = null
    // A year-filtered search runs first, and the unfiltered search runs only when it produced no
    // poster-bearing match.
    if (!year.isNullOrBlank()) {
        val resultsWithYear = searchRemote(cleanTitle, year, type)
        bestItem = findBestValid(resultsWithYear, isSaga, isSeries, cleanedTitle, year)
    }
    if (bestItem == null) {
        val resultsWithoutYear = searchRemote(cleanTitle, null, type)
        bestItem = findBestValid(resultsWithoutYear, isSaga, isSeries, cleanedTitle, null)
    }

    // 📝 Intento 2 con título secundario
    if (bestItem == null && secondaryTitle != null && !secondaryTitle.isBlank()) {
        val cleanSecondary = TmdbRepository.cleanQuery(secondaryTitle)
        // Secondary titles of two characters or fewer after cleaning are skipped; "Up" would not
        // be searched.
        if (cleanSecondary.length > 2) {
            if (!year.isNullOrBlank()) {
                val results = searchRemote(cleanSecondary, year, type)
                bestItem = findBestValid(results, isSaga, isSeries, cleanSecondary, year)
            }
            if (bestItem == null) {
                val results = searchRemote(cleanSecondary, null, type)
                bestItem = findBestValid(results, isSaga, isSeries, cleanSecondary, null)
            }
        }
    }

    // 🎬 Intento 3 — Candidatos generados por TitleParser
    if (bestItem == null) {
        // Candidates that clean to the primary or secondary title are skipped so those searches
        // are not repeated. Each remaining candidate is tried with the year and then without, and
        // the loop stops at the first hit.
        val candidates = TitleParser.generateSearchCandidates(cleanTitle, secondaryTitle)
        for (candidate in candidates) {
            val cleanCandidate = TmdbRepository.cleanQuery(candidate)
            if (cleanCandidate.isEmpty()) continue
            if (cleanCandidate.equals(cleanedTitle, ignoreCase = true)) continue
            if (!secondaryTitle.isNullOrBlank() && cleanCandidate.equals(TmdbRepository.cleanQuery(secondaryTitle), ignoreCase = true)) continue

            if (!year.isNullOrBlank()) {
                val results = searchRemote(candidate, year, type)
                bestItem = findBestValid(results, isSaga, isSeries, cleanCandidate, year)
                if (bestItem != null) break
            }
            val results = searchRemote(candidate, null, type)
            bestItem = findBestValid(results, isSaga, isSeries, cleanCandidate, null)
            if (bestItem != null) break
        }
    }

    // 🌟 Último recurso para sagas
    if (bestItem == null && isSaga) {
        val movieResults = searchRemote(cleanTitle, null, "movie")
        // This bypasses findBestValid, so the chosen saga may have only a backdrop. Such an item
        // is returned, but the poster check below keeps it out of Room.
        bestItem = movieResults?.firstOrNull { it.posterFullUrl.isNotEmpty() || it.backdropFullUrl.isNotEmpty() }
    }

    // 🛡️ VALIDADOR DE CONFIANZA
    if (bestItem != null && !isSaga) {
        // Every non-saga pick is checked against the primary cleanTitle and parsed year, including
        // picks found through the secondary title or a candidate. A rejection discards even an
        // exact title match.
        val validation = TmdbConfidenceValidator.evaluateMatch(
            originalTitle = cleanTitle,
            parsedYear = year,
            selectedTmdbTitle = bestItem.displayTitle,
            selectedTmdbOriginalTitle = bestItem.originalTitle ?: bestItem.originalName,
            selectedTmdbYear = bestItem.releaseYear
        )
        if (!validation.isAccepted) {
            Log.w("TmdbRepository", "TMDb match descartado por validador de confianza para '$cleanTitle': ${validation.reason}")
            bestItem = null
        }
    }

    // ✅ Guardar en caché si hay resultado válido con poster
    val result = bestItem
    // Only results with a poster are cached; director and cast are stored empty on this path.
    if (cacheDao != null && result != null && result.posterFullUrl.isNotEmpty()) {
        try {
            cacheDao!!.insert(
                TmdbCachedMovie(
                    searchKey = normalizedKey,
                    tmdbTitle = result.displayTitle,
                    overview = result.overview ?: "",
                    posterUrl = result.posterFullUrl,
                    backdropUrl = result.backdropFullUrl,
                    releaseYear = result.releaseYear,
                    rating = result.voteAverage ?: 0.0,
                    genres = result.genres.joinToString(", "),
                    director = "",
                    castJson = "",
                    tmdbId = result.id,
                    logoUrl = result.logoFullUrl.takeIf { it.isNotEmpty() }
                )
            )
        } catch (e: Exception) {
            Log.w("TmdbRepository", "Error guardando en caché Room: ${e.message}")
        }
    }

    return result
}

private suspend fun TmdbRepository.searchRemote(query: String, releaseYear: String?, type: String): List<TmdbItem>? {
    val normalized = TmdbRepository.cleanQuery(query)
    if (normalized.isEmpty()) return null
    val encodedQuery = URLEncoder.encode(normalized, "UTF-8")

    // TV searches filter with first_air_date_year, movies with year, and collections never get a
    // year parameter.
    val yearParam = if (!releaseYear.isNullOrBlank() && type != "collection") {
        when (type) {
            "tv" -> "&first_air_date_year=${releaseYear.trim()}"
            else -> "&year=${releaseYear.trim()}"
        }
    } else ""

    val url = "${TmdbRepository.apiBase}/search/$type?api_key=$apiKey&query=$encodedQuery&language=es-ES&include_adult=false$yearParam"
    val request = Request.Builder().url(url).build()

    // Two attempts are made. A 429 waits one second before moving on, an exception waits 800 ms,
    // and a non-success status or missing body moves on at once. After the second failure the
    // function returns null.
    repeat(2) { attempt ->
        try {
            client.newCall(request).execute().use { response ->
                if (response.code == 429) {
                    // Rate limit — esperar antes de reintentar
                    delay(1000L)
                    return@repeat
                }
                if (!response.isSuccessful) return@repeat
                val body = response.body?.string() ?: return@repeat
                // This return exits searchRemote itself, not only the repeat lambda, so a
                // successful parse ends the retries.
                return gson.fromJson(body, TmdbSearchResponse::class.java).results
            }
        } catch (e: Exception) {
            delay(800L)
        }
    }
    return null
}

/**
 * The query is matched case-insensitively against the trimmed display title, original title or
 * original name; a null field never matches.
 */
private fun titleMatches(item: TmdbItem, query: String): Boolean {
    val display = item.displayTitle.trim()
    if (display.equals(query, ignoreCase = true)) return true
    val orig = item.originalTitle?.trim()
    if (orig.equals(query, ignoreCase = true)) return true
    val origName = item.originalName?.trim()
    return origName.equals(query, ignoreCase = true)
}

/**
 * Returns null for a null or empty list. A best match without a poster is dropped, so the caller
 * moves to its next fallback.
 */
private fun findBestValid(list: List<TmdbItem>?, isSaga: Boolean, isSeries: Boolean, query: String, year: String?): TmdbItem? {
    if (list.isNullOrEmpty()) return null
    val best = findBestMatch(isSaga, isSeries, list, query, year)
    return best?.takeIf { it.posterFullUrl.isNotEmpty() }
}

private fun findBestMatch(isSaga: Boolean, isSeries: Boolean, list: List<TmdbItem>, query: String, year: String?): TmdbItem? {
    if (isSaga) {
        // For sagas the first item with a poster or backdrop wins, or failing that the first item
        // at all.
        return list.firstOrNull { it.posterFullUrl.isNotEmpty() || it.backdropFullUrl.isNotEmpty() } ?: list.firstOrNull()
    }
    // Only items with the expected kind of title are kept, so movie results are dropped for a
    // series search and the reverse.
    val filtered = list.filter { if (isSeries) it.seriesName != null else it.movieTitle != null }
    if (filtered.isEmpty()) return null
    
    val qClean = query.lowercase().trim()

    // Intento 1: coincidencia exacta de título + año
    if (!year.isNullOrBlank()) {
        // The year has to equal releaseYear as a string after trimming, so "2010 " matches "2010"
        // while a range or a different format does not.
        val exactYear = filtered.firstOrNull { titleMatches(it, qClean) && it.releaseYear == year.trim() }
        if (exactYear != null && exactYear.posterFullUrl.isNotEmpty()) return exactYear
    }

    // Intento 2: coincidencia exacta de título
    val exactTitle = filtered.firstOrNull { titleMatches(it, qClean) && it.posterFullUrl.isNotEmpty() }
    if (exactTitle != null) return exactTitle

    // Intento 3: validador de confianza sobre los resultados de la API
    for (item in filtered) {
        if (item.posterFullUrl.isEmpty()) continue
        val validation = TmdbConfidenceValidator.evaluateMatch(
            originalTitle = qClean,
            parsedYear = year,
            selectedTmdbTitle = item.displayTitle,
            selectedTmdbOriginalTitle = item.originalTitle ?: item.originalName,
            selectedTmdbYear = item.releaseYear
        )
        if (validation.isAccepted) return item
    }

    return null
}
