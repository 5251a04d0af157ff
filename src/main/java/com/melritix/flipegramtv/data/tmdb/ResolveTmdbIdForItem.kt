package com.melritix.flipegramtv.data.tmdb

import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resuelve el TMDB ID para un MediaItem.
 * Usa cache y overrides en este orden:
 * 1. ManualMetadataManager (override manual con tmdbId)
 * 2. Room cache
 * 3. API search directo
 * 4. searchMovieOrSeries
 */
internal suspend fun TmdbRepository.resolveTmdbIdForItem(item: MediaItem, context: android.content.Context?): Int? = withContext(Dispatchers.IO) {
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
