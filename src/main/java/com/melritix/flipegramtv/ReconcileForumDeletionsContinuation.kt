/*
 * Saved frame for reconcileForumDeletions, whose fields keep its loop position, channel, fetched
 * topics, stored items, active and missing topic ids and change flag across suspensions. On resume
 * invokeSuspend records the result, sets the sign bit of label, and re-enters the function with
 * 0L, null and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telegram.ForumTopicsResult
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ReconcileForumDeletionsContinuation(val viewModel: MainViewModel, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var index: Int = 0
    var count: Int = 0
    var total: Int = 0
    var channelId: Long = 0
    var channelTitle: String? = null
    var topicsResult: ForumTopicsResult? = null
    var topics: List<*>? = null
    var existingItems: List<*>? = null
    var activeTopicIds: Set<*>? = null
    var missingTopicIds: List<*>? = null
    var pendingCount: Int? = null
    var iterator: Iterator<*>? = null
    var changed: Boolean = false
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        return viewModel.reconcileForumDeletions(0L, null, this)
    }
}
