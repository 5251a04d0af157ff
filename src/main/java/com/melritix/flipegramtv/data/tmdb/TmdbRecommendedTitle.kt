/*
 * Brief summary of one TMDB title; only id and title must be given, the rest default to empty,
 * zero or false.
 */
package com.melritix.flipegramtv.data.tmdb

data class TmdbRecommendedTitle(
    val id: Int,
    val title: String,
    val originalTitle: String = "",
    val releaseYear: String = "",
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val rating: Double = 0.0,
    val isSeries: Boolean = false
)
