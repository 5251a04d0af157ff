/*
 * Adds the keep-screen-on window flag when the effect starts. It then returns a
 * DisposeExoPlayerEffect built from every captured value. That way the player, start position and
 * index, progress DAO, titles, timestamps, poster path, episode and playback job all reach the
 * dispose handler.
 */
package com.melritix.flipegramtv.ui.player

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import kotlinx.coroutines.Job

/** Disposable effect that keeps the screen on and hands the captured state to the dispose handler. */
class KeepScreenOnEffect(
    val activity: Activity?,
    val player: ExoPlayer,
    val initialPosition: Long,
    val initialIndex: Int,
    val context: Context,
    val mediaId: String,
    val watchProgressDao: WatchProgressDao,
    val title: String,
    val subtitle: String,
    val isEpisode: Boolean,
    val episodeIndex: Int,
    val firstTimestamp: Long,
    val secondTimestamp: Long,
    val posterPath: String,
    val episode: EpisodeItem,
    val playbackState: MutableState<Job?>
) : (DisposableEffectScope) -> Any? {

    override fun invoke(scope: DisposableEffectScope): Any? {
        val activity = activity
        // The activity and its window may each be null. In that case no flag is set, but a dispose
        // handler is still returned.
        if (activity != null) {
            val window = activity.window
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
        // The arguments go in the same order as this class's constructor, so a new field must be
        // added in both places.
        return DisposeExoPlayerEffect(
            activity, player, initialPosition, initialIndex, context, mediaId, watchProgressDao, title,
            subtitle, isEpisode, episodeIndex, firstTimestamp, secondTimestamp, posterPath, episode, playbackState
        )
    }
}
