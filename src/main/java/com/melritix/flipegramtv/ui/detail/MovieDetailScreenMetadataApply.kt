/*
 * Applies details chosen in the metadata dialog to the detail screen's display state, then
 * notifies the caller and shows a toast. Each field overwrites its MutableState only when it
 * carries a value, so a partial result keeps what the screen already shows. A positive TMDB id
 * also launches enrichMetadata on the IO dispatcher with the shared tmdbEnrichment state.
 */
package com.melritix.flipegramtv.ui.detail

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private class MovieDetailScreenMetadataApply(
    private val scope: CoroutineScope,
    private val onMetadataApplied: ((TmdbProductionDetails) -> Unit)?,
    private val context: android.content.Context,
    private val posterUrl: MutableState<String>,
    private val displayBackdropUrl: MutableState<String>,
    private val displayLogoUrl: MutableState<String?>,
    private val displayRating: MutableState<Double>,
    private val genres: MutableState<List<String>>,
    private val director: MutableState<String?>,
    private val cast: MutableState<List<String>>,
    private val tmdbRepository: TmdbRepository,
    private val movieItem: MediaItem,
    private val tmdbEnrichment: MutableState<String?>,
) : (Any?) -> Unit {
    override fun invoke(r: Any?) {
                                                                // The argument arrives untyped. The cast requires a
                                                                // TmdbProductionDetails and throws
                                                                // ClassCastException for anything else, including
                                                                // null.
                                                                val details = r as com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
                                                                android.util.Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=MOVIE_DETAIL dialog=METADATA state=APPLIED title=${details.title}")
                                                                
                                                                // Empty strings and lists, null or empty logo and
                                                                // director, and ratings of zero or below count as
                                                                // missing. For example, a rating of 0.0 leaves the
                                                                // previous displayRating in place.
                                                                if (details.posterUrl.isNotEmpty()) posterUrl.value = details.posterUrl
                                                                // Only the backdrop goes through formatBackdropUrl
                                                                // before display; the poster and logo URLs are
                                                                // stored as given.
                                                                if (details.backdropUrl.isNotEmpty()) displayBackdropUrl.value = com.melritix.flipegramtv.data.tmdb.TmdbRepository.formatBackdropUrl(details.backdropUrl)
                                                                if (!details.logoUrl.isNullOrEmpty()) displayLogoUrl.value = details.logoUrl
                                                                if (details.rating > 0.0) displayRating.value = details.rating
                                                                if (details.genres.isNotEmpty()) genres.value = details.genres
                                                                if (!details.director.isNullOrEmpty()) director.value = details.director
                                                                if (details.cast.isNotEmpty()) cast.value = details.cast
                                                                
                                                                if (details.tmdbId > 0) {
                                                                    // The launch is not awaited, so the callback and
                                                                    // toast below run before enrichment finishes.
                                                                    scope.launch(Dispatchers.IO) {
                                                                        tmdbRepository.enrichMetadata(details, movieItem, tmdbEnrichment)
                                                                    }
                                                                }
                                                                
                                                                // The caller gets the whole details object,
                                                                // including fields that were skipped above as empty.
                                                                onMetadataApplied?.invoke(details)
                                                                Toast.makeText(context, "✅ Metadatos corregidos: ${details.title}", Toast.LENGTH_SHORT).show()
    }
}
