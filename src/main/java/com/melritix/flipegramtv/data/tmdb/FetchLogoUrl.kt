/*
 * Finds a TMDb logo path for an id, asking the tv or movie images endpoint as isSeries says and
 * retrying with the other type when the first gives nothing.
 */
package com.melritix.flipegramtv.data.tmdb

import okhttp3.Request

import org.json.JSONObject

internal suspend fun fetchLogoUrl(tmdbId: Int, isSeries: Boolean, repository: TmdbRepository): String? {
    // Non-positive ids return null without any request.
    if (tmdbId <= 0) return null
    var logoUrl = fetchLogoEndpoint(tmdbId, repository, isSeries)
    if (logoUrl != null) return logoUrl
    // Retry with the other media type
    logoUrl = fetchLogoEndpoint(tmdbId, repository, !isSeries)
    return logoUrl
}

/**
 * Returns null on a non-success code, a missing body, an empty choice or any exception. The choice
 * among logos is left to extractBestLogo, and its path is returned as it comes, with no image base
 * added.
 */
private suspend fun fetchLogoEndpoint(tmdbId: Int, repository: TmdbRepository, isSeries: Boolean): String? {
    val type = if (isSeries) "tv" else "movie"
    try {
        val url = "${TmdbRepository.apiBase}/$type/$tmdbId/images?api_key=${repository.apiKey}&include_image_language=es,en,null"
        // The logged URL leaves out the query string, so the API key is not written to the log.
        android.util.Log.i("TEVEFLIPE_LOGO", "getLogoUrl request: ${TmdbRepository.apiBase}/$type/$tmdbId/images")
        val request = Request.Builder().url(url).build()
        return repository.client.newCall(request).execute().use { response ->
            android.util.Log.i("TEVEFLIPE_LOGO", "getLogoUrl response code: ${response.code} for $type/$tmdbId")
            if (response.isSuccessful) {
                response.body?.let { body ->
                    val jsonString = body.string()
                    val logosArray = JSONObject(jsonString).optJSONArray("logos")
                    android.util.Log.i("TEVEFLIPE_LOGO", "getLogoUrl found ${logosArray?.length() ?: 0} logos for $type/$tmdbId")
                    val logoPath = repository.extractBestLogo(logosArray)
                    android.util.Log.i("TEVEFLIPE_LOGO", "extractBestLogo selected: '$logoPath' for $type/$tmdbId")
                    if (!logoPath.isNullOrEmpty()) {
                        logoPath
                    } else null
                }
            } else null
        }
    } catch (e: Exception) {
        android.util.Log.w("TEVEFLIPE_LOGO", "Error obteniendo logo de TMDb para $tmdbId ($type): ${e.message}")
        return null
    }
}
