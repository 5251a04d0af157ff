/*
 * Stores one episode per row in the tmdb_episodes table, keyed jointly by series id, season number
 * and episode number.
 */
package com.melritix.flipegramtv.data.db

import androidx.room.Entity

/**
 * The three-column key lets one episode number repeat across seasons or series, but never twice
 * within one season.
 */
@Entity(
    tableName = "tmdb_episodes",
    primaryKeys = ["seriesId", "seasonNumber", "episodeNumber"]
)
data class TmdbEpisodeEntity(
    val seriesId: Int,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val title: String,
    val overview: String? = null,
    val stillPath: String? = null,
    val durationMinutes: Int? = null // Duração do episódio
)
