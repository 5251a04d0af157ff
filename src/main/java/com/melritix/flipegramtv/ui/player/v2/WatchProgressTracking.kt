/*
 * Writes watch-progress rows through WatchProgressDao. tickWatchProgress polls the ExoPlayer every
 * 5 seconds while it is playing and passes the position and duration to saveWatchProgressOnExit on
 * the IO dispatcher; that same function also serves as the exit save. The two completion writers
 * record the finished item at its full duration. They then write a second, unfinished row at
 * position 0, stamped one second later so it is the newer of the two entries.
 */
package com.melritix.flipegramtv.ui.player.v2

import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Marks the current item completed, with its position set to the full duration. The next episode
 * is seeded only for series items that have one.
 */
internal suspend fun saveEpisodeProgress(
    dao: WatchProgressDao,
    mediaId: String,
    videoTitle: String,
    thumbnailUrl: String,
    resolvedDurationMs: Long,
    isSeriesItem: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int,
    streamUrl: String,
    nextEpisode: EpisodeItem?
) {
    dao.saveProgress(
        WatchProgressEntity(
            mediaId = mediaId,
            title = videoTitle,
            thumbnailPath = thumbnailUrl,
            lastPositionMs = resolvedDurationMs,
            totalDurationMs = resolvedDurationMs,
            updatedAt = System.currentTimeMillis(),
            isSeries = isSeriesItem,
            topicId = topicId,
            chatId = chatId,
            messageId = messageId,
            fileId = fileId,
            videoStreamUrl = streamUrl,
            isCompleted = true
        )
    )

    // Non-series items and a missing next episode stop here, leaving only the completion row.
    if (!isSeriesItem || nextEpisode == null) return

    // The next episode starts at 0 ms, and its duration is converted from seconds to milliseconds:
    // for example, 1,500 s gives 1,500,000 ms. Its timestamp is one second ahead of the row above.
    dao.saveProgress(
        WatchProgressEntity(
            mediaId = nextEpisode.id,
            title = nextEpisode.title,
            thumbnailPath = thumbnailUrl,
            lastPositionMs = 0L,
            totalDurationMs = nextEpisode.durationSeconds * 1_000L,
            updatedAt = System.currentTimeMillis() + 1000L,
            isSeries = true,
            topicId = nextEpisode.topicId,
            chatId = nextEpisode.chatId,
            messageId = nextEpisode.messageId,
            fileId = nextEpisode.fileId,
            videoStreamUrl = nextEpisode.streamUrl,
            isCompleted = false
        )
    )
}

/**
 * Does the same completion write as saveEpisodeProgress, but always writes the second row from the
 * completedEpisode argument, with no series or null check.
 */
internal suspend fun saveCompletedEpisodeForAutoNext(
    dao: WatchProgressDao,
    mediaId: String,
    videoTitle: String,
    thumbnailUrl: String,
    resolvedDurationMs: Long,
    isSeriesItem: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int,
    streamUrl: String,
    completedEpisode: EpisodeItem
) {
    dao.saveProgress(
        WatchProgressEntity(
            mediaId = mediaId,
            title = videoTitle,
            thumbnailPath = thumbnailUrl,
            lastPositionMs = resolvedDurationMs,
            totalDurationMs = resolvedDurationMs,
            updatedAt = System.currentTimeMillis(),
            isSeries = isSeriesItem,
            topicId = topicId,
            chatId = chatId,
            messageId = messageId,
            fileId = fileId,
            videoStreamUrl = streamUrl,
            isCompleted = true
        )
    )

    // Written with isSeries true, position 0 and isCompleted false whatever isSeriesItem is, and
    // stamped 1,000 ms after the current time.
    dao.saveProgress(
        WatchProgressEntity(
            mediaId = completedEpisode.id,
            title = completedEpisode.title,
            thumbnailPath = thumbnailUrl,
            lastPositionMs = 0L,
            totalDurationMs = completedEpisode.durationSeconds * 1_000L,
            updatedAt = System.currentTimeMillis() + 1000L,
            isSeries = true,
            topicId = completedEpisode.topicId,
            chatId = completedEpisode.chatId,
            messageId = completedEpisode.messageId,
            fileId = completedEpisode.fileId,
            videoStreamUrl = completedEpisode.streamUrl,
            isCompleted = false
        )
    )
}

/**
 * Writes the position reached, stamped with the current time; past 90% of a known duration it
 * counts as completed, the rule the detail screen reads.
 */
internal suspend fun saveWatchProgressOnExit(
    dao: WatchProgressDao,
    mediaId: String,
    videoTitle: String,
    thumbnailUrl: String,
    positionMs: Long,
    durationMs: Long,
    isSeries: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int,
    streamUrl: String
) {
    // Example: a durationMs of 3,600,000 needs a positionMs of at least 3,240,000 to count as
    // completed. A durationMs of 0 or less never counts as completed.
    dao.saveProgress(
        WatchProgressEntity(
            mediaId = mediaId,
            title = videoTitle,
            thumbnailPath = thumbnailUrl,
            lastPositionMs = positionMs,
            totalDurationMs = durationMs,
            updatedAt = System.currentTimeMillis(),
            isSeries = isSeries,
            topicId = topicId,
            chatId = chatId,
            messageId = messageId,
            fileId = fileId,
            videoStreamUrl = streamUrl,
            isCompleted = durationMs > 0L && positionMs >= durationMs * 0.9
        )
    )
}

/**
 * Runs until the calling coroutine is cancelled. The loop never exits on its own, so cancellation
 * at one of the delays is the only way it ends.
 */
internal suspend fun tickWatchProgress(
    exoPlayer: ExoPlayer,
    stableMediaId: String,
    durationMs: Long,
    watchProgressDao: WatchProgressDao,
    title: String,
    thumbnailUrl: String,
    isSeries: Boolean,
    topicId: Int,
    chatId: Long,
    messageId: Long,
    fileId: Int,
    streamUrl: String
) {
        // The first check waits a full 5 seconds, so nothing is saved sooner than that after the
        // ticker starts.
        delay(5_000L)
        // Persists the playback position every 5 seconds while the player is playing.
        while (true) {
            if (exoPlayer.isPlaying && stableMediaId.isNotEmpty()) {
                // ExoPlayer reports an unknown duration as C.TIME_UNSET, which is negative. Until
                // the player knows the real duration, the durationMs argument is used instead.
                val durationCurrent = if (exoPlayer.duration > 0) exoPlayer.duration else durationMs
                val position = exoPlayer.currentPosition
                // Nothing is written when the position is one second or less, or when neither
                // source gives a positive duration.
                if (position > 1_000L && durationCurrent > 0) {
                    // Only the database write moves to the IO dispatcher. The player is read on
                    // the caller's thread, which is where ExoPlayer expects to be accessed.
                    withContext(Dispatchers.IO) {
                        saveWatchProgressOnExit(
                            watchProgressDao,
                            stableMediaId,
                            title,
                            thumbnailUrl,
                            position,
                            durationCurrent,
                            isSeries,
                            topicId,
                            chatId,
                            messageId,
                            fileId,
                            streamUrl
                        )
                    }
                }
            }
            delay(5_000L)
        }
}
