package com.melritix.flipegramtv.ui.series

import androidx.compose.runtime.State
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.FavoriteMovieEntity
import com.melritix.flipegramtv.data.model.MediaItem

/** Removes the series from favorites if it is one, otherwise stores it as a favorite series. */
suspend fun toggleSeriesFavorite(
    dao: FavoriteDao,
    item: MediaItem,
    isFavorite: State<Boolean>
) {
    // The choice rests on the isFavorite value read here; this function never updates it, so the
    // caller's state must change before another call can toggle back.
    if (isFavorite.value) {
        dao.deleteFavorite(item.id)
    } else {
        // durationMs is stored as whole seconds (90500 ms becomes 90), and the genre is empty when
        // there is none.
        dao.insertFavorite(
            FavoriteMovieEntity(
                item.id,
                item.title,
                item.posterUrl,
                item.backdropUrl,
                item.chatId,
                item.messageId,
                item.fileId.toLong(),
                true,
                item.genres.firstOrNull() ?: "",
                item.releaseYear,
                item.rating,
                item.overview,
                item.durationMs / 1000L,
                System.currentTimeMillis()
            )
        )
    }
}
