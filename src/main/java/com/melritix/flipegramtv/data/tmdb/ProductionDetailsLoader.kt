/*
 * Fetches one TMDb movie or series record with a single blocking HTTP call that also carries
 * credits and images, and maps the JSON into TmdbProductionDetails. The isSeries flag picks
 * between movie and tv JSON keys throughout, such as title versus name and release_date versus
 * first_air_date. A null result means one of four things: the id was not positive, the response
 * was not successful, the body was missing, or an exception was thrown and logged.
 */
package com.melritix.flipegramtv.data.tmdb

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

internal suspend fun TmdbRepository.fetchProductionDetails(tmdbId: Int, isSeries: Boolean): TmdbProductionDetails? {
    // Ids of zero or below return null without making any network call.
    if (tmdbId <= 0) return null
    
    val type = if (isSeries) "tv" else "movie"
    // append_to_response folds credits and images into this one response, so the parsing below
    // reads "credits" and "images" from the same JSON object.
    val url = "${TmdbRepository.apiBase}/$type/$tmdbId?api_key=$apiKey&language=es-ES&append_to_response=credits,images&include_image_language=es,en,null"
    
    return try {
        val request = Request.Builder().url(url).build()
        // execute() blocks the calling thread until the response arrives; network failures throw
        // and end up in the catch below.
        val response = client.newCall(request).execute()
        
        // use closes the response whether the block yields details or null.
        response.use { resp ->
            if (!resp.isSuccessful) return@use null
            val bodyStr = resp.body?.string() ?: return@use null
            val json = JSONObject(bodyStr)
            
            val title = if (isSeries) json.optString("name") else json.optString("title")
            val originalTitle = if (isSeries) json.optString("original_name") else json.optString("original_title")
            val overview = json.optString("overview")
            val releaseDateStr = if (isSeries) json.optString("first_air_date") else json.optString("release_date")
            // take(4) keeps the year of a "YYYY-MM-DD" date, so "2019-05-01" gives "2019"; an
            // empty date gives "".
            val year = releaseDateStr.take(4)
            val voteAverage = json.optDouble("vote_average", 0.0)
            val posterRaw = json.optString("poster_path")
            val backdropRaw = json.optString("backdrop_path")
            
            // A blank path and the literal text "null" both give an empty URL; "/abc.jpg" becomes
            // imageBase + "/w500/abc.jpg".
            val posterUrl = if (posterRaw.isNotBlank() && posterRaw != "null") "${TmdbRepository.imageBase}/w500$posterRaw" else ""
            val backdropUrl = TmdbRepository.formatBackdropUrl(backdropRaw)
            
            val imagesObj = json.optJSONObject("images")
            val logoUrl = extractBestLogo(imagesObj?.optJSONArray("logos"))
            
            val genresList = mutableListOf<String>()
            val genresArray = json.optJSONArray("genres")
            if (genresArray != null) {
                for (i in 0 until genresArray.length()) {
                    // getJSONObject throws if an entry is not an object, which sends control to
                    // the catch and discards the whole result.
                    val gName = genresArray.getJSONObject(i).optString("name")
                    if (gName.isNotBlank()) genresList.add(gName)
                }
            }
            
            var directorName = ""
            val castList = mutableListOf<String>()
            val creditsObj = json.optJSONObject("credits")
            if (creditsObj != null) {
                val crewArray = creditsObj.optJSONArray("crew")
                if (crewArray != null) {
                    for (i in 0 until crewArray.length()) {
                        val crewMember = crewArray.getJSONObject(i)
                        // Only the first crew entry whose job is exactly "Director" is kept.
                        if (crewMember.optString("job") == "Director") {
                            directorName = crewMember.optString("name")
                            break
                        }
                    }
                }
                
                val castArray = creditsObj.optJSONArray("cast")
                if (castArray != null) {
                    // Only the first 10 cast entries are read, and blank names are skipped, so the
                    // list can hold fewer than 10.
                    val limit = Math.min(castArray.length(), 10)
                    for (i in 0 until limit) {
                        val castMember = castArray.getJSONObject(i)
                        val cName = castMember.optString("name")
                        if (cName.isNotBlank()) castList.add(cName)
                    }
                }
            }
            
            // Series usually have no director; fall back to the first creator
            if (isSeries && directorName.isBlank()) {
                val createdArray = json.optJSONArray("created_by")
                if (createdArray != null && createdArray.length() > 0) {
                    // Only the first creator is used, even when several are listed.
                    directorName = createdArray.getJSONObject(0).optString("name")
                }
            }
            
            val seasonsCount: Int
            val episodesCount: Int
            val durationText: String
            val durationMillis: Long
            
            if (isSeries) {
                seasonsCount = json.optInt("number_of_seasons", 0)
                episodesCount = json.optInt("number_of_episodes", 0)
                // For example, 3 seasons and 24 episodes give "3 Temporadas (24 Caps)"; zero or
                // missing seasons give "Serie".
                durationText = when {
                    seasonsCount > 1 -> "$seasonsCount Temporadas ($episodesCount Caps)"
                    seasonsCount == 1 -> "1 Temporada ($episodesCount Caps)"
                    else -> "Serie"
                }
                // Series always report a duration of zero milliseconds.
                durationMillis = 0L
            } else {
                seasonsCount = 0
                episodesCount = 0
                val runtimeMin = json.optInt("runtime", 0)
                if (runtimeMin > 0) {
                    // Multiplying by 1000L makes the result a Long, so 125 minutes gives 7,500,000
                    // ms.
                    durationMillis = runtimeMin * 60 * 1000L
                    val hrs = runtimeMin / 60
                    val mins = runtimeMin % 60
                    // 125 minutes gives "2 h 5 min"; 45 minutes gives "45 min" with no hours part.
                    durationText = if (hrs > 0) "$hrs h $mins min" else "$mins min"
                } else {
                    durationMillis = 0L
                    // A missing or zero runtime leaves both the text and the milliseconds empty.
                    durationText = ""
                }
            }
            
            TmdbProductionDetails(
                tmdbId = tmdbId,
                title = title,
                originalTitle = originalTitle,
                overview = overview,
                posterUrl = posterUrl,
                backdropUrl = backdropUrl,
                releaseYear = year,
                rating = voteAverage,
                genres = genresList,
                durationText = durationText,
                durationMs = durationMillis,
                isSeries = isSeries,
                director = directorName,
                cast = castList,
                seasonsCount = seasonsCount,
                episodesCount = episodesCount,
                logoUrl = logoUrl,
                status = json.optString("status")
            )
        }
    } catch (e: Exception) {
        // Any exception, including malformed JSON, is logged and turned into null, the same result
        // as an unsuccessful response.
        Log.e("TmdbRepository", "Error obteniendo detalles de producción $tmdbId: ${e.message}")
        null
    }
}
