/*
 * Fetches alternative posters for a title and publishes them as poster choices, with the current
 * poster first. The list is built in the calling context, then the options, loading flag and focus
 * index are set together on the main dispatcher.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PosterSearchLoader(
    private val query: String,
    private val isSeries: Boolean,
    private val isSaga: Boolean,
    private val currentPosterUrl: String,
    private val posterOptions: MutableState<List<String>>,
    private val isLoading: MutableState<Boolean>,
    private val focusedIndex: MutableIntState
) {
    suspend fun run() {
        val repo = TmdbRepository()
        val result = repo.getAlternativePosters(query, isSeries, isSaga, 0)
        // Current poster first, followed by the alternatives without duplicates
        val allOptions = mutableListOf<String>()
        if (currentPosterUrl.isNotBlank()) allOptions.add(currentPosterUrl)
        for (url in result) {
            // Keeps only the first occurrence of each URL, so current A with results [B, A, B]
            // gives [A, B].
            if (url !in allOptions) allOptions.add(url)
        }
        withContext(Dispatchers.Main) {
            posterOptions.value = allOptions
            isLoading.value = false
            // Index 0 is the current poster when one was given, otherwise the first alternative.
            focusedIndex.intValue = 0
        }
    }
}
