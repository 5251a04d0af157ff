package com.melritix.flipegramtv.data.tmdb

/**
 * Entrada mínima de un candidato de TMDB (movie o tv).
 */
data class TmdbCandidate(
    val id: Int,
    val title: String,
    val originalTitle: String = "",
    val releaseYear: String = "",
    val isSeries: Boolean = false,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val overview: String = "",
    val rating: Double = 0.0
)
