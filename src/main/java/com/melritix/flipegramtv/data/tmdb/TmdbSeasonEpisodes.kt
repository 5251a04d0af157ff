package com.melritix.flipegramtv.data.tmdb

import android.util.Log
import com.melritix.flipegramtv.data.db.TmdbEpisodeEntity
import okhttp3.Request

suspend fun TmdbRepository.getSeasonEpisodes(seriesId: Int, seasonNumber: Int): List<TmdbEpisodeEntity> {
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
