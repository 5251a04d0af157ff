/*
 * Collects related titles for a TMDb movie or series by querying the recommendations endpoint and
 * then the similar endpoint, page 1 of each, into one list. A seenIds set shared by both calls
 * drops repeats, so a title found in both lists appears once, at its recommendations position.
 * Each call fails on its own: an error is logged and skipped, so the result may come from one
 * source only or be empty.
 */
package com.melritix.flipegramtv.data.tmdb

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

internal suspend fun TmdbRepository.fetchRecommendationsOrSimilar(tmdbId: Int, isSeries: Boolean): List<TmdbRecommendedTitle> {
    // Ids of zero or below return an empty list without any request.
    if (tmdbId <= 0) return emptyList()
    val type = if (isSeries) "tv" else "movie"
    val results = mutableListOf<TmdbRecommendedTitle>()
    val seenIds = mutableSetOf<Int>()
    
    // parseArray closes over results and seenIds, so each call appends to the same list in call
    // order.
    fun parseArray(url: String) {
        try {
            val request = Request.Builder().url(url).build()
            client.newCall(request).execute().use { resp ->
                if (resp.isSuccessful) {
                    val bodyStr = resp.body?.string() ?: return@use
                    val obj = JSONObject(bodyStr)
                    val arr = obj.optJSONArray("results") ?: return@use
                    for (i in 0 until arr.length()) {
                        val row = arr.getJSONObject(i)
                        val recId = row.optInt("id", 0)
                        // seenIds.add returns false for an id already collected, which skips the
                        // repeat; missing or zero ids are skipped too.
                        if (recId <= 0 || !seenIds.add(recId)) continue
                        
                        val recTitle = if (isSeries) row.optString("name", "") else row.optString("title", "")
                        val recOriginal = if (isSeries) row.optString("original_name", "") else row.optString("original_title", "")
                        // A date shorter than four characters gives an empty year.
                        val recYear = (if (isSeries) row.optString("first_air_date", "") else row.optString("release_date", "")).let { if (it.length < 4) "" else it.substring(0, 4) }
                        
                        // A JSON null path is checked first and gives ""; a path already starting
                        // with "http" is kept as is, and a relative one gets the imageBase +
                        // "/w500" prefix.
                        val recPoster = (if (row.isNull("poster_path")) "" else row.optString("poster_path", "")).let { if (it.isEmpty()) "" else if (it.startsWith("http")) it else "${TmdbRepository.imageBase}/w500$it" }
                        val recBackdrop = TmdbRepository.formatBackdropUrl(row.optString("backdrop_path", ""))
                        val recRating = row.optDouble("vote_average", 0.0)
                        // Rows without a title are dropped, but their ids stay in seenIds, so the
                        // same id is also skipped in the similar list.
                        if (recTitle.isNotEmpty()) {
                            results.add(TmdbRecommendedTitle(recId, recTitle, recOriginal, recYear, recPoster, recBackdrop, recRating, isSeries))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Only the part of the URL before "?" is logged, so the api_key query parameter is
            // kept out of the log.
            Log.w("TmdbRepository", "Error obteniendo recomendaciones de TMDb (${url.substringBefore("?")}): ${e.message}")
        }
    }
    
    // Recommendations are parsed first, so they keep precedence over similar titles when ids
    // overlap.
    parseArray("${TmdbRepository.apiBase}/$type/$tmdbId/recommendations?api_key=$apiKey&language=es-ES&page=1")
    parseArray("${TmdbRepository.apiBase}/$type/$tmdbId/similar?api_key=$apiKey&language=es-ES&page=1")
    
    return results
}
