/*
 * Runs executeForumSoftDelete for one forum channel as a no-argument suspend block, with the
 * channel, its missing topic ids and its active topics captured in fields. label drives a
 * two-state machine. At 0 the call starts, and if it suspends the block returns
 * COROUTINE_SUSPENDED. The block is later resumed at 1, where the result is only checked for
 * failure, and any other label is rejected.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.melritix.flipegramtv

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class ReconcileForumDeletionsLambda(val viewModel: MainViewModel, val channelId: Long, val channelTitle: String, val missingTopicIds: List<*>, val activeTopicIds: Set<*>, completion: Continuation<Any?>?, val classId: Int) :
    SuspendLambda(1, completion), (Continuation<Any?>) -> Any? {
    var label: Int = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> = when (classId) {
        0 -> ReconcileForumDeletionsLambda(viewModel, channelId, channelTitle, missingTopicIds, activeTopicIds, completion as Continuation<Any?>, 0)
        1 -> ReconcileForumDeletionsLambda(viewModel, channelId, channelTitle, missingTopicIds, activeTopicIds, completion as Continuation<Any?>, 1)
        else -> ReconcileForumDeletionsLambda(viewModel, channelId, channelTitle, missingTopicIds, activeTopicIds, completion as Continuation<Any?>, 2)
    }
    override fun invoke(p1: Continuation<Any?>): Any? = (create(p1) as ReconcileForumDeletionsLambda).invokeSuspend(Result.success(Unit))
    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                result.getOrThrow()
                // label is set before the call so that, if the call suspends, the resume enters
                // state 1 instead of starting the delete again.
                label = 1
                val outcome = when (classId) {
                    // Only the size of activeTopicIds is passed on, not the set itself.
                    0, 1 -> viewModel.executeForumSoftDelete(channelId, channelTitle, missingTopicIds, activeTopicIds.size, this)
                    else -> viewModel.executeForumSoftDelete(channelId, channelTitle, missingTopicIds, activeTopicIds.size, this)
                }
                if (outcome === COROUTINE_SUSPENDED) {
                    return COROUTINE_SUSPENDED
                }
            }
            1 -> result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
