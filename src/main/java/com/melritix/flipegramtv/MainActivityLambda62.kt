/*
 * Runs the detail screens' callbacks that are bound to the item each screen was opened for.
 * classId picks the action, and the single untyped argument is cast to the type that action needs,
 * so a mismatched argument throws ClassCastException. Ids 0 and 4 save a new poster path. Id 1 and
 * every id above 4 save a corrected item's metadata. Ids 2 and 3 play an episode: 2 warms the
 * stream and plays with prebuffering, while 3 skips prebuffering and passes the ready stream, with
 * the resume position, to MainActivityLambda101 id 1.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.SourceResolver
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails

/**
 * Each instance is bound to one activity and one item at construction. MainActivity builds new
 * instances on each composition of the detail branches.
 */
class MainActivityLambda62(
    private val activity: MainActivity,
    private val item: MediaItem,
    private val classId: Int
) : Function1<Any?, Unit> {

    // classId selects which of the shared callbacks this instance performs
    override fun invoke(poster: Any?) {
    when (classId) {
        0 -> {
            val url = poster as String
            activity.viewModel.updateItemPoster(item, url)
        }
        1 -> {
            // If no manual override is saved for the original item's id, the TMDB id becomes 0 and
            // the original title becomes empty. The lookup uses the id the screen was opened with,
            // not the reported item's id. A null director becomes empty.
            val details = (poster as MediaItem).let {
                // The screens report the corrected item; its TMDB id and original title are the
                // ones the correction saved.
                val saved = ManualMetadataManager.getOverride(item.id)
                TmdbProductionDetails(saved?.tmdbId ?: 0, it.title, saved?.originalTitle ?: "", overview = it.overview, posterUrl = it.posterUrl,
                    backdropUrl = it.backdropUrl, releaseYear = it.releaseYear, rating = it.rating, genres = it.genres, durationText = it.durationText,
                    durationMs = it.durationMs, isSeries = it.isSeries, director = it.director ?: "", cast = it.cast, logoUrl = it.logoUrl)
            }
            activity.viewModel.updateItemFullMetadata(item, details)
        }
        2 -> {
            val ep = poster as EpisodeItem
            // The source is resolved with the device's free space in MB taken into account. Below,
            // its non-zero message id, non-empty stream URL and non-empty file name take the place
            // of the episode's own values.
            val bestSource = SourceResolver.INSTANCE.resolvePlayableSource(ep, SourceResolver.INSTANCE.getFreeSpaceMB(activity))
            // StreamWarmup runs only when the resolved file id is positive.
            if (bestSource.fileId > 0) {
                StreamWarmup.warm(bestSource.fileId, bestSource.fileSize, 0L)
            }
            val epItem = MediaItem(
                id = ep.id,
                title = ep.title,
                overview = ep.caption,
                posterUrl = "",
                backdropUrl = "",
                chatId = ep.chatId,
                messageId = if (bestSource.messageId != 0L) bestSource.messageId else ep.messageId,
                fileId = bestSource.fileId,
                fileSize = bestSource.fileSize,
                durationMs = ep.durationSeconds * 1000L,
                videoStreamUrl = if (bestSource.streamUrl.isNotEmpty()) bestSource.streamUrl else ep.streamUrl,
                multipartJson = ep.multipartJson
            )
            // Resume only from unfinished progress past the first second
            val entry = activity.viewModel.watchHistory.value.find { it.mediaId == ep.id }
            // Example: an unfinished entry at 1000 ms gives 0, one at 1500 ms gives 1500, and a
            // completed entry gives 0 at any position.
            val lastPos = if (entry != null && !entry.isCompleted && entry.lastPositionMs > 1000L) entry.lastPositionMs else 0L
            val showTitle = item.title.trim()
            val epTitle = ep.title.trim()
            // Example: show "Dark" with episode "dark S01E02" keeps the episode title, because the
            // prefix match ignores case. Episode "S01E02" becomes "Dark - S01E02". A blank show
            // title leaves the episode title unchanged.
            val finalTitle = if (showTitle.isNotEmpty() && !epTitle.startsWith(showTitle, ignoreCase = true)) "$showTitle - $epTitle" else epTitle
            // An empty poster falls back to the backdrop, and an empty backdrop falls back to the
            // poster. A null logo becomes empty. This path prebuffers and passes no onReady.
            activity.viewModel.startPlayback(
                fileId = bestSource.fileId,
                title = finalTitle,
                mediaId = ep.id,
                posterUrl = item.posterUrl.ifEmpty { item.backdropUrl },
                isSeries = true,
                topicId = item.topicId,
                chatId = ep.chatId,
                messageId = if (bestSource.messageId != 0L) bestSource.messageId else ep.messageId,
                fileSize = bestSource.fileSize,
                durationMs = ep.durationSeconds * 1000L,
                fileName = bestSource.fileName.ifEmpty { ep.fileName },
                backdropUrl = item.backdropUrl.ifEmpty { item.posterUrl },
                channelPosterUrl = item.posterUrl,
                logoUrl = item.logoUrl ?: "",
                startPositionMs = lastPos,
                onPlaybackStarted = { _, _ -> },
                skipPrebuffer = false,
                multipartJson = ep.multipartJson
            )
        }
        3 -> {
            val ep = poster as EpisodeItem
            // Resolves the source the same way as id 2, but without the warm-up.
            val bestSource = SourceResolver.INSTANCE.resolvePlayableSource(ep, SourceResolver.INSTANCE.getFreeSpaceMB(activity))
            val epItem = MediaItem(
                id = ep.id,
                title = ep.title,
                overview = ep.caption,
                posterUrl = "",
                backdropUrl = "",
                chatId = ep.chatId,
                messageId = if (bestSource.messageId != 0L) bestSource.messageId else ep.messageId,
                fileId = bestSource.fileId,
                fileSize = bestSource.fileSize,
                durationMs = ep.durationSeconds * 1000L,
                videoStreamUrl = if (bestSource.streamUrl.isNotEmpty()) bestSource.streamUrl else ep.streamUrl,
                multipartJson = ep.multipartJson
            )
            // Resume only from unfinished progress past the first second
            val entry = activity.viewModel.watchHistory.value.find { it.mediaId == ep.id }
            // Applies the same resume rule and title rule as id 2.
            val lastPos = if (entry != null && !entry.isCompleted && entry.lastPositionMs > 1000L) entry.lastPositionMs else 0L
            val showTitle = item.title.trim()
            val epTitle = ep.title.trim()
            val finalTitle = if (showTitle.isNotEmpty() && !epTitle.startsWith(showTitle, ignoreCase = true)) "$showTitle - $epTitle" else epTitle
            // Differs from id 2 in two ways: skipPrebuffer is true, and onReady hands the ready
            // stream URL and title to MainActivityLambda101 id 1, along with the resume position
            // captured above.
            activity.viewModel.startPlayback(
                fileId = bestSource.fileId,
                title = finalTitle,
                mediaId = ep.id,
                posterUrl = item.posterUrl.ifEmpty { item.backdropUrl },
                isSeries = true,
                topicId = item.topicId,
                chatId = ep.chatId,
                messageId = if (bestSource.messageId != 0L) bestSource.messageId else ep.messageId,
                fileSize = bestSource.fileSize,
                durationMs = ep.durationSeconds * 1000L,
                fileName = bestSource.fileName.ifEmpty { ep.fileName },
                backdropUrl = item.backdropUrl.ifEmpty { item.posterUrl },
                channelPosterUrl = item.posterUrl,
                logoUrl = item.logoUrl ?: "",
                startPositionMs = lastPos,
                onPlaybackStarted = { _, _ -> },
                skipPrebuffer = true,
                multipartJson = ep.multipartJson,
                onReady = { url, title -> MainActivityLambda101(activity, lastPos, 1).invoke(url, title) }
            )
        }
        // Performs the same poster update as id 0; the series screen uses this id.
        4 -> {
            val newPosterPath = poster as String
            activity.viewModel.updateItemPoster(item, newPosterPath)
        }
        else -> {
            // Reached by any classId other than 0 to 4. The series screen uses 5, and this branch
            // does what id 1 does.
            val details = (poster as MediaItem).let {
                // The screens report the corrected item; its TMDB id and original title are the
                // ones the correction saved.
                val saved = ManualMetadataManager.getOverride(item.id)
                TmdbProductionDetails(saved?.tmdbId ?: 0, it.title, saved?.originalTitle ?: "", overview = it.overview, posterUrl = it.posterUrl,
                    backdropUrl = it.backdropUrl, releaseYear = it.releaseYear, rating = it.rating, genres = it.genres, durationText = it.durationText,
                    durationMs = it.durationMs, isSeries = it.isSeries, director = it.director ?: "", cast = it.cast, logoUrl = it.logoUrl)
            }
            activity.viewModel.updateItemFullMetadata(item, details)
        }
    }
}
}
