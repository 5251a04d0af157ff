// SuspendLambda and ParcelableSnapshotMutableLongState are internal to their libraries.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ParcelableSnapshotMutableLongState
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.ui.player.v2.VideoPlayerScreenV2Kt
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Runs a ten-second auto-next countdown as a coroutine, then hands off to the next episode.
 * invokeSuspend is a resumable state machine keyed by label. It sets the shared countdown state to
 * 10, waits 100 ms and requests focus for the auto-next control. It then lowers the count once per
 * second until it reaches 0, and calls proceedToNextEpisode on VideoPlayerScreen or
 * VideoPlayerScreenV2, as variant chooses. invoke builds a fresh copy through create and starts it
 * at label 0. Apart from shouldShowAutoNext, the focus requester and the countdown state, the
 * captured values are only passed on to create and the proceed call.
 */
class AutoNextCountdownLambda : SuspendLambda, Function2<Any?, Any?, Any?> {

    /**
     * Resume point. 0 means not started, 1 means after the first 100 ms wait, and 2 means after a
     * one-second tick. Any other value makes invokeSuspend throw.
     */
    var label = 0
    /**
     * Selects both the proceed function at the end and which constructor create calls. It is set
     * only by the constructors.
     */
    private val variant: Int
    /**
     * When false, invokeSuspend returns at once: the countdown is not touched and no next episode
     * is started.
     */
    private val shouldShowAutoNext: Boolean
    private val autoNextFocusRequester: FocusRequester
    /**
     * Compose state that is written here every second. Other code can also write it, and the loop
     * reads it again before each tick.
     */
    private val autoNextCountdown: MutableIntState
    /**
     * From here on, the values are only carried into the proceedToNextEpisode call and into copies
     * made by create.
     */
    private val nextEpisode: EpisodeItem
    private val expectedDurationMs: Long
    private val mediaId: String
    private val onPlayNextEpisode: Function1<*, *>
    private val totalPlaybackDurationMs: ParcelableSnapshotMutableLongState
    private val watchProgressDao: WatchProgressDao
    private val videoTitle: String
    private val thumbnailUrl: String
    private val isSeries: Boolean
    private val topicId: Int
    private val chatId: Long
    private val messageId: Long
    private val fileId: Int
    private val videoUrl: String

    /** Variant 0: when the countdown ends, proceeds through VideoPlayerScreen. */
    constructor(
        shouldShowAutoNext: Boolean,
        autoNextFocusRequester: FocusRequester,
        autoNextCountdown: MutableIntState,
        nextEpisode: EpisodeItem,
        expectedDurationMs: Long,
        mediaId: String,
        onPlayNextEpisode: Function1<*, *>,
        totalPlaybackDurationMs: ParcelableSnapshotMutableLongState,
        watchProgressDao: WatchProgressDao,
        videoTitle: String,
        thumbnailUrl: String,
        isSeries: Boolean,
        topicId: Int,
        chatId: Long,
        messageId: Long,
        fileId: Int,
        videoUrl: String,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        // create reads this to rebuild a variant-0 instance with the argument order of this
        // constructor.
        this.variant = 0
        this.shouldShowAutoNext = shouldShowAutoNext
        this.autoNextFocusRequester = autoNextFocusRequester
        this.autoNextCountdown = autoNextCountdown
        this.nextEpisode = nextEpisode
        this.expectedDurationMs = expectedDurationMs
        this.mediaId = mediaId
        this.onPlayNextEpisode = onPlayNextEpisode
        this.totalPlaybackDurationMs = totalPlaybackDurationMs
        this.watchProgressDao = watchProgressDao
        this.videoTitle = videoTitle
        this.thumbnailUrl = thumbnailUrl
        this.isSeries = isSeries
        this.topicId = topicId
        this.chatId = chatId
        this.messageId = messageId
        this.fileId = fileId
        this.videoUrl = videoUrl
    }

    /** Variant 1: when the countdown ends, proceeds through VideoPlayerScreenV2. */
    constructor(
        shouldShowAutoNext: Boolean,
        autoNextFocusRequester: FocusRequester,
        autoNextCountdown: MutableIntState,
        nextEpisode: EpisodeItem,
        expectedDurationMs: Long,
        onPlayNextEpisode: Function1<*, *>,
        totalPlaybackDurationMs: ParcelableSnapshotMutableLongState,
        mediaId: String,
        watchProgressDao: WatchProgressDao,
        videoTitle: String,
        thumbnailUrl: String,
        isSeries: Boolean,
        topicId: Int,
        chatId: Long,
        messageId: Long,
        fileId: Int,
        videoUrl: String,
        completion: Continuation<Any?>?
    ) : super(2, completion) {
        // create reads this to rebuild a variant-1 instance. Here onPlayNextEpisode and
        // totalPlaybackDurationMs come before mediaId.
        this.variant = 1
        this.shouldShowAutoNext = shouldShowAutoNext
        this.autoNextFocusRequester = autoNextFocusRequester
        this.autoNextCountdown = autoNextCountdown
        this.nextEpisode = nextEpisode
        this.expectedDurationMs = expectedDurationMs
        this.onPlayNextEpisode = onPlayNextEpisode
        this.totalPlaybackDurationMs = totalPlaybackDurationMs
        this.mediaId = mediaId
        this.watchProgressDao = watchProgressDao
        this.videoTitle = videoTitle
        this.thumbnailUrl = thumbnailUrl
        this.isSeries = isSeries
        this.topicId = topicId
        this.chatId = chatId
        this.messageId = messageId
        this.fileId = fileId
        this.videoUrl = videoUrl
    }

    /**
     * The value argument is ignored. The copy keeps every captured field and takes the new
     * completion, so it starts at label 0.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return if (variant == 0) {
            // The arguments follow the first constructor's order, with mediaId before
            // onPlayNextEpisode. Swapping the branches would put the wrong values in fields of the
            // same type.
            AutoNextCountdownLambda(
                shouldShowAutoNext,
                autoNextFocusRequester,
                autoNextCountdown,
                nextEpisode,
                expectedDurationMs,
                mediaId,
                onPlayNextEpisode,
                totalPlaybackDurationMs,
                watchProgressDao,
                videoTitle,
                thumbnailUrl,
                isSeries,
                topicId,
                chatId,
                messageId,
                fileId,
                videoUrl,
                completion as Continuation<Any?>
            )
        } else {
            // The arguments follow the second constructor's order, with mediaId after
            // totalPlaybackDurationMs.
            AutoNextCountdownLambda(
                shouldShowAutoNext,
                autoNextFocusRequester,
                autoNextCountdown,
                nextEpisode,
                expectedDurationMs,
                onPlayNextEpisode,
                totalPlaybackDurationMs,
                mediaId,
                watchProgressDao,
                videoTitle,
                thumbnailUrl,
                isSeries,
                topicId,
                chatId,
                messageId,
                fileId,
                videoUrl,
                completion as Continuation<Any?>
            )
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a CoroutineScope, or the cast throws. Each call runs a new instance, so this
        // instance's label is never reused.
        return (create(p1 as CoroutineScope, p2 as Continuation<*>) as AutoNextCountdownLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Marker that a delay returns when it has really suspended. In that case invokeSuspend
        // must return it at once and wait to be resumed.
        val singletons = COROUTINE_SUSPENDED
        if (variant == 0) {
            when (label) {
                0 -> {
                    result.getOrThrow()
                    // With auto-next off, the coroutine ends here and the proceed step never runs.
                    if (!shouldShowAutoNext) return Unit
                    // Starting at 10 gives ten one-second ticks, so about 10.1 s pass, counting
                    // the first 100 ms wait, before the hand-off.
                    autoNextCountdown.intValue = 10
                    label = 1
                    // The short wait comes before the focus request below. When the delay does not
                    // suspend, control falls through to it directly.
                    if (suspend { delay(100L) }.startCoroutineUninterceptedOrReturn(this) == singletons) return singletons
                }
                // Resumed after the 100 ms wait. getOrThrow rethrows a failure such as
                // cancellation. Otherwise control goes on to the focus request, because label is
                // 1.
                1 -> result.getOrThrow()
                2 -> {
                    result.getOrThrow()
                    // Resumed after a one-second tick. This decrement is the one that the loop
                    // body does when the delay returns without suspending.
                    autoNextCountdown.intValue = autoNextCountdown.intValue - 1
                }
                else -> error("call to 'resume' before 'invoke' with coroutine")
            }
        } else {
            when (label) {
                0 -> {
                    result.getOrThrow()
                    if (!shouldShowAutoNext) return Unit
                    autoNextCountdown.intValue = 10
                    label = 1
                    if (suspend { delay(100L) }.startCoroutineUninterceptedOrReturn(this) == singletons) return singletons
                }
                1 -> result.getOrThrow()
                2 -> {
                    result.getOrThrow()
                    autoNextCountdown.intValue = autoNextCountdown.intValue - 1
                }
                else -> error("call to 'resume' before 'invoke' with coroutine")
            }
        }
        // Focus is requested once, before the countdown starts ticking.
        if (label != 2) {
            // label is 0 or 1 here, so focus is requested only once. Any exception from
            // requestFocus is dropped, so the countdown still runs.
            try {
                autoNextFocusRequester.requestFocus()
            } catch (e: Exception) {}
        }
        // A trace from 10: each pass waits one second and subtracts 1, giving 9, 8 and so on down
        // to 0, where the loop ends. If another writer sets the state to 0 or below, the loop
        // stops at its next check and still proceeds.
        while (autoNextCountdown.intValue > 0) {
            // This is set before suspending, so the resume enters branch 2, which decrements and
            // skips the focus request.
            label = 2
            if (suspend { delay(1000L) }.startCoroutineUninterceptedOrReturn(this) == singletons) return singletons
            autoNextCountdown.intValue = autoNextCountdown.intValue - 1
        }
        // The same arguments go to both screens' proceed functions. Only the variant decides which
        // one runs.
        if (variant == 0) {
            VideoPlayerScreenKt.`VideoPlayerScreen$proceedToNextEpisode`(
                topicId, fileId, expectedDurationMs, chatId, messageId,
                totalPlaybackDurationMs, watchProgressDao, nextEpisode,
                mediaId, videoTitle, thumbnailUrl, videoUrl,
                onPlayNextEpisode, isSeries
            )
        } else {
            VideoPlayerScreenV2Kt.`VideoPlayerScreenV2$proceedToNextEpisode`(
                topicId, fileId, expectedDurationMs, chatId, messageId,
                totalPlaybackDurationMs, watchProgressDao, nextEpisode,
                mediaId, videoTitle, thumbnailUrl, videoUrl,
                onPlayNextEpisode, isSeries
            )
        }
        // Reached only after the countdown has reached 0 and the proceed call has returned.
        return Unit
    }
}
