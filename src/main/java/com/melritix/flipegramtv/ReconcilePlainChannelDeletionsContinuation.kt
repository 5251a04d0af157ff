/*
 * Saved frame for reconcilePlainChannelDeletions, keeping its loop index, channel, message id
 * range, timestamp, stored items, checked message ids, dead message ids and change flag across
 * suspensions. invokeSuspend records the result, sets the sign bit of label to mark a resumption,
 * and calls the function again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ReconcilePlainChannelDeletionsContinuation(val viewModel: MainViewModel, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var index: Int = 0
    var channelId: Long = 0
    var rangeStart: Long = 0
    var rangeEnd: Long = 0
    var timestamp: Long = 0
    var channelTitle: String? = null
    var storedItems: List<*>? = null
    var messageIds: List<*>? = null
    var deadMsgIds: ArrayList<*>? = null
    var changed: Boolean = false
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        return viewModel.reconcilePlainChannelDeletions(0L, null, this)
    }
}
