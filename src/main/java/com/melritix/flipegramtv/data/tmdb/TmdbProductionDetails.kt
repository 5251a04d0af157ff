/*
 * Holds the details of one TMDB movie or series as an immutable value that can be built from
 * partial data.
 */
package com.melritix.flipegramtv.data.tmdb

/**
 * Only tmdbId and title must be given; every other field falls back to an empty string or list,
 * zero, false, or null for logoUrl.
 */
data class TmdbProductionDetails(
    val tmdbId: Int,
    val title: String,
    val originalTitle: String = "",
    val overview: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val releaseYear: String = "",
    val rating: Double = 0.0,
    val genres: List<String> = emptyList(),
    val durationText: String = "",
    val durationMs: Long = 0L,
    val isSeries: Boolean = false,
    val director: String = "",
    val cast: List<String> = emptyList(),
    val seasonsCount: Int = 0,
    val episodesCount: Int = 0,
    val logoUrl: String? = null,
    /** TMDB's production status ("Ended", "Released" …); empty when not known. */
    val status: String = ""
)
