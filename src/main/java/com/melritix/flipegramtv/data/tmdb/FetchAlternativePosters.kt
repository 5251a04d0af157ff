/*
 * Gathers TMDb poster URLs for a movie, series or collection in up to three network stages, all
 * adding to one list in order without duplicates. With no known id, a title search supplies the id
 * (from the first result) and posters from the first six results. The id then drives an images
 * request that adds up to thirty more. A collection that still has fewer than two posters gets a
 * movie search by the same title, adding up to eight. Each stage catches its own exceptions, so a
 * failed stage keeps the posters already found and the later stages still run.
 */
package com.melritix.flipegramtv.data.tmdb

import android.util.Log

import java.net.URLEncoder

import okhttp3.Request

import org.json.JSONObject

internal suspend fun fetchAlternativePosters(
    knownTmdbId: Int,
    isSaga: Boolean,
    isSeries: Boolean,
    cleanTitle: String,
    repository: TmdbRepository,
): List<String> {
    val posters = mutableListOf<String>()
    var id = knownTmdbId
    // The type is also the TMDb path segment for both search and images, and isSaga wins over
    // isSeries.
    val type = if (isSaga) "collection" else if (isSeries) "tv" else "movie"
    if (id <= 0) {
        try {
            val query = URLEncoder.encode(TmdbRepository.cleanQuery(cleanTitle), "UTF-8")
            // Collection search asks for en-US, while movie and tv search ask for es-ES and
            // exclude adult results.
            val searchUrl = if (isSaga)
                "${TmdbRepository.apiBase}/search/collection?api_key=${repository.apiKey}&query=$query&language=en-US"
            else
                "${TmdbRepository.apiBase}/search/$type?api_key=${repository.apiKey}&query=$query&language=es-ES&include_adult=false"
            val searchRequest = Request.Builder().url(searchUrl).build()
            repository.client.newCall(searchRequest).execute().use { resp ->
                if (resp.isSuccessful) {
                    val json = resp.body?.string()
                    if (!json.isNullOrEmpty()) {
                        val results = JSONObject(json).optJSONArray("results")
                        if (results != null && results.length() > 0) {
                            // The id comes from the first result even if that result has no
                            // poster; a missing id reads as 0, which skips the images stage.
                            id = results.getJSONObject(0).optInt("id", 0)
                            for (i in 0 until minOf(results.length(), 6)) {
                                val path = results.getJSONObject(i).optString("poster_path")
                                // optString yields the text "null" for a JSON null, so that
                                // literal is filtered along with blank paths.
                                if (path.isNotBlank() && path != "null") {
                                    val fullUrl = "${TmdbRepository.imageBase}/w500$path"
                                    // The membership check keeps first-seen order, and the list
                                    // stays small: at most 6 + 30 + 8 = 44 entries.
                                    if (fullUrl !in posters) posters.add(fullUrl)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("TmdbRepository", "Error buscando ID para posters alternativos: ${e.message}")
        }
    }
    // Runs for a known id or one found by the search; if the search failed or found nothing, id
    // stays non-positive and this stage is skipped.
    if (id > 0) {
        try {
            // The "null" language entry also brings posters that carry no language tag.
            val urlImages = "${TmdbRepository.apiBase}/$type/$id/images?api_key=${repository.apiKey}&include_image_language=es,en,null"
            val reqImg = Request.Builder().url(urlImages).build()
            repository.client.newCall(reqImg).execute().use { resp ->
                if (resp.isSuccessful) {
                    val json = resp.body?.string()
                    if (!json.isNullOrEmpty()) {
                        val postersArray = JSONObject(json).optJSONArray("posters")
                        if (postersArray != null) {
                            for (i in 0 until minOf(postersArray.length(), 30)) {
                                val path = postersArray.getJSONObject(i).optString("file_path")
                                if (path.isNotBlank() && path != "null") {
                                    val fullUrl = "${TmdbRepository.imageBase}/w500$path"
                                    if (fullUrl !in posters) posters.add(fullUrl)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("TmdbRepository", "Error obteniendo imágenes de TMDb: ${e.message}")
        }
    }
    // Sagas with too few posters fall back to the posters of matching movies
    if (isSaga && posters.size < 2) {
        // The size check counts posters from both earlier stages, so a collection with two or more
        // posters makes no third request.
        try {
            val query = URLEncoder.encode(TmdbRepository.cleanQuery(cleanTitle), "UTF-8")
            val searchUrl = "${TmdbRepository.apiBase}/search/movie?api_key=${repository.apiKey}&query=$query&language=es-ES&include_adult=false"
            val searchRequest = Request.Builder().url(searchUrl).build()
            repository.client.newCall(searchRequest).execute().use { resp ->
                if (resp.isSuccessful) {
                    val json = resp.body?.string()
                    if (!json.isNullOrEmpty()) {
                        val results = JSONObject(json).optJSONArray("results")
                        if (results != null) {
                            for (i in 0 until minOf(results.length(), 8)) {
                                val path = results.getJSONObject(i).optString("poster_path")
                                if (path.isNotBlank() && path != "null") {
                                    val fullUrl = "${TmdbRepository.imageBase}/w500$path"
                                    if (fullUrl !in posters) posters.add(fullUrl)
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Fallback failures are ignored silently
        }
    }
    // The order is search posters first, then images posters, then fallback posters.
    return posters.distinct()
}
