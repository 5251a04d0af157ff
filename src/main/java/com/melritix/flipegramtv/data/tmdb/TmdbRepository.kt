package com.melritix.flipegramtv.data.tmdb

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.melritix.flipegramtv.BuildConfig
import com.melritix.flipegramtv.data.db.TmdbCacheDao
import com.melritix.flipegramtv.data.db.TmdbEpisodeEntity
import com.melritix.flipegramtv.data.db.TmdbEpisodeDao
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.metadata.ManualMetadataOverride
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Acceso a TMDB (búsqueda, fichas, imágenes, tráilers, temporadas) con caché en Room.
 * The DAOs are optional: without them nothing is cached. Requests carry `api_key=[apiKey]` and
 * go to [apiBase]; image URLs are built on [imageBase].
 */
class TmdbRepository(
    val apiKey: String = BuildConfig.TMDB_BEARER_TOKEN,
    val cacheDao: TmdbCacheDao? = null,
    val episodeDao: TmdbEpisodeDao? = null
) {
    constructor(tmdbDao: TmdbCacheDao?) : this(cacheDao = tmdbDao)

    constructor(tmdbCacheDao: TmdbCacheDao?, tmdbEpisodeDao: TmdbEpisodeDao? = null) :
        this(cacheDao = tmdbCacheDao, episodeDao = tmdbEpisodeDao)

    val client: OkHttpClient get() = httpClient
    val gson = Gson()
    /** Shared by every repository, so all screens together keep to the same TMDB request limit. */
    val networkSemaphore: Semaphore get() = requestPermits

    // The master metadata map (normalized search key -> metadata) is loaded once per process.
    val masterCache: Map<String, MasterMetadata>? get() = loadedMasterCache
    val isMasterCacheLoaded: Boolean get() = masterCacheLoaded
    val isMasterCacheLoading: Boolean get() = masterCacheLoading

    /** Reads master_metadata.json from the remote config store; a failure leaves the map empty. */
    suspend fun loadMasterMetadataCache() = withContext(Dispatchers.IO) {
        if (masterCacheLoaded || masterCacheLoading) return@withContext
        masterCacheLoading = true
        try {
            val request = Request.Builder().url("${FirebaseTelemetryManager.baseUrl}/master_metadata.json").build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (response.isSuccessful && !body.isNullOrBlank()) {
                    loadedMasterCache = gson.fromJson<Map<String, MasterMetadata>?>(body, MasterMetadataMapType().type)
                }
            }
        } catch (e: Exception) {
            Log.w("TmdbRepository", "Caché maestra de metadatos no disponible: ${e.message}")
        } finally {
            masterCacheLoaded = true
            masterCacheLoading = false
        }
    }

    /**
     * Picks a logo from an images "logos" array: Spanish first, then English, then any other
     * language, in TMDB's order within each; SVG files are skipped. Returns its full URL or null.
     */
    fun extractBestLogo(logos: JSONArray?): String? {
        if (logos == null) return null
        var best: String? = null
        var bestRank = Int.MAX_VALUE
        for (i in 0 until logos.length()) {
            val logo = logos.optJSONObject(i) ?: continue
            val path = logo.optString("file_path")
            if (path.isBlank() || path == "null" || path.endsWith(".svg", ignoreCase = true)) continue
            val rank = when (logo.optString("iso_639_1")) {
                "es" -> 0
                "en" -> 1
                else -> 2
            }
            if (rank < bestRank) {
                best = path
                bestRank = rank
            }
        }
        return best?.let { formatPosterUrl(it) }
    }

    suspend fun searchMovieOrSeries(
        title: String,
        isSeries: Boolean,
        year: String? = null,
        secondaryTitle: String? = null,
        isSaga: Boolean = false
    ): TmdbItem? = searchMovieOrSeriesOnline(title, year, isSeries, isSaga, secondaryTitle)

    suspend fun searchMovieMultiple(query: String): List<TmdbProductionDetails> = searchMultiple(query, isSeries = false)

    suspend fun searchSeriesMultiple(query: String): List<TmdbProductionDetails> = searchMultiple(query, isSeries = true)

    /** Every result of one search page, as productions the user can pick from. */
    private suspend fun searchMultiple(query: String, isSeries: Boolean): List<TmdbProductionDetails> = withContext(Dispatchers.IO) {
        val cleaned = cleanQuery(query)
        if (cleaned.isEmpty()) return@withContext emptyList()
        val type = if (isSeries) "tv" else "movie"
        val url = "$apiBase/search/$type?api_key=$apiKey&query=${URLEncoder.encode(cleaned, "UTF-8")}&language=es-ES&include_adult=false"
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body?.string()
            if (!response.isSuccessful || body == null) return@withContext emptyList()
            gson.fromJson(body, TmdbSearchResponse::class.java).results.orEmpty()
                .filter { it.id > 0 && it.displayTitle.isNotBlank() }
                .map {
                    TmdbProductionDetails(
                        tmdbId = it.id,
                        title = it.displayTitle,
                        originalTitle = (it.originalTitle ?: it.originalName).orEmpty(),
                        overview = it.overview.orEmpty(),
                        posterUrl = it.posterFullUrl,
                        backdropUrl = it.backdropFullUrl,
                        releaseYear = it.releaseYear,
                        rating = it.voteAverage ?: 0.0,
                        genres = it.genres,
                        isSeries = isSeries
                    )
                }
        }
    }

    /** Enriches a film (or a saga) from TMDB; manual corrections still win. Null when unmatched. */
    suspend fun enrichMediaItem(item: MediaItem): MediaItem? =
        enrich(item, item.isSeries, item.durationText == "Saga" || item.channelName.contains("Sagas", ignoreCase = true))

    /** Enriches a series; a saga is looked up as a film collection. Null when unmatched. */
    suspend fun enrichSeries(item: MediaItem, isSaga: Boolean): MediaItem? = enrich(item, !isSaga, isSaga)

    private suspend fun enrich(item: MediaItem, isSeries: Boolean, isSaga: Boolean): MediaItem? = withContext(Dispatchers.IO) {
        val parsed = TitleParser.parse(item.title)
        val cleanTitle = if (parsed.cleanTitle.length > 2) parsed.cleanTitle else TitleParser.cleanMovieTitle(item.title)
        val year = parsed.year ?: item.releaseYear.ifEmpty { null }
        val found = searchMovieOrSeries(cleanTitle, isSeries, year, parsed.secondaryTitle, isSaga) ?: return@withContext null
        // Collections have no credits; films and series add them from their full record. A row
        // cached without an id (a manual poster, the master cache) gets it resolved.
        val tmdbId = found.id.takeIf { it > 0 } ?: if (isSaga) 0 else resolveTmdbIdForItem(item, null) ?: 0
        val details = if (isSaga) null else fetchProductionDetails(tmdbId, isSeries)
        val enriched = item.copy(
            overview = details?.overview?.ifEmpty { null } ?: found.overview?.ifEmpty { null } ?: item.overview,
            posterUrl = found.posterFullUrl.ifEmpty { item.posterUrl },
            backdropUrl = found.backdropFullUrl.ifEmpty { item.backdropUrl },
            releaseYear = found.releaseYear.ifEmpty { item.releaseYear },
            rating = found.voteAverage?.takeIf { it > 0.0 } ?: item.rating,
            genres = details?.genres?.ifEmpty { null } ?: found.genres.ifEmpty { item.genres },
            director = details?.director?.ifEmpty { null } ?: found.director ?: item.director,
            cast = details?.cast?.ifEmpty { null } ?: found.cast.ifEmpty { item.cast },
            logoUrl = details?.logoUrl ?: found.logoFullUrl.ifEmpty { null } ?: item.logoUrl
        )
        val corrected = ManualMetadataManager.applyOverride(enriched)
        ManualPosterManager.getManualPosterForItem(item)?.let { corrected.copy(posterUrl = it) } ?: corrected
    }

    /** YouTube address of the item's trailer, or null. */
    suspend fun getTrailerUrl(item: MediaItem): String? = withContext(Dispatchers.IO) {
        val tmdbId = resolveTmdbIdForItem(item, null) ?: return@withContext null
        getYoutubeTrailerKey(tmdbId, item.isSeries)?.let { "https://www.youtube.com/watch?v=$it" }
    }

    /** Library titles that TMDB recommends for the item, then those sharing its director or a genre. */
    suspend fun findSimilarTitles(item: MediaItem, allItems: List<MediaItem>): List<MediaItem> = withContext(Dispatchers.IO) {
        val recommended = resolveTmdbIdForItem(item, null)?.let { fetchRecommendationsOrSimilar(it, item.isSeries) }.orEmpty()
        findMatchingLocalItems(recommended, allItems, item.id, item.genres, item.director, null)
    }

    /**
     * Local items matching the recommended titles (by normalized title or original title), in
     * their order, followed by items with the same director and then items sharing a genre.
     * [excludeId] is left out; at most 20 are returned.
     */
    fun findMatchingLocalItems(
        recommended: List<TmdbRecommendedTitle>,
        localItems: List<MediaItem>,
        excludeId: String,
        genres: List<String>,
        director: String?,
        context: Context?
    ): List<MediaItem> {
        val candidates = localItems.filter { it.id != excludeId }.map { ManualMetadataManager.applyOverride(it, context) }
        val byKey = candidates.groupBy { normalizeSearchKey(TitleParser.cleanMovieTitle(it.title)) }
        val matched = LinkedHashSet<MediaItem>()
        for (rec in recommended) {
            for (name in listOf(rec.title, rec.originalTitle)) byKey[normalizeSearchKey(name)]?.let { matched.addAll(it) }
        }
        if (!director.isNullOrBlank()) candidates.filterTo(matched) { it.director == director }
        candidates.filterTo(matched) { candidate -> candidate.genres.any { it in genres } }
        return matched.take(20)
    }

    /**
     * Saves the production the user picked as the item's manual correction (metadata and poster)
     * and returns the corrected item; null when it could not be stored.
     */
    suspend fun applyCorrection(item: MediaItem, correction: TmdbProductionDetails): MediaItem? = withContext(Dispatchers.IO) {
        // A search result lacks credits and logo: the full record fills them when it loads.
        val details = fetchProductionDetails(correction.tmdbId, correction.isSeries) ?: correction
        val override = ManualMetadataOverride(
            itemId = item.id,
            tmdbId = details.tmdbId,
            title = details.title,
            originalTitle = details.originalTitle,
            overview = details.overview,
            posterUrl = details.posterUrl,
            backdropUrl = details.backdropUrl,
            releaseYear = details.releaseYear,
            rating = details.rating,
            genres = details.genres,
            durationText = details.durationText,
            durationMs = details.durationMs,
            isSeries = details.isSeries,
            director = details.director,
            cast = details.cast,
            logoUrl = details.logoUrl,
            updatedAt = System.currentTimeMillis()
        )
        if (!ManualMetadataManager.saveOverride(override)) return@withContext null
        if (details.posterUrl.isNotEmpty()) {
            ManualPosterManager.setManualPoster(ManualPosterManager.buildKeyForItem(item), details.posterUrl)
        }
        ManualMetadataManager.applyOverride(item).copy(isUserCorrected = true)
    }

    suspend fun getLogoUrl(tmdbId: Int, isSeries: Boolean): String? =
        withContext(Dispatchers.IO) { fetchLogoUrl(tmdbId, isSeries, this@TmdbRepository) }

    suspend fun getAlternativePosters(cleanTitle: String, isSeries: Boolean, isSaga: Boolean, knownTmdbId: Int = 0): List<String> =
        withContext(Dispatchers.IO) { fetchAlternativePosters(knownTmdbId, isSaga, isSeries, cleanTitle, this@TmdbRepository) }

    /**
     * Resuelve el TMDB ID para un MediaItem.
     * Usa cache y overrides en este orden:
     * 1. ManualMetadataManager (override manual con tmdbId)
     * 2. Room cache
     * 3. API search directo
     * 4. searchMovieOrSeries
     */
    internal suspend fun resolveTmdbIdForItem(item: MediaItem, context: android.content.Context?): Int? = withContext(Dispatchers.IO) {
        // 1) ManualMetadataManager tiene tmdbId?
        if (context != null) {
            val m = ManualMetadataManager.getOverride(item.id, context)
            // An override whose tmdbId is 0 or less is ignored, and the lookup continues.
            if (m != null && m.tmdbId > 0) {
                android.util.Log.d("TmdbRepository", "resolveTmdbIdForItem: encontrado en ManualMetadataManager id=${m.tmdbId} para '${item.title}'")
                return@withContext m.tmdbId
            }
        }
        // 2) Room cache
        val cleaned = TitleParser.cleanMovieTitle(item.title)
        val isSagaContent = (item.durationText == "Saga") || item.channelName.contains("Sagas", ignoreCase = true)
        // The item's own year wins. If it is empty, the year parsed from the title is used, and ""
        // means no year filter.
        val finalRelease = item.releaseYear.takeIf { it.isNotEmpty() } ?: TitleParser.parse(item.title).year?.toString() ?: ""
        // A cache failure is swallowed so that resolution falls through to the API search.
        try {
            // The key depends on the year and isSeries, so the same title with another year or type is
            // a separate cache entry.
            val cacheKey = TmdbRepository.normalizeSearchKey(cleaned, finalRelease.takeIf { it.isNotEmpty() }, item.isSeries)
            val cached = cacheDao?.getCached(cacheKey)
            if (cached != null && cached.tmdbId > 0) {
                android.util.Log.d("TmdbRepository", "resolveTmdbIdForItem: encontrado en Room cache id=${cached.tmdbId} para '$cacheKey'")
                return@withContext cached.tmdbId
            }
        } catch (_: Exception) {}
        // 3) API search directo con año
        val cleanQuery = TmdbRepository.cleanQuery(cleaned)
        if (cleanQuery.isNotEmpty()) {
            try {
                // Saga content is always searched as a movie, even when isSeries is true, and it never
                // gets a year filter.
                val endpoint = if (item.isSeries && !isSagaContent) "tv" else "movie"
                val encoded = java.net.URLEncoder.encode(cleanQuery, "UTF-8")
                val yearParam = when {
                    finalRelease.isNotEmpty() && !isSagaContent -> if (item.isSeries) "&first_air_date_year=$finalRelease" else "&year=$finalRelease"
                    else -> ""
                }
                val url = "${TmdbRepository.apiBase}/search/$endpoint?api_key=$apiKey&query=$encoded&language=es-ES&include_adult=false$yearParam"
                val req = okhttp3.Request.Builder().url(url).build()
                val resp = client.newCall(req).execute()
                resp.use {
                    if (it.isSuccessful) {
                        val body = it.body?.string()
                        if (!body.isNullOrEmpty()) {
                            val json = org.json.JSONObject(body)
                            val results = json.optJSONArray("results")
                            if (results != null && results.length() > 0) {
                                // The first result in TMDB's order is taken without comparing titles
                                // or years.
                                val tmdbId = results.getJSONObject(0).optInt("id", 0)
                                if (tmdbId > 0) {
                                    android.util.Log.d("TmdbRepository", "resolveTmdbIdForItem: resuelto vía API search id=$tmdbId para '$cleanQuery'")
                                    // Actualizar en Room la entrada cacheada sin tmdbId
                                    if (cacheDao != null) {
                                        try {
                                            val normalizedKey = TmdbRepository.normalizeSearchKey(cleaned, finalRelease.takeIf { it.isNotEmpty() }, item.isSeries)
                                            val cached = cacheDao.getCached(normalizedKey)
                                            // This only fills in an existing cache row whose tmdbId is
                                            // 0. When no row exists for the key, nothing is inserted.
                                            if (cached != null && cached.tmdbId == 0) {
                                                cacheDao.insert(cached.copy(tmdbId = tmdbId))
                                            }
                                        } catch (_: Exception) {}
                                    }
                                    return@withContext tmdbId
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("TmdbRepository", "Error resolviendo tmdbId vía API search: ${e.message}")
            }
        }
        // 4) Último fallback: searchMovieOrSeries
        val m = searchMovieOrSeries(cleaned, item.isSeries, finalRelease.takeIf { it.isNotEmpty() }, isSaga = isSagaContent)
        // Null when nothing resolves to a positive id.
        m?.id?.takeIf { it > 0 }
    }

    suspend fun getSeasonEpisodes(seriesId: Int, seasonNumber: Int): List<TmdbEpisodeEntity> {
        // Season 0 is allowed. A non-positive id or negative season returns empty without touching
        // Room or the network.
        if (seriesId <= 0 || seasonNumber < 0) return emptyList()
        val dao = episodeDao
        if (dao != null) {
            try {
                val cached = dao.getSeasonEpisodes(seriesId, seasonNumber)
                // An empty cached list counts as a miss, so a season with no stored episodes is
                // fetched from the network again.
                if (cached.isNotEmpty()) return cached
            } catch (e: Exception) {
                Log.w("TmdbRepository", "Error leyendo tmdb_episodes de Room: ${e.message}")
            }
        }
        return try {
            // acquire() sits outside the inner try, so release() runs only once a permit was
            // actually taken. The permit limits concurrent TMDb season requests.
            networkSemaphore.acquire()
            try {
                val url = "${TmdbRepository.apiBase}/tv/$seriesId/season/$seasonNumber?api_key=$apiKey&language=es-ES&include_image_language=es,en,null"
                val request = Request.Builder().url(url).build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return emptyList()
                    val body = response.body?.string() ?: return emptyList()
                    val data = gson.fromJson(body, TmdbSeasonResponse::class.java)
                    val entities = data.episodes.orEmpty().mapNotNull { episode ->
                    val name = episode.name.orEmpty().trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    val still = episode.stillPath?.takeIf { it.isNotEmpty() }?.let { path ->
                        if (path.startsWith("http")) path else "${TmdbRepository.imageBase}/w780$path"
                    }
                    TmdbEpisodeEntity(
                        seriesId = seriesId,
                        seasonNumber = seasonNumber,
                        episodeNumber = episode.episodeNumber,
                        title = name,
                        overview = episode.overview.orEmpty().trim().takeIf { it.isNotEmpty() },
                        stillPath = still,
                        durationMinutes = episode.runtime,
                    )
                    }
                    if (entities.isNotEmpty() && dao != null) {
                        try {
                            // A failed insert is only logged, and the fetched episodes are still
                            // returned.
                            dao.insertAll(entities)
                        } catch (e: Exception) {
                            Log.w("TmdbRepository", "Error persistiendo episodios de temporada $seasonNumber en Room: ${e.message}")
                        }
                    }
                    entities
                }
        } finally {
            networkSemaphore.release()
        }
    } catch (e: Exception) {
        Log.w("TmdbRepository", "Error consultando temporada $seasonNumber de serie $seriesId en TMDb: ${e.message}")
        emptyList()
    }
    }

    /**
     * Returns null for a non-positive id, HTTP failure, missing body or results, no match, or any
     * exception.
     */
    suspend fun getYoutubeTrailerKey(tmdbId: Int, isSeries: Boolean): String? {
        if (tmdbId <= 0) return null
        val type = if (isSeries) "tv" else "movie"
        val url = "${TmdbRepository.apiBase}/$type/$tmdbId/videos?api_key=$apiKey&include_video_language=es,en,null"
        return try {
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: return null
                val results = JSONObject(body).optJSONArray("results") ?: return null
                var teaser: String? = null
                var trailerEn: String? = null
                var trailerEs: String? = null
                for (i in 0 until results.length()) {
                    val item = results.optJSONObject(i) ?: continue
                    val site = item.optString("site", "")
                    val videoType = item.optString("type", "")
                    val key = item.optString("key", "")
                    val lang = item.optString("iso_639_1", "")
                    // Skipping non-YouTube and keyless entries means any returned key is a YouTube
                    // video key.
                    if (!site.equals("YouTube", ignoreCase = true) || key.isBlank()) continue
                    when {
                        videoType.equals("Trailer", ignoreCase = true) -> {
                            // Only the first trailer key per language is kept. A trailer in any
                            // other language falls into the teaser slot and competes with teasers
                            // by list order.
                            if (lang.equals("es", ignoreCase = true) && trailerEs == null) trailerEs = key
                            else if (lang.equals("en", ignoreCase = true) && trailerEn == null) trailerEn = key
                            else if (teaser == null) teaser = key
                        }
                        videoType.equals("Teaser", ignoreCase = true) -> if (teaser == null) teaser = key
                    }
                }
                // Prefer a Spanish trailer, then an English one, then any other trailer or teaser.
                trailerEs ?: trailerEn ?: teaser
            }
        } catch (e: Exception) {
            Log.w("TmdbRepository", "Error obteniendo trailer de TMDb para $type $tmdbId: ${e.message}")
            null
        }
    }

    companion object {
        /** TMDB API root (BuildConfig.TMDB_API_BASE unless pointed elsewhere at start). */
        var apiBase: String = BuildConfig.TMDB_API_BASE
        /** TMDB image root; a size and the file path follow it. */
        var imageBase: String = BuildConfig.TMDB_IMAGE_BASE

        private val httpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        private val requestPermits = Semaphore(4)

        @Volatile private var loadedMasterCache: Map<String, MasterMetadata>? = null
        @Volatile private var masterCacheLoaded = false
        @Volatile private var masterCacheLoading = false

        /**
         * Cache key of a title: lowercase, without accents or punctuation, then "|year" when a
         * year is given and "|tv" for series. "" for a title with no letters or digits.
         */
        fun normalizeSearchKey(raw: String, year: String? = null, isSeries: Boolean = false): String {
            val base = Normalizer.normalize(raw.lowercase().trim(), Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "")
                .replace(Regex("[^a-z0-9]+"), " ")
                .trim()
            if (base.isEmpty()) return ""
            val yearPart = year?.trim()?.takeIf { it.isNotEmpty() }?.let { "|$it" } ?: ""
            return base + yearPart + if (isSeries) "|tv" else ""
        }

        /** Search text: symbols and emoji become spaces, runs of spaces collapse. */
        fun cleanQuery(title: String): String =
            title.replace(Regex("[\\p{So}\\p{Sk}\\p{Sm}\\p{Sc}\\p{Cs}_|]"), " ").replace(Regex("\\s+"), " ").trim()

        /**
         * Stored form of a TMDB image URL: its file path ("/abc.jpg"), whichever image root and
         * size it had. Other text is returned unchanged.
         */
        fun stripTmdbPrefix(url: String): String {
            for (root in listOf(imageBase, "https://image.tmdb.org/t/p")) {
                if (url.startsWith("$root/")) {
                    val rest = url.substring(root.length + 1)
                    val slash = rest.indexOf('/')
                    if (slash > 0) return rest.substring(slash)
                }
            }
            return url
        }

        fun formatPosterUrl(path: String?): String = formatImageUrl(path, "w500")

        fun formatBackdropUrl(path: String?): String = formatImageUrl(path, "w780")

        /** A file path or TMDB URL becomes a URL on [imageBase]; other URLs stay; blank gives "". */
        private fun formatImageUrl(path: String?, size: String): String {
            if (path.isNullOrBlank() || path == "null") return ""
            val file = stripTmdbPrefix(path.trim())
            return if (file.startsWith("/")) "$imageBase/$size$file" else file
        }
    }
}
