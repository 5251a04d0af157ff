package com.melritix.flipegramtv.data.tmdb

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.melritix.flipegramtv.BuildConfig
import com.melritix.flipegramtv.data.db.TmdbCacheDao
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
