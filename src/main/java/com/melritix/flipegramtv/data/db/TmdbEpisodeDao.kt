package com.melritix.flipegramtv.data.db

/**
 * Episodes are addressed by seriesId, seasonNumber and episodeNumber, and every call suspends.
 */
interface TmdbEpisodeDao {

    suspend fun insertAll(episodes: List<TmdbEpisodeEntity>)

    suspend fun getSeasonEpisodes(seriesId: Int, seasonNumber: Int): List<TmdbEpisodeEntity>

    suspend fun getEpisode(seriesId: Int, seasonNumber: Int, episodeNumber: Int): TmdbEpisodeEntity?

    suspend fun deleteBySeriesId(seriesId: Int)
}
