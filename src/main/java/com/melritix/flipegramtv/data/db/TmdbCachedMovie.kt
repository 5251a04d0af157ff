package com.melritix.flipegramtv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entidad de Room con los metadatos de TMDb ya resueltos para una clave de búsqueda.
 * status is "READY" or "NOT_FOUND"; an expiresAt below 1 never expires, as MIGRATION_6_7 leaves
 * old rows.
 */
@Entity(tableName = "tmdb_movie_cache")
data class TmdbCachedMovie(
    @PrimaryKey val searchKey: String,
    val tmdbTitle: String,
    val posterUrl: String,
    val backdropUrl: String,
    val overview: String,
    val rating: Double,
    val releaseYear: String,
    val genres: String,
    val director: String = "",
    val castJson: String = "",
    val cachedTimestamp: Long = System.currentTimeMillis(),
    val tmdbId: Int = 0,
    val status: String = "READY",
    val expiresAt: Long = 0L,
    val logoUrl: String? = null
)
