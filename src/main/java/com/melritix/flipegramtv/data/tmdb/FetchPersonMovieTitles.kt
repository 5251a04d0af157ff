/*
 * Turns a person's name into TMDb titles in two requests: a person search whose first result gives
 * the id, then that person's combined credits. Directors' titles come from crew entries whose job
 * is Director. Otherwise every cast entry counts. Both the localized and the original title are
 * kept, duplicates are dropped, and any failure gives an empty list.
 */
package com.melritix.flipegramtv.data.tmdb

import java.net.URLEncoder

import okhttp3.Request

import org.json.JSONObject

internal suspend fun fetchPersonMovieTitles(personName: String, repository: TmdbRepository, isDirector: Boolean): List<String> {
    try {
        val encodedName = URLEncoder.encode(personName.trim(), "UTF-8")
        val searchUrl = "${TmdbRepository.apiBase}/search/person?api_key=${repository.apiKey}&query=$encodedName&language=es-ES"
        
        val searchRequest = Request.Builder().url(searchUrl).build()
        // Stays 0 when the search fails or has no results, which stops the function before the
        // credits request.
        var personId = 0
        
        repository.client.newCall(searchRequest).execute().use { resp ->
            if (resp.isSuccessful) {
                // use is inline, so this return leaves the whole function and still closes the
                // response.
                val json = resp.body?.string() ?: return emptyList()
                val results = JSONObject(json).optJSONArray("results")
                if (results != null && results.length() > 0) {
                    personId = results.getJSONObject(0).optInt("id", 0)
                }
            }
        }
        
        if (personId <= 0) return emptyList()
        
        val creditsUrl = "${TmdbRepository.apiBase}/person/$personId/combined_credits?api_key=${repository.apiKey}&language=es-ES"
        val creditsRequest = Request.Builder().url(creditsUrl).build()
        
        repository.client.newCall(creditsRequest).execute().use { resp ->
            if (resp.isSuccessful) {
                val json = resp.body?.string() ?: return emptyList()
                val jsonObj = JSONObject(json)
                
                val titles = mutableListOf<String>()
                
                if (isDirector) {
                    val crew = jsonObj.optJSONArray("crew")
                    if (crew != null) {
                        for (i in 0 until crew.length()) {
                            val item = crew.getJSONObject(i)
                            val job = item.optString("job")
                            // Other crew jobs, such as writing or producing, are skipped; the job
                            // match ignores case.
                            if (job.equals("Director", ignoreCase = true)) {
                                // Movie credits carry title and original_title, while TV credits
                                // carry name and original_name. optString gives "" for an absent
                                // key, so ifEmpty falls back; for example, a series credit yields
                                // its name.
                                val t1 = item.optString("title").ifEmpty { item.optString("name") }
                                val t2 = item.optString("original_title").ifEmpty { item.optString("original_name") }
                                if (t1.isNotBlank()) titles.add(t1)
                                if (t2.isNotBlank()) titles.add(t2)
                            }
                        }
                    }
                } else {
                    val cast = jsonObj.optJSONArray("cast")
                    if (cast != null) {
                        for (i in 0 until cast.length()) {
                            val item = cast.getJSONObject(i)
                            val t1 = item.optString("title").ifEmpty { item.optString("name") }
                            val t2 = item.optString("original_title").ifEmpty { item.optString("original_name") }
                            if (t1.isNotBlank()) titles.add(t1)
                            if (t2.isNotBlank()) titles.add(t2)
                        }
                    }
                }
                
                // distinct drops the original title when it equals the localized one, and repeats
                // when a person has several credits on the same work.
                return titles.distinct()
            }
        }
    } catch (e: Exception) {
        // The error is printed and control falls through to the empty result.
        e.printStackTrace()
    }
    // Also reached when the credits response is not successful.
    return emptyList()
}
