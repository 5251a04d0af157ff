// SuspendLambda is internal to the standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv.ui.player

import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Saves one watch-progress record from captured playback values as a coroutine. invokeSuspend
 * builds a WatchProgressEntity stamped with the current time, then awaits
 * WatchProgressDao.saveProgress and resumes at label 1. The variant chooses one of five copies of
 * this flow, which differ in two ways. Variants 0 and 3 mark the entry completed once currentPos
 * reaches 90% of dur, and all others write false. Variant 0 runs the save through a suspend block,
 * while the others pass this instance as the continuation. invoke builds a fresh copy through
 * create and runs it from label 0.
 */
class SaveProgressLambda(
    private val variant: Int,
    private val watchProgressDao: WatchProgressDao,
    private val mediaId: String,
    private val videoTitle: String,
    private val thumbnailUrl: String,
    private val currentPos: Long,
    private val dur: Long,
    private val isSeries: Boolean,
    private val topicId: Int,
    private val chatId: Long,
    private val messageId: Long,
    private val fileId: Int,
    private val videoUrl: String,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * 0 means the save has not started and 1 means resumed after the save. Any other value makes
     * invokeSuspend throw.
     */
    var label = 0

    /**
     * The value argument is ignored. The copy keeps the variant and every captured value, and
     * starts at label 0 with the new completion.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return SaveProgressLambda(variant, watchProgressDao, mediaId, videoTitle, thumbnailUrl, currentPos, dur, isSeries, topicId, chatId, messageId, fileId, videoUrl, completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p1 must be a CoroutineScope, or the cast throws. The save always runs on a new instance.
        return (create(p1 as CoroutineScope, p2 as Continuation<*>) as SaveProgressLambda).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Returned at once whenever saveProgress really suspends. The coroutine then continues at
        // label 1 when resumed.
        val singletons = COROUTINE_SUSPENDED
        // Only 0 to 3 have their own branches. Every other value takes the last branch, which also
        // writes isCompleted as false.
        when (variant) {
            0 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // The timestamp is taken when the coroutine runs, not when the values were
                        // captured.
                        val currentTimeMillis = System.currentTimeMillis()
                        // dur * 0.9 is a Double. For dur 3,600,000 the threshold is 3,240,000.0,
                        // so a currentPos of 3,300,000 counts as finished. With dur 0, any
                        // currentPos of 0 or more counts as finished.
                        val finished = currentPos >= dur * 0.9
                        val entity = WatchProgressEntity(
                            mediaId = mediaId,
                            title = videoTitle,
                            thumbnailPath = thumbnailUrl,
                            lastPositionMs = currentPos,
                            totalDurationMs = dur,
                            updatedAt = currentTimeMillis,
                            isSeries = isSeries,
                            topicId = topicId,
                            chatId = chatId,
                            messageId = messageId,
                            fileId = fileId,
                            videoStreamUrl = videoUrl,
                            isCompleted = finished
                        )
                        // This is set before the call, so a resume after suspension goes to branch
                        // 1 instead of saving twice.
                        this.label = 1
                        // In this variant, the DAO call is wrapped in a suspend block that is
                        // started with this instance as its continuation.
                        if (suspend<Any?> { watchProgressDao.saveProgress(entity) }.startCoroutineUninterceptedOrReturn(this) == singletons) return singletons
                    }
                    // Resumed after the save. getOrThrow rethrows a failure from saveProgress.
                    // Otherwise the branch returns Unit.
                    1 -> result.getOrThrow()
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // This variant records the position but never marks the entry completed, wherever
            // playback stopped.
            1 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val currentTimeMillis = System.currentTimeMillis()
                        val entity = WatchProgressEntity(
                            mediaId = mediaId,
                            title = videoTitle,
                            thumbnailPath = thumbnailUrl,
                            lastPositionMs = currentPos,
                            totalDurationMs = dur,
                            updatedAt = currentTimeMillis,
                            isSeries = isSeries,
                            topicId = topicId,
                            chatId = chatId,
                            messageId = messageId,
                            fileId = fileId,
                            videoStreamUrl = videoUrl,
                            isCompleted = false
                        )
                        this.label = 1
                        // The call gets this instance as its continuation, so when it suspends,
                        // resuming it re-enters invokeSuspend at label 1.
                        if (watchProgressDao.saveProgress(entity, this) == singletons) return singletons
                    }
                    1 -> result.getOrThrow()
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // This variant behaves the same as variant 1: the entry is not completed and the DAO
            // is called directly.
            2 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val currentTimeMillis = System.currentTimeMillis()
                        val entity = WatchProgressEntity(
                            mediaId = mediaId,
                            title = videoTitle,
                            thumbnailPath = thumbnailUrl,
                            lastPositionMs = currentPos,
                            totalDurationMs = dur,
                            updatedAt = currentTimeMillis,
                            isSeries = isSeries,
                            topicId = topicId,
                            chatId = chatId,
                            messageId = messageId,
                            fileId = fileId,
                            videoStreamUrl = videoUrl,
                            isCompleted = false
                        )
                        this.label = 1
                        if (watchProgressDao.saveProgress(entity, this) == singletons) return singletons
                    }
                    1 -> result.getOrThrow()
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            // This variant uses the same 90% rule as variant 0 but calls the DAO directly.
            3 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val currentTimeMillis = System.currentTimeMillis()
                        // For example, with dur 1,000 the threshold is 900.0, so a currentPos of
                        // 899 gives false and 900 gives true.
                        val finished = currentPos >= dur * 0.9
                        val entity = WatchProgressEntity(
                            mediaId = mediaId,
                            title = videoTitle,
                            thumbnailPath = thumbnailUrl,
                            lastPositionMs = currentPos,
                            totalDurationMs = dur,
                            updatedAt = currentTimeMillis,
                            isSeries = isSeries,
                            topicId = topicId,
                            chatId = chatId,
                            messageId = messageId,
                            fileId = fileId,
                            videoStreamUrl = videoUrl,
                            isCompleted = finished
                        )
                        this.label = 1
                        if (watchProgressDao.saveProgress(entity, this) == singletons) return singletons
                    }
                    1 -> result.getOrThrow()
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            else -> {
                // Unlike the other branches, this one returns the value of the when, not a fixed
                // Unit.
                return when (label) {
                    0 -> {
                        result.getOrThrow()
                        val currentTimeMillis = System.currentTimeMillis()
                        val entity = WatchProgressEntity(
                            mediaId = mediaId,
                            title = videoTitle,
                            thumbnailPath = thumbnailUrl,
                            lastPositionMs = currentPos,
                            totalDurationMs = dur,
                            updatedAt = currentTimeMillis,
                            isSeries = isSeries,
                            topicId = topicId,
                            chatId = chatId,
                            messageId = messageId,
                            fileId = fileId,
                            videoStreamUrl = videoUrl,
                            isCompleted = false
                        )
                        this.label = 1
                        // Both cases of the let yield the same value. The branch therefore returns
                        // whatever saveProgress returned, suspended marker or result.
                        watchProgressDao.saveProgress(entity, this).let { if (it == singletons) singletons else it }
                    }
                    // Resumed after the save. The value from the save is returned as the
                    // coroutine's result; a failure is rethrown.
                    1 -> result.getOrThrow()
                    else -> error("call to 'resume' before 'invoke' with coroutine")
                }
            }
        }
    }
}
