/*
 * Picks the episode to preselect on a series detail screen from watch history, sets its season,
 * warms the start of its stream file and, on the first call only, puts focus on the play button.
 * Preference is the most recently updated partially watched episode, then the first episode not
 * completed or nearly finished, then the first of the raw episode list. An empty parsed list
 * returns before any state changes.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup
import com.melritix.flipegramtv.data.telegram.EpisodeItem

import kotlin.Pair

import kotlinx.coroutines.delay

suspend fun restoreInitialFocus(
    episodesParsed: List<Pair<EpisodeItem, Pair<Int, Int>>>,
    episodes: List<EpisodeItem>,
    screenTag: String,
    playButtonFocusRequester: FocusRequester,
    watchHistory: MutableState<List<WatchProgressEntity>>,
    selectedEpisode: MutableState<EpisodeItem?>,
    selectedSeason: MutableState<Int>,
    hasInitializedFocus: MutableState<Boolean>,
    focusedControlName: State<String?>,
    showPosterDialog: MutableState<Boolean>,
    showMetadataDialog: MutableState<Boolean>
) {
    if (episodesParsed.isEmpty()) return
    
    // Seleccionar como episodio por defecto el último visto que no se haya completado.
    // Si no hay ninguno a medias, el primero sin completar; si no, el primero de la lista.
    var bestEpisodeToResume: Pair<EpisodeItem, Long>? = null
    
    for ((ep, _) in episodesParsed) {
        val wp = watchHistory.value.firstOrNull { it.mediaId == ep.id }
        // Resumable means not completed, past 1 s, and before 90% of a known duration; e.g. 500000
        // of 600000 ms qualifies because the limit is 540000. A duration of zero or less skips the
        // 90% check.
        if (wp != null && !wp.isCompleted && wp.lastPositionMs > 1000L && (wp.totalDurationMs <= 0L || wp.lastPositionMs < wp.totalDurationMs * 0.9)) {
            val updated = wp.updatedAt
            // Strict comparison keeps the earlier episode in list order when two share the same
            // updatedAt.
            if (bestEpisodeToResume == null || updated > bestEpisodeToResume!!.second) {
                bestEpisodeToResume = Pair(ep, updated)
            }
        }
    }
    
    val primaryEp = bestEpisodeToResume?.first 
        ?: episodesParsed.firstOrNull { (ep, _) ->
            val wp = watchHistory.value.firstOrNull { it.mediaId == ep.id }
            // An episode with no history entry counts as unwatched and qualifies.
            wp == null || (!wp.isCompleted && !(wp.totalDurationMs > 0L && wp.lastPositionMs >= wp.totalDurationMs * 0.9))
        }?.first
        ?: episodes.firstOrNull()

    if (primaryEp != null) {
        selectedEpisode.value = primaryEp
        val parsed = episodesParsed.find { it.first.id == primaryEp.id }
        // Season defaults to 1 when the chosen episode is not in the parsed list, as can happen
        // with the raw-list fallback.
        val season = parsed?.second?.first ?: 1
        selectedSeason.value = season
        
        // WARMUP del inicio del archivo del episodio seleccionado
        val targetFileId = primaryEp.sources.firstOrNull()?.fileId?.takeIf { it > 0 } ?: primaryEp.fileId
        val targetFileSize = primaryEp.sources.firstOrNull()?.fileSize?.takeIf { it > 0L } ?: primaryEp.fileSize
        if (targetFileId > 0) {
            // Offset 0 warms the beginning of the file.
            StreamWarmup.warm(targetFileId, targetFileSize, 0)
        }
        
        val posMs = watchHistory.value.firstOrNull { it.mediaId == primaryEp.id }?.lastPositionMs ?: 0L
        // With no history entry this is false, since null == false does not hold.
        val isResume = posMs > 1000L && watchHistory.value.firstOrNull { it.mediaId == primaryEp.id }?.isCompleted == false
        val totalMs = watchHistory.value.firstOrNull { it.mediaId == primaryEp.id }?.totalDurationMs ?: 0L
        Log.i("TEVEFLIPE_DETAIL_FOCUS", "PROGRESS_STATE screen=$screenTag selectedEpId=${primaryEp.id} title=${primaryEp.title} posMs=$posMs totalMs=$totalMs isResume=$isResume")
    }

    if (!hasInitializedFocus.value) {
        // The flag is set before requesting focus, so later calls never repeat the initial focus.
        hasInitializedFocus.value = true
        if (focusedControlName.value == null && !showPosterDialog.value && !showMetadataDialog.value) {
            try { playButtonFocusRequester.requestFocus() } catch(_: Exception) {}
            // A second request after 40 ms covers the case where the play button was not yet
            // focusable on the first try.
            delay(40)
            if (focusedControlName.value == null && !showPosterDialog.value && !showMetadataDialog.value) {
                try { playButtonFocusRequester.requestFocus() } catch(_: Exception) {}
            }
        }
    }
}
