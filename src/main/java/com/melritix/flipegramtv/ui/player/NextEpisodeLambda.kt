/*
 * Holds all the values the episode-advance functions need and runs one of them when invoked: the
 * next item, resume position and durations, watch key, DAO, titles, url and navigation callback.
 * The primary constructor takes an explicit kind. The secondary one takes its arguments in the
 * functions' own parameter order and fixes kind at 2, so objects made through it always take the
 * V2 path.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.ui.player.v2.proceedToNextEpisode as proceedToNextEpisodeV2

/**
 * Moves on to the next episode; [kind] 0 and 1 use the classic player, any other value the V2 player.
 */
class NextEpisodeLambda(
    val nextEpisode: EpisodeItem,
    val positionMs: Long,
    val watchKey: String,
    val onNavigate: Function1<*, *>,
    val positionState: ParcelableSnapshotMutableLongState,
    val watchProgressDao: WatchProgressDao,
    val title: String,
    val itemTitle: String,
    val isTvShow: Boolean,
    val episodeIndex: Int,
    val resumeDuration: Long,
    val resumeTotalDuration: Long,
    val externalSeasonIndex: Int,
    val url: String,
    val kind: Int
) : () -> Unit {

    /**
     * Field order here differs from the call order used in invoke. This constructor maps each
     * argument to its place in the primary constructor and passes 2 as kind.
     */
    constructor(
        episodeIndex: Int,
        externalSeasonIndex: Int,
        positionMs: Long,
        resumeDuration: Long,
        resumeTotalDuration: Long,
        positionState: ParcelableSnapshotMutableLongState,
        watchProgressDao: WatchProgressDao,
        nextEpisode: EpisodeItem,
        watchKey: String,
        title: String,
        itemTitle: String,
        url: String,
        onNavigate: Function1<*, *>,
        isTvShow: Boolean
    ) : this(
        nextEpisode, positionMs, watchKey, onNavigate, positionState, watchProgressDao, title, itemTitle,
        isTvShow, episodeIndex, resumeDuration, resumeTotalDuration, externalSeasonIndex, url, 2
    )

    override fun invoke() {
        // The kind 0 and kind 1 branches are identical. All three branches pass the same fourteen
        // arguments in the same order and differ only in which proceedToNextEpisode they call.
        when (kind) {
            0 -> {
                proceedToNextEpisode(episodeIndex, externalSeasonIndex, positionMs, resumeDuration, resumeTotalDuration, positionState, watchProgressDao, nextEpisode, watchKey, title, itemTitle, url, onNavigate, isTvShow)
            }
            1 -> {
                proceedToNextEpisode(episodeIndex, externalSeasonIndex, positionMs, resumeDuration, resumeTotalDuration, positionState, watchProgressDao, nextEpisode, watchKey, title, itemTitle, url, onNavigate, isTvShow)
            }
            else -> {
                proceedToNextEpisodeV2(episodeIndex, externalSeasonIndex, positionMs, resumeDuration, resumeTotalDuration, positionState, watchProgressDao, nextEpisode, watchKey, title, itemTitle, url, onNavigate, isTvShow)
            }
        }
    }
}
