package com.melritix.flipegramtv.data.tmdb

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

/**
 * Returns null for a non-positive id, HTTP failure, missing body or results, no match, or any
 * exception.
 */
suspend fun TmdbRepository.getYoutubeTrailerKey(tmdbId: Int, isSeries: Boolean): String? {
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
