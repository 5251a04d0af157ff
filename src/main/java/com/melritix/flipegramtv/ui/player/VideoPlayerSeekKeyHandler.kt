/*
 * Handles key-down events by mapping left/rewind and right/fast-forward to the same
 * performDebouncedSeek call VideoPlayerKeyHandler uses, up to a focus change, and the confirm keys
 * to proceedToNextEpisode. Every seek key and up first requests focus on focusRequester and calls
 * showPlaybackHud. Unlike VideoPlayerKeyHandler, it has no error or menu guard, no step keys and
 * no back or play/pause handling, so those keys return false for another handler.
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

/**
 * Its seek state holders are the same kinds VideoPlayerKeyHandler passes to performDebouncedSeek.
 * Giving both handlers the same instances lets one run of seek presses continue across both.
 */
class VideoPlayerSeekKeyHandler(
    private val focusRequester: FocusRequester,
    private val lastInteractionTimeState: MutableLongState,
    private val isPlaybackHudVisibleState: MutableState<Boolean>,
    private val nextEpisode: EpisodeItem?,
    private val expectedDurationMs: Long,
    private val mediaId: String,
    private val onPlayNextEpisode: ((EpisodeItem) -> Unit)?,
    private val totalPlaybackDurationMsState: MutableLongState,
    private val watchProgressDao: WatchProgressDao,
    private val videoTitle: String,
    private val thumbnailUrl: String,
    private val isSeries: Boolean,
    private val topicId: Int,
    private val chatId: Long,
    private val messageId: Long,
    private val fileId: Int,
    private val videoUrl: String,
    private val exoPlayer: ExoPlayer,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val lastSeekDirectionState: MutableIntState,
    private val lastSeekTimestampState: MutableLongState,
    private val seekFeedbackDirectionState: MutableState<Int?>,
    private val consecutiveSeekCountState: MutableIntState,
    private val pendingSeekTargetMsState: MutableState<Long?>,
    private val seekOriginPosMsState: MutableLongState,
    private val seekAccumulatedDeltaMsState: MutableLongState,
    private val seekDebounceJobState: MutableState<Job?>
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        // Only ACTION_DOWN goes further; every other action returns false without touching any
        // state.
        if (nativeEvent.action != AndroidKeyEvent.ACTION_DOWN) return false

        // The time is stamped for every key-down, including keys that end up declined by the final
        // return false.
        lastInteractionTimeState.longValue = System.currentTimeMillis()
        
        when (nativeEvent.keyCode) {
            AndroidKeyEvent.KEYCODE_DPAD_LEFT,
            AndroidKeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Focus is requested before the seek, so later key events go to the element
                // focusRequester is attached to.
                focusRequester.requestFocus()
                showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                // This is the same call and shared state as the backward seek in
                // VideoPlayerKeyHandler, with isForward = false.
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
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT,
            AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                focusRequester.requestFocus()
                showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                // The forward counterpart passes the same state holders with isForward = true.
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
            // Up performs no playback action; it only moves focus and calls showPlaybackHud.
            AndroidKeyEvent.KEYCODE_DPAD_UP -> {
                focusRequester.requestFocus()
                showPlaybackHud(isPlaybackHudVisibleState, lastInteractionTimeState)
                return true
            }
            AndroidKeyEvent.KEYCODE_DPAD_CENTER,
            AndroidKeyEvent.KEYCODE_ENTER,
            AndroidKeyEvent.KEYCODE_NUMPAD_ENTER -> {
                // Confirm always calls proceedToNextEpisode and consumes the key. It passes
                // nextEpisode even when null and makes no isSeries or callback check first.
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
        // Back, down, play/pause, menu and the step keys are declined here so another handler can
        // act on them.
        return false
    }
}
