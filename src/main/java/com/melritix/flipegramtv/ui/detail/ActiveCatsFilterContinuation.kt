/*
 * Resumes the outer MainViewModelMapCollector's suspended emit: it stores the resume result and
 * re-enters emit with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.melritix.flipegramtv.ui.detail

import kotlin.coroutines.Continuation

/**
 * Continuation of the collector's `emit` used by [ActiveCatsFilterFlow].
 */
class ActiveCatsFilterContinuation(
    private val outer: com.melritix.flipegramtv.MainViewModelMapCollector,
    completion: Continuation<Any?>?
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {

    var result: Result<Any?> = Result.success(null)
    var label = 0

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.result = `$result`
        // Sets the sign bit and keeps the lower label bits as they are.
        label = label or Int.MIN_VALUE
        return outer.emit(null, this)
    }
}
