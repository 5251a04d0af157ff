/*
 * Builds a zero-argument action that saves the current watch progress and then hands the stream to
 * an outside player. One of two public constructors chooses the branch through the private
 * classId. The first constructor takes a () -> Unit callback, and the second takes a (Boolean) ->
 * Unit callback. Each branch reads the playback position and works out a duration to save. It then
 * launches a progress save on the IO dispatcher, halts local playback and calls
 * openInExternalPlayer with the captured position. The save is launched without being awaited, so
 * the external player can open before it finishes.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context

import androidx.media3.exoplayer.ExoPlayer

import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.data.db.WatchProgressDao

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The callback is stored as Function<*> so both callback shapes share one field, and invoke casts
 * it back according to classId.
 */
class OpenInExternalPlayerAction private constructor(
    // 0: stops the player and calls a () -> Unit; 1: calls a (Boolean) -> Unit, pauses the player and leaves the player screen
    private val classId: Int,
    private val player: ExoPlayer,
    private val knownDuration: Long,
    private val mediaId: String,
    private val function: Function<*>,
    private val context: Context,
    private val url: String,
    private val title: String,
    private val watchProgressDao: WatchProgressDao,
    private val userId: String,
    private val flag: Boolean,
    private val index: Int,
    private val savedPosition: Long,
    private val savedDuration: Long,
    private val mode: Int
) : Function0<Unit> {

    /**
     * Selects branch 0, where the callback runs after the player is stopped and just before the
     * external player is opened.
     */
    constructor(
        player: ExoPlayer,
        knownDuration: Long,
        mediaId: String,
        function: Function0<Unit>,
        context: Context,
        url: String,
        title: String,
        watchProgressDao: WatchProgressDao,
        userId: String,
        flag: Boolean,
        index: Int,
        savedPosition: Long,
        savedDuration: Long,
        mode: Int
    ) : this(
        0,
        player,
        knownDuration,
        mediaId,
        function,
        context,
        url,
        title,
        watchProgressDao,
        userId,
        flag,
        index,
        savedPosition,
        savedDuration,
        mode
    )

    /**
     * Selects branch 1, where the callback is called with false before anything else happens in
     * invoke.
     */
    constructor(
        function: Function1<Boolean, Unit>,
        player: ExoPlayer,
        knownDuration: Long,
        mediaId: String,
        context: Context,
        url: String,
        title: String,
        watchProgressDao: WatchProgressDao,
        userId: String,
        flag: Boolean,
        index: Int,
        savedPosition: Long,
        savedDuration: Long,
        mode: Int
    ) : this(
        1,
        player,
        knownDuration,
        mediaId,
        function,
        context,
        url,
        title,
        watchProgressDao,
        userId,
        flag,
        index,
        savedPosition,
        savedDuration,
        mode
    )

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (this.classId) {
            0 -> {
                val function = this.function as Function0<*>
                // Captured before stop() and used both for the saved progress and as the position
                // passed to openInExternalPlayer.
                val currentPos = this.player.getCurrentPosition()
                var durationToSave = this.knownDuration
                // The player's own duration wins when it is positive, and otherwise a positive
                // knownDuration is kept. For example, an unknown player duration (media3 reports a
                // negative value) with knownDuration 5400000 saves 5400000, while knownDuration -1
                // becomes 0 and the save is skipped.
                if (this.player.getDuration() > 0) {
                    durationToSave = this.player.getDuration()
                } else if (durationToSave <= 0) {
                    durationToSave = 0L
                }

                // No progress is written for an empty mediaId or when no positive duration was
                // found.
                if (this.mediaId.length > 0 && durationToSave > 0) {
                    // A new scope is made on each call and its Job is discarded. The last argument
                    // here is 1, where branch 1 passes 3.
                    CoroutineScope(Dispatchers.IO).launch(
                        block = VideoPlayerProgressSaver(
                            this.watchProgressDao,
                            this.mediaId,
                            this.title,
                            this.userId,
                            currentPos,
                            durationToSave,
                            this.flag,
                            this.index,
                            this.savedPosition,
                            this.savedDuration,
                            this.mode,
                            this.url,
                            null,
                            1
                        )
                    )
                }

                // Any exception from stop() is swallowed, so the callback and the external launch
                // still run.
                try {
                    this.player.stop()
                } catch (e: Exception) {
                }

                function.invoke()
                openInExternalPlayer(
                    this.context,
                    this.url,
                    this.title,
                    currentPos
                )
            }
            else -> {
                (this.function as Function1<Boolean, Unit>).invoke(false)
                // Unlike branch 0, the callback has already been invoked before the position is
                // read.
                val currentPos = this.player.getCurrentPosition()
                var durationToSave = this.knownDuration
                if (this.player.getDuration() > 0) {
                    durationToSave = this.player.getDuration()
                } else if (durationToSave <= 0) {
                    durationToSave = 0L
                }

                if (this.mediaId.length > 0 && durationToSave > 0) {
                    CoroutineScope(Dispatchers.IO).launch(
                        block = VideoPlayerProgressSaver(
                            this.watchProgressDao,
                            this.mediaId,
                            this.title,
                            this.userId,
                            currentPos,
                            durationToSave,
                            this.flag,
                            this.index,
                            this.savedPosition,
                            this.savedDuration,
                            this.mode,
                            this.url,
                            null,
                            3
                        )
                    )
                }

                try {
                    // This branch pauses instead of stopping, and failures are likewise ignored.
                    this.player.pause()
                } catch (e: Exception) {
                }

                // The exit call runs only when context is a MainActivity with a non-null
                // viewModel, and otherwise it is skipped without error.
                val mainActivity = this.context as? MainActivity
                mainActivity?.viewModel?.onExitPlayer(true)

                openInExternalPlayer(
                    this.context,
                    this.url,
                    this.title,
                    currentPos
                )
            }
        }
    }
}
