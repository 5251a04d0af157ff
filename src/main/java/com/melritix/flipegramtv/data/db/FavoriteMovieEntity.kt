package com.melritix.flipegramtv.data.db

/**
 * addedTimestamp defaults to the epoch milliseconds at construction time. Numeric fields default
 * to 0.
 */
data class FavoriteMovieEntity(
    val mediaId: String,
    val title: String,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val chatId: Long = 0,
    val messageId: Int = 0,
    val fileId: Long = 0,
    val isSeries: Boolean = false,
    val genre: String = "",
    val year: String = "",
    val voteAverage: Double = 0.0,
    val overview: String = "",
    val durationSeconds: Long = 0,
    val addedTimestamp: Long = System.currentTimeMillis()
)
