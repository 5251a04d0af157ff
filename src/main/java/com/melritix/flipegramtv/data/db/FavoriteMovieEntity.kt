/*
 * Defines the Room row for one favorited movie or series, keyed by media id, plus a factory that
 * builds a row from a MediaItem.
 */
package com.melritix.flipegramtv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Only mediaId and title lack defaults; addedTimestamp is taken when the object is constructed,
 * not when it is inserted.
 */
@Entity(tableName = "favorite_movies")
data class FavoriteMovieEntity(
    @PrimaryKey val mediaId: String,
    val title: String,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val chatId: Long = 0,
    val messageId: Long = 0,
    val fileId: Long = 0,
    val isSeries: Boolean = false,
    val genre: String = "",
    val year: String = "",
    val voteAverage: Double = 0.0,
    val overview: String = "",
    val durationSeconds: Long = 0,
    val addedTimestamp: Long = System.currentTimeMillis()
) {
    /**
     * The factory passes arguments by position, so their order must match the constructor. It
     * keeps only the first genre, or an empty string if there is none, and truncates milliseconds
     * to whole seconds, so 90500 ms becomes 90.
     */
    companion object {
        /** Same mapping as toggleSeriesFavorite, keeping the item's own isSeries. */
        fun fromMediaItem(item: MediaItem) = FavoriteMovieEntity(
            item.id,
            item.title,
            item.posterUrl,
            item.backdropUrl,
            item.chatId,
            item.messageId,
            item.fileId.toLong(),
            item.isSeries,
            item.genres.firstOrNull() ?: "",
            item.releaseYear,
            item.rating,
            item.overview,
            item.durationMs / 1000L
        )
    }
}
