/*
 * Loads the extra content of a series or saga detail screen and keeps a live stream status line up
 * to date. loadSeriesDetailExtras first resolves metadata on the IO dispatcher into the Compose
 * states passed in. If categories are available, it then fetches TMDB recommendations, matches
 * them against local items from official channels and publishes the result to similarSeries on the
 * main thread. monitorStreamStatus claims stream warmup and then rewrites currentStreamStatus
 * every 500 ms until its coroutine is cancelled.
 */
package com.melritix.flipegramtv.ui.series

import android.content.Context
import android.util.Log

import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.tmdb.TmdbRepository

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadSeriesDetailExtras(
    skipTmdbForSeries: Boolean, categories: List<MediaCategory>, tmdbRepo: TmdbRepository,
    seriesItem: MediaItem, context: Context, db: WatchProgressDatabase, isSaga: Boolean,
    currentTmdbId: androidx.compose.runtime.MutableIntState,
    currentBackdropUrl: androidx.compose.runtime.MutableState<String?>,
    currentLogoUrl: androidx.compose.runtime.MutableState<String?>,
    currentRating: androidx.compose.runtime.MutableState<String?>,
    currentGenres: androidx.compose.runtime.MutableState<String?>,
    currentDirector: androidx.compose.runtime.MutableState<String?>,
    currentCast: androidx.compose.runtime.MutableState<String?>,
    onMetadataChanged: (com.melritix.flipegramtv.data.db.WatchProgressEntity) -> Unit,
    trailerKey: androidx.compose.runtime.MutableState<String?>,
    similarSeries: androidx.compose.runtime.MutableState<List<MediaItem>>
) {
    // When skipping is requested, neither the metadata nor the similar list is loaded, so every
    // state keeps its current value.
    if (skipTmdbForSeries) return
    withContext(Dispatchers.IO) { resolveSeriesMetadata(tmdbRepo, seriesItem, context, db, isSaga, currentTmdbId, currentBackdropUrl, currentLogoUrl, currentRating, currentGenres, currentDirector, currentCast, onMetadataChanged, trailerKey) }
    var localCats = categories

    if (localCats.isEmpty()) {
        // Loads categories with a 3 second limit; any exception, including the timeout, leaves the
        // list empty, and the next check returns.
        try { localCats = kotlinx.coroutines.withTimeout(3000L) { FlipegramRepository.loadActiveCategories(localCats) } } catch (_: Exception) {}
    }
    if (localCats.isEmpty()) return

    withContext(Dispatchers.IO) {
        try {
            var tmdbId = tmdbRepo.resolveTmdbIdForItem(seriesItem, context) ?: 0

            // An unresolved id becomes 0 and ends the similar step, leaving similarSeries
            // unchanged.
            if (tmdbId <= 0) return@withContext

            // isTv is the negation of isSaga, so sagas ask for non-TV recommendations.
            val recs = tmdbRepo.getRecommendationsOrSimilar(tmdbId, isTv = !isSaga)
            if (recs.isEmpty()) return@withContext

            val allLocalItems = mutableListOf<com.melritix.flipegramtv.data.model.MediaItem>()
            localCats.forEach { allLocalItems.addAll(it.items) }
            val realOnlyItems = mutableListOf<com.melritix.flipegramtv.data.model.MediaItem>()

            // Sagas keep items with durationText "Saga" or a channel name containing "Sagas";
            // otherwise series or forum topics are kept. In both cases the item's chatId must pass
            // isOfficialChannel.
            if (isSaga) {
                allLocalItems.forEach { item ->
                    if ((item.durationText == "Saga" || item.channelName.contains("Sagas", ignoreCase = true)) && FirebaseTelemetryManager.isOfficialChannel(item.chatId)) {
                        realOnlyItems.add(item)
                    }
                }
            } else {
                allLocalItems.forEach { item ->
                    if ((item.isSeries() || item.isForumTopic()) && FirebaseTelemetryManager.isOfficialChannel(item.chatId)) {
                        realOnlyItems.add(item)
                    }
                }
            }

            // The current item's id, genres and director go along with the filtered candidates.
            val matched = tmdbRepo.findMatchingLocalItems(recs, realOnlyItems, seriesItem.id, seriesItem.genres, seriesItem.director, context)

            // The Compose state is written on Main, not on the IO dispatcher.
            withContext(Dispatchers.Main) { similarSeries.value = matched }

        } catch(e: Exception) { Log.e("SeriesDetailScreen", "Error cargando similares: ${e.message}") }
    }
}
suspend fun monitorStreamStatus(itemId: Int, streamUrl: String, isSaga: Boolean, app: TeveFlipeApp, dlSpeed: androidx.compose.runtime.MutableFloatState, bufAhead: androidx.compose.runtime.MutableLongState, currentStreamStatus: androidx.compose.runtime.MutableState<String?>) {
    // Only positive ids are claimed.
    if (itemId > 0) StreamWarmup.claim(itemId)
    // Joined streams also claim the warmup of their first piece
    if (streamUrl.startsWith("tdjoin://")) {
        val fids = com.melritix.flipegramtv.data.stream.v3.TeVeJoinedUriParser.parse(android.net.Uri.parse(streamUrl))
        // Only the first part of a joined stream is claimed, after its fileId is narrowed to Int.
        fids.firstOrNull()?.fileId?.let { StreamWarmup.claim(it.toInt()) }
    }
    // There is no exit condition, so the loop stops only when the calling coroutine is cancelled
    // at delay.
    while (true) {
        if (isSaga) {
            val sid = if (streamUrl.startsWith("tdjoin://")) "⚡ V3 Multiparte" else "⚡ V3 Native"
            val s = String.format(Locale.US, "%.1f", dlSpeed.floatValue)
            currentStreamStatus.value = "$sid | $s MB/s | ahead: ${bufAhead.longValue}s"
        } else {
            // Without a V2 session for this item the previous status text stays in place.
            val v2Session = app.streamingServerV2?.getSession(itemId)
            if (v2Session != null) {
                val m = v2Session.getMetrics()
                // Integer division truncates, so 1.9 MiB shows as 1MB.
                val diskMb = m.currentDiskUsageBytes / (1024 * 1024)
                val ramMb = m.currentRamUsageBytes / (1024 * 1024)
                val totalHits = m.cacheHitsRam.get() + m.cacheHitsDisk.get()
                val totalReq = m.segmentsRequested.get()
                // For example, 30 hits out of 40 requests gives 75; with no requests yet it
                // reports 100 instead of dividing by zero.
                val hitRate = if (totalReq > 0) ((totalHits.toDouble() / totalReq) * 100).toInt() else 100
                currentStreamStatus.value = "🚀 V2 Engine | Disco: ${diskMb}MB / 96MB | RAM: ${ramMb}MB | Hit: ${hitRate}% | Seeks: ${m.seeksCount.get()}"
            }
        }
        kotlinx.coroutines.delay(500)
    }
}
