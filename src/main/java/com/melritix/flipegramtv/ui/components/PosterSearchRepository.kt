package com.melritix.flipegramtv.ui.components

import com.melritix.flipegramtv.data.tmdb.TmdbRepository

/** Poster choices for the change-poster dialog, from TMDB's alternative posters. */
object PosterSearchRepository {

    /**
     * The current poster first (when there is one), then TMDB's posters for [query] without
     * repeats. A saga is searched among TMDB's collections.
     */
    suspend fun search(query: String, isSeries: Boolean, isSaga: Boolean, currentPosterUrl: String): List<String> {
        val found = TmdbRepository().getAlternativePosters(query, isSeries, isSaga, 0)
        return (listOfNotNull(currentPosterUrl.takeIf { it.isNotBlank() }) + found).distinct()
    }
}
