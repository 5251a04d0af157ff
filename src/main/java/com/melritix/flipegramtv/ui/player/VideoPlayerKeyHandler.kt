/*
 * Turns remote-control and keyboard key presses into player actions on a Compose video screen. It
 * is a function object that takes a Compose KeyEvent and returns whether the event was consumed.
 * Each call reads the underlying Android key event and acts only on ACTION_DOWN, so every other
 * action falls through as unhandled. When the auto-next overlay flag is set, it handles back and
 * the confirm keys first. Every other key then goes through one when block that seeks, toggles
 * playback, opens the menu, moves focus or exits. Mutable UI state lives in the Compose state
 * holders passed in, which this class writes and the screen composition reads.
 */
package com.melritix.flipegramtv.ui.player

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.media3.exoplayer.ExoPlayer
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Apart from its constructor values the class keeps no fields. Flags such as shouldShowAutoNext,
 * isSeries and nextEpisode are read-only vals, so a change to any of them needs a new instance.
 * Every change this class makes goes into the passed MutableState, MutableIntState and
 * MutableLongState holders, so those same holders must be the ones the screen reads for the change
 * to show.
 */
class VideoPlayerKeyHandler(
    private val shouldShowAutoNext: Boolean,
    private val focusRequester: FocusRequester,
    private val exoPlayer: ExoPlayer,
    private val isSeries: Boolean,
    private val nextEpisode: EpisodeItem?,
    private val setMenuOpen: (Boolean) -> Unit,
    private val onPlayNextEpisode: ((EpisodeItem) -> Unit)?,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val errorMessageState: MutableState<String?>,
    private val showMenuOverlayState: MutableState<Boolean>,
    private val lastInteractionTimeState: MutableLongState,
    private val autoNextDismissedState: MutableState<Boolean>,
    private val expectedDurationMs: Long,
    private val mediaId: String,
    private val totalPlaybackDurationMsState: MutableLongState,
    private val watchProgressDao: WatchProgressDao,
    private val videoTitle: String,
    private val thumbnailUrl: String,
    private val topicId: Int,
    private val chatId: Long,
    private val messageId: Long,
    private val fileId: Int,
    private val videoUrl: String,
    private val isPlaybackHudVisibleState: MutableState<Boolean>,
    private val context: android.content.Context,
    private val onBack: () -> Unit,
    private val isExitingState: MutableState<Boolean>,
    private val seekNoticeJobState: MutableState<Job?>,
    private val seekNoticeTextState: MutableState<String?>,
    private val lastSeekDirectionState: MutableIntState,
    private val lastSeekTimestampState: MutableLongState,
    private val seekFeedbackDirectionState: MutableState<Int?>,
    private val consecutiveSeekCountState: MutableIntState,
    private val pendingSeekTargetMsState: MutableState<Long?>,
    private val seekOriginPosMsState: MutableLongState,
    private val seekAccumulatedDeltaMsState: MutableLongState,
    private val seekDebounceJobState: MutableState<Job?>,
    private val nextEpisodeFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    // Returning true tells Compose the key was handled and stops it from propagating further.
    // Returning false leaves the event for other key handlers.
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        // While an error message is set or the menu overlay is showing, every key is declined
        // before anything else runs. In that case not even the interaction time is updated.
        if (errorMessageState.value != null || showMenuOverlayState.value) return false

        // Record interaction time on any key press
        if (keyEvent.nativeKeyEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            // The time is stamped before the key is matched, so a key-down this handler later
            // declines still counts as interaction.
            lastInteractionTimeState.longValue = System.currentTimeMillis()
        }

        // If Auto-Next overlay is visible, intercept keys
        if (shouldShowAutoNext && nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            // Only back and the confirm keys are intercepted here. Any other key drops through to
            // the normal handling below even while the overlay is shown.
            when (nativeEvent.keyCode) {
                AndroidKeyEvent.KEYCODE_BACK -> {
                    // Back dismisses the overlay and returns focus to focusRequester. It never
                    // reaches the back case further down, so this press does not exit the player.
                    autoNextDismissedState.value = true
                    focusRequester.requestFocus()
                    return true
                }
                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                AndroidKeyEvent.KEYCODE_ENTER,
                AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Unlike the MEDIA_NEXT case, no null or isSeries check is made here.
                    // nextEpisode and isSeries go to proceedToNextEpisode as they are, and the key
                    // is consumed either way.
                    proceedToNextEpisode(
                        topicId = topicId,
                        fileId = fileId,
                        expectedDurationMs = expectedDurationMs,
                        chatId = chatId,
                        messageId = messageId,
                        totalPlaybackDurationMsState = totalPlaybackDurationMsState,
                        watchProgressDao = watchProgressDao,
                        nextEpisode = nextEpisode,
                        mediaId = mediaId,
                        videoTitle = videoTitle,
                        thumbnailUrl = thumbnailUrl,
                        videoUrl = videoUrl,
                        onPlayNextEpisode = onPlayNextEpisode,
                        isSeries = isSeries
                    )
                    return true
                }
            }
        }

        // A held key produces repeated ACTION_DOWN events, so each repeat runs its case again. For
        // the seek keys, that means one performDebouncedSeek call per repeat.
        if (nativeEvent.action == AndroidKeyEvent.ACTION_DOWN) {
            when (nativeEvent.keyCode) {
                // Left, step-back and rewind all seek backward. All the seek state holders are
                // handed together to performDebouncedSeek, so each call works on whatever state
                // the previous press left there.
                AndroidKeyEvent.KEYCODE_DPAD_LEFT,
                AndroidKeyEvent.KEYCODE_MEDIA_STEP_BACKWARD,
                AndroidKeyEvent.KEYCODE_MEDIA_REWIND -> {
                    showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                    performDebouncedSeek(
                        exoPlayer = exoPlayer,
                        expectedDurationMs = expectedDurationMs,
                        coroutineScope = coroutineScope,
                        lastSeekDirectionState = lastSeekDirectionState,
                        lastSeekTimestampState = lastSeekTimestampState,
                        seekFeedbackDirectionState = seekFeedbackDirectionState,
                        consecutiveSeekCountState = consecutiveSeekCountState,
                        pendingSeekTargetMsState = pendingSeekTargetMsState,
                        seekOriginPosMsState = seekOriginPosMsState,
                        seekAccumulatedDeltaMsState = seekAccumulatedDeltaMsState,
                        seekDebounceJobState = seekDebounceJobState,
                        isForward = false
                    )
                    return true
                }
                // Right, step-forward and fast-forward mirror the backward case, differing only in
                // isForward = true.
                AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
                AndroidKeyEvent.KEYCODE_MEDIA_STEP_FORWARD,
                AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                    performDebouncedSeek(
                        exoPlayer = exoPlayer,
                        expectedDurationMs = expectedDurationMs,
                        coroutineScope = coroutineScope,
                        lastSeekDirectionState = lastSeekDirectionState,
                        lastSeekTimestampState = lastSeekTimestampState,
                        seekFeedbackDirectionState = seekFeedbackDirectionState,
                        consecutiveSeekCountState = consecutiveSeekCountState,
                        pendingSeekTargetMsState = pendingSeekTargetMsState,
                        seekOriginPosMsState = seekOriginPosMsState,
                        seekAccumulatedDeltaMsState = seekAccumulatedDeltaMsState,
                        seekDebounceJobState = seekDebounceJobState,
                        isForward = true
                    )
                    return true
                }
                AndroidKeyEvent.KEYCODE_DPAD_CENTER,
                AndroidKeyEvent.KEYCODE_ENTER,
                AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                    // Confirm toggles playback based on exoPlayer.isPlaying at the moment of the
                    // press. It then posts a text notice through the shared notice job and text
                    // holders. For example, pressing while playing pauses and passes the paused
                    // text to triggerNotice.
                    if (exoPlayer.isPlaying) {
                        exoPlayer.pause()
                        showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                        triggerNotice(coroutineScope, seekNoticeJobState, seekNoticeTextState, "⏸ Pausado")
                    } else {
                        exoPlayer.play()
                        showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                        triggerNotice(coroutineScope, seekNoticeJobState, seekNoticeTextState, "▶ Reproduciendo")
                    }
                    return true
                }
                AndroidKeyEvent.KEYCODE_MEDIA_NEXT -> {
                    // The next-track key only advances for a series that has a known next episode.
                    // Otherwise it returns false so the key is left to other handlers.
                    if (isSeries && nextEpisode != null) {
                        proceedToNextEpisode(
                            topicId = topicId,
                            fileId = fileId,
                            expectedDurationMs = expectedDurationMs,
                            chatId = chatId,
                            messageId = messageId,
                            totalPlaybackDurationMsState = totalPlaybackDurationMsState,
                            watchProgressDao = watchProgressDao,
                            nextEpisode = nextEpisode,
                            mediaId = mediaId,
                            videoTitle = videoTitle,
                            thumbnailUrl = thumbnailUrl,
                            videoUrl = videoUrl,
                            onPlayNextEpisode = onPlayNextEpisode,
                            isSeries = isSeries
                        )
                        return true
                    }
                    return false
                }
                // This is the same toggle as confirm but posts no notice. The showPlaybackHud call
                // comes after the toggle in both branches.
                AndroidKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    if (exoPlayer.isPlaying) {
                        exoPlayer.pause()
                    } else {
                        exoPlayer.play()
                    }
                    showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                    return true
                }
                AndroidKeyEvent.KEYCODE_MENU,
                AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                    // Menu and up only call setMenuOpen(true). If showMenuOverlayState becomes
                    // true as a result, the guard at the top then declines all further keys.
                    setMenuOpen(true)
                    return true
                }
                AndroidKeyEvent.KEYCODE_DPAD_DOWN -> {
                    showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                    // Focus moves to the next-episode control only when this is a series with a
                    // next episode and a callback to play it. The request runs in a launched
                    // coroutine rather than inline, and the key is consumed whether or not focus
                    // moves.
                    if (isSeries && nextEpisode != null && onPlayNextEpisode != null) {
                        coroutineScope.launch {
                            nextEpisodeFocusRequester.requestFocus()
                        }
                    }
                    return true
                }
                AndroidKeyEvent.KEYCODE_BACK -> {
                    // Back works in two steps while playing with the HUD shown: the first press
                    // only hides the HUD and refocuses the player. When paused, or when the HUD is
                    // already hidden, it hides the HUD and calls performExit with onBack and
                    // isExitingState. For example, back while paused with the HUD visible exits at
                    // once.
                    if (exoPlayer.isPlaying && isPlaybackHudVisibleState.value) {
                        isPlaybackHudVisibleState.value = false
                        focusRequester.requestFocus()
                    } else {
                        isPlaybackHudVisibleState.value = false
                        performExit(exoPlayer, fileId, context, onBack, isExitingState)
                    }
                    return true
                }
            }
        }
        // This is reached by every non-down event and by down events for keys not matched above.
        return false
    }
}
