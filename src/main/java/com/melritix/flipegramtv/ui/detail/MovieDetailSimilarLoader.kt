/*
 * Fills the similar-movies state for one item. It resolves the item's TMDB id, fetches
 * recommendations or similar titles, and matches them against local movies from the active
 * categories that are not series or forum topics and pass the official-channel check. All work
 * before the state write runs on the caller's dispatcher; only the assignment switches to Main.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.tmdb.fetchRecommendationsOrSimilar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MovieDetailSimilarLoader(
    private val tmdbRepo: com.melritix.flipegramtv.data.tmdb.TmdbRepository, 
    private val movieItem: com.melritix.flipegramtv.data.model.MediaItem, 
    private val context: android.content.Context, 
    private val activeCats: List<com.melritix.flipegramtv.data.model.MediaCategory>, 
    private val similarMovies: MutableState<List<com.melritix.flipegramtv.data.model.MediaItem>>
) {
    suspend fun load() {
        try {
            val tmdbId = tmdbRepo.resolveTmdbIdForItem(movieItem, context) ?: 0
            
            // A null id becomes 0, and any id of 0 or below ends the load with the state
            // untouched.
            if (tmdbId <= 0) return
            
            val similarRaw = tmdbRepo.fetchRecommendationsOrSimilar(tmdbId, false)
            if (similarRaw.isEmpty()) return
            
            val allMovies = java.util.ArrayList<com.melritix.flipegramtv.data.model.MediaItem>()
            activeCats.forEach { cat ->
                allMovies.addAll(cat.items)
            }
            val moviesOnly = allMovies.filter { !it.isSeries && !it.isForumTopic && com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager.isOfficialChannel(it.chatId) }
            
            val matched = tmdbRepo.findMatchingLocalItems(similarRaw, moviesOnly, movieItem.id, movieItem.genres, movieItem.director, context)
            
            withContext(Dispatchers.Main) {
                similarMovies.value = matched
            }
        } catch (e: Exception) { 
            // Any exception is logged and swallowed, so the state keeps its previous list.
            android.util.Log.e("MovieDetailScreen", "Error cargando similares: ${e.message}") 
        }
    }
}
