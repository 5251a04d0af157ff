/*
 * Fills a movie detail screen's state holders in two stages. First the extras (backdrop, logo,
 * rating, genres, director, cast and trailer) are loaded on the IO dispatcher. Then similar movies
 * are loaded, but only once a non-empty category list is available. The caller owns every
 * MutableState, and this function only passes them on to the two helpers.
 */
package com.melritix.flipegramtv.ui.detail

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

suspend fun loadMovieDetails(
    item: MediaItem,
    categories: List<Any?>,
    tmdbRepo: TmdbRepository,
    context: Context,
    db: WatchProgressDatabase,
    currentBackdropUrl: MutableState<String?>,
    currentLogoUrl: MutableState<String?>,
    currentRating: MutableState<String?>,
    currentGenres: MutableState<String?>,
    currentDirector: MutableState<String?>,
    currentCast: MutableState<String?>,
    trailerKey: MutableState<String?>,
    similarMovies: MutableState<List<MediaItem>>
) {
    Log.i("TEVEFLIPE_DETAIL_FOCUS", "SCREEN_ENTER screen=MOVIE_DETAIL itemId=${item.id} title=${item.title}")
    withContext(Dispatchers.IO) {
        loadMovieExtras(tmdbRepo, item, context, db, currentBackdropUrl, currentLogoUrl, currentRating, currentGenres, currentDirector, currentCast, trailerKey)
    }

    // Load similar movies
    val cats = if (categories.isNotEmpty()) categories else {
        try {
            // When the given list is empty, this waits up to 3000 ms for the snapshot-observed
            // categories to become non-empty. A timeout or any other exception yields an empty
            // list, so similar movies are skipped.
            withTimeout(3000) { snapshotFlow { categories.toList() }.filter { it.isNotEmpty() }.first() }
        } catch (_: Exception) { emptyList() }
    }
    if (cats.isNotEmpty()) {
        withContext(Dispatchers.IO) {
            loadSimilarMovies(tmdbRepo, item, context, cats, similarMovies)
        }
    }
}
