/*
 * Orders channel lists and routes a play request either into playback startup or into series
 * selection. startPlayback picks the route from isRedirect, fileId and mediaId. On the playback
 * route it fills missing artwork from the active series item and publishes the prebuffering state,
 * then launches the startup block in viewModelScope. The catalog observer runs on the IO
 * dispatcher, and each start cancels the previous job first.
 */
package com.melritix.flipegramtv

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.metadata.ManualMetadataOverride
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.poster.PosterManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.PlaybackStartupProfiler
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    fun sortCategoriesByOfficialOrder(categories: List<ManagedChannel>): List<ManagedChannel> {
        // An empty official list falls back to the built-in channel order.
        val current = _officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        val orderMap = current.mapIndexed { index, channel -> channel.id to index }.toMap()
        // Channels missing from the order get Int.MAX_VALUE and sink to the end in their original
        // relative order, since sortedWith is stable; official [a, b] with input [x, b, a] gives
        // [b, a, x].
        return categories.sortedWith(compareBy { channel -> orderMap[channel.id] ?: Int.MAX_VALUE })
    }

    fun startPlayback(
        fileId: Int,
        title: String,
        mediaId: String,
        source: String,
        isSeries: Boolean,
        topicId: Int,
        chatId: Long,
        messageId: Long,
        groupId: Long,
        progressMs: Long = 0L,
        tmdbId: String = "",
        backdropUrl: String = "",
        posterUrl: String = "",
        logoUrl: String = "",
        startPositionMs: Long = 0L,
        onComplete: ((Boolean) -> Unit)? = null,
        skipPrebuffer: Boolean = false,
        origin: String? = null,
        onReady: (String, String) -> Unit = { _, _ -> },
        isRedirect: Boolean = false
    ) {
        // Playback proceeds only for a non-redirect item with a nonzero fileId and no "_topic_" in
        // mediaId; anything else goes to series selection.
        if (!isRedirect && (fileId != 0) && !mediaId.contains("_topic_")) {
            if (!skipPrebuffer) {
                // Skipping this while already on the player keeps the saved return screen from
                // becoming PLAYER itself.
                if (_currentScreen.value != AppScreen.PLAYER) {
                    screenBeforePlayer = _currentScreen.value
                }
            }
            
            val selectedSeriesSnapshot = if (isSeries) _activeSeriesItem.value else null
            // Backdrop chain: the given backdrop, else the series backdrop if non-empty, else the
            // series poster, else empty. The series snapshot exists only when isSeries.
            val finalBackdropUrl = backdropUrl.ifEmpty { selectedSeriesSnapshot?.backdropUrl?.takeIf { it.isNotEmpty() } ?: selectedSeriesSnapshot?.posterUrl ?: "" }
            val finalPosterUrl = posterUrl.ifEmpty { selectedSeriesSnapshot?.posterUrl ?: "" }
            val finalLogoUrl = logoUrl.ifEmpty { selectedSeriesSnapshot?.logoUrl ?: "" }

            // With skipPrebuffer the profiler start mark and the prebuffering fields keep their
            // previous values.
            if (!skipPrebuffer) {
                PlaybackStartupProfiler.markT0(title)
                prebufferingTitle.value = title
                prebufferingBackdropUrl.value = finalBackdropUrl
                prebufferingPosterUrl.value = finalPosterUrl
                prebufferingLogoUrl.value = finalLogoUrl
                prebufferingStartPositionMs.value = startPositionMs
            }
            viewModelScope.launch {
                playbackStartupBlock(skipPrebuffer, this@MainViewModel, finalLogoUrl, finalBackdropUrl, fileId, groupId, messageId, title, origin, chatId, mediaId, tmdbId, onComplete, isSeries, topicId, source, progressMs, finalPosterUrl, startPositionMs, onReady, selectedSeriesSnapshot)
            }
        } else {
            Log.i("MainViewModel", "startPlayback: Ítem es una colección/tema de foro o fileId=0 ('$title', fileId=$fileId, topicId=$topicId, mediaId=$mediaId). Redirigiendo a selectSeries.")
            viewModelScope.launch {
                // The redirect passes the caller's raw posterUrl and backdropUrl, not the
                // series-filled values.
                redirectToSeriesBlock(this@MainViewModel, mediaId, posterUrl, title, backdropUrl, chatId, messageId, topicId, source)
            }
        }
    }

    fun startRoomCatalogObserver() {
        roomObserverJob?.cancel()
        roomObserverJob = viewModelScope.launch(Dispatchers.IO) {
            roomCatalogObserverBlock(this@MainViewModel)
        }
    }
}
