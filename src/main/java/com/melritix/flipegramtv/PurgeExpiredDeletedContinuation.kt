/*
 * Holds the suspended state of purgeExpiredDeleted so it can be resumed: invokeSuspend stores the
 * result, sets the sign bit of label to mark a resumption, and calls the function again with
 * itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv

import kotlin.coroutines.jvm.internal.ContinuationImpl

class PurgeExpiredDeletedContinuation(
    val viewModel: MainViewModel, completion: ContinuationImpl
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Integer.MIN_VALUE
        return viewModel.purgeExpiredDeleted(this)
    }
}
