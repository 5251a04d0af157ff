/*
 * Translates remote-control key presses into player actions while neither the menu overlay nor an
 * error is showing. Because it implements the Compose key-event function type, an instance can be
 * passed straight to any parameter that expects a (KeyEvent) -> Boolean handler. Returning true
 * consumes the event and false lets it propagate. Play/pause acts on the ExoPlayer directly,
 * seeking is delegated to handleDpadSeek along with all the shared seek state, and the
 * next-episode key hands the playback identifiers to proceedToNextEpisode. The Compose state
 * objects are owned by the caller and are read or written here in place.
 */
package com.melritix.flipegramtv.ui.player.v2

import android.view.KeyEvent

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.media3.exoplayer.ExoPlayer

import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.telegram.EpisodeItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds references, not copies, to the caller's MutableState holders, so writes made through them
 * are seen by the composable that created them. The playback identifiers are passed through
 * unchanged to proceedToNextEpisode.
 */
class VideoPlayerKeyHandler(
    private val exoPlayer: ExoPlayer,
    private val setMenuOpen: (Boolean) -> Unit,
    private val nextEpisode: EpisodeItem?,
    private val onPlayNextEpisode: ((EpisodeItem) -> Unit)?,
    private val onBack: () -> Unit,
    private val showMenuOverlay: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isPlaybackHudVisible: MutableState<Boolean>,
    private val lastInteractionTime: MutableLongState,
    private val coroutineScope: CoroutineScope,
    private val lastSeekTimestamp: MutableLongState,
    private val lastSeekDirection: MutableIntState,
    private val seekFeedbackDirection: MutableState<Int>,
    private val consecutiveSeekCount: MutableIntState,
    private val pendingSeekTargetMs: MutableState<Long>,
    private val seekOriginPosMs: MutableLongState,
    private val seekAccumulatedDeltaMs: MutableLongState,
    private val totalPlaybackDurationMs: MutableLongState,
    private val seekDebounceJob: MutableState<Job?>,
    private val isSeekBuffering: MutableState<Boolean>,
    private val expectedDurationMs: Long,
    private val mediaId: String,
    private val watchProgressDao: WatchProgressDao,
    private val videoTitle: String,
    private val thumbnailUrl: String,
    private val isSeries: Boolean,
    private val topicId: Int,
    private val chatId: Long,
    private val messageId: Long,
    private val fileId: Int,
    private val videoUrl: String
) : (ComposeKeyEvent) -> Boolean {
    override fun invoke(keyEvent: ComposeKeyEvent): Boolean {
        // Key codes come from the underlying Android KeyEvent, which is why android.view.KeyEvent
        // constants are compared rather than Compose Key values.
        val event = keyEvent.nativeKeyEvent
        // Copying the nullable properties to locals lets the null check under MEDIA_NEXT
        // smart-cast them to non-null arguments.
        val nextEpisodeFinal = nextEpisode
        val onPlayNextEpisodeFinal = onPlayNextEpisode
        // While the menu is open or an error message is set, every key returns false, so the
        // overlay's own focus handling receives it.
        if (!showMenuOverlay.value && errorMessage.value == null) {
            // Only key-down acts and the matching key-up is left unconsumed; repeat events from a
            // held key also arrive as ACTION_DOWN, so each one repeats the action.
            if (event.action != KeyEvent.ACTION_DOWN) return false
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    onBack()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // Toggles based on the player's isPlaying, then calls showPlaybackHud with the
                    // shared interaction timestamp.
                    if (exoPlayer.isPlaying) {
                        exoPlayer.pause()
                    } else {
                        exoPlayer.play()
                    }
                    showPlaybackHud(isPlaybackHudVisible, lastInteractionTime)
                    return true
                }

                // Down only calls showPlaybackHud and leaves playback unchanged.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    showPlaybackHud(isPlaybackHudVisible, lastInteractionTime)
                    return true
                }

                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    // Left and rewind share the seek path with direction -1, and right and
                    // fast-forward use +1, so both directions go through the same accumulation and
                    // debounce state.
                    handleDpadSeek(
                        exoPlayer = exoPlayer,
                        coroutineScope = coroutineScope,
                        isPlaybackHudVisible = isPlaybackHudVisible,
                        lastInteractionTime = lastInteractionTime,
                        lastSeekTimestamp = lastSeekTimestamp,
                        lastSeekDirection = lastSeekDirection,
                        seekFeedbackDirection = seekFeedbackDirection,
                        consecutiveSeekCount = consecutiveSeekCount,
                        pendingSeekTargetMs = pendingSeekTargetMs,
                        seekOriginPosMs = seekOriginPosMs,
                        seekAccumulatedDeltaMs = seekAccumulatedDeltaMs,
                        totalPlaybackDurationMs = totalPlaybackDurationMs,
                        seekDebounceJob = seekDebounceJob,
                        isSeekBuffering = isSeekBuffering,
                        directionInt = -1
                    )
                    return true
                }

                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    handleDpadSeek(
                        exoPlayer = exoPlayer,
                        coroutineScope = coroutineScope,
                        isPlaybackHudVisible = isPlaybackHudVisible,
                        lastInteractionTime = lastInteractionTime,
                        lastSeekTimestamp = lastSeekTimestamp,
                        lastSeekDirection = lastSeekDirection,
                        seekFeedbackDirection = seekFeedbackDirection,
                        consecutiveSeekCount = consecutiveSeekCount,
                        pendingSeekTargetMs = pendingSeekTargetMs,
                        seekOriginPosMs = seekOriginPosMs,
                        seekAccumulatedDeltaMs = seekAccumulatedDeltaMs,
                        totalPlaybackDurationMs = totalPlaybackDurationMs,
                        seekDebounceJob = seekDebounceJob,
                        isSeekBuffering = isSeekBuffering,
                        directionInt = 1
                    )
                    return true
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up is consumed here, while opening the menu is left to the caller's
                    // setMenuOpen callback.
                    setMenuOpen(true)
                    return true
                }

                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    // Next is consumed only when a next episode and its callback both exist;
                    // otherwise false lets other handlers see the key.
                    if (nextEpisodeFinal != null && onPlayNextEpisodeFinal != null) {
                        proceedToNextEpisode(
                            topicId = topicId,
                            fileId = fileId,
                            expectedDurationMs = expectedDurationMs,
                            chatId = chatId,
                            messageId = messageId,
                            totalPlaybackDurationMs = totalPlaybackDurationMs,
                            watchProgressDao = watchProgressDao,
                            nextEpisode = nextEpisodeFinal,
                            mediaId = mediaId,
                            videoTitle = videoTitle,
                            thumbnailUrl = thumbnailUrl,
                            videoUrl = videoUrl,
                            onPlayNext = onPlayNextEpisodeFinal,
                            isSeries = isSeries
                        )
                        return true
                    }
                    return false
                }

                else -> return false
            }
        }
        // Reached only when an overlay or error blocks input, because every handled branch returns
        // earlier.
        return false
    }
}
