/*
 * Stores a prebuilt list into a Compose state as a suspend lambda that never suspends: invoke
 * builds a copy through create, bound to the given continuation, and runs its invokeSuspend once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableState

/**
 * Puts an already-built list (for example the parsed cast) into a MutableState for [MovieDetailScreen].
 */
internal class ListStateSetter<T>(
    private val list: List<T>,
    private val state: MutableState<List<T>>,
    completion: kotlin.coroutines.Continuation<Any?>?,
    private val classId: Int,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion),
    kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<kotlin.Unit>, Any?> {

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        // Assigns the given list object as it is; an empty list is written too.
        state.value = list
        return kotlin.Unit
    }

    override fun create(`$this$create`: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
        // classId is carried unchanged to the copy; this class never reads it.
        @Suppress("UNCHECKED_CAST")
        return ListStateSetter<T>(list, state, completion as kotlin.coroutines.Continuation<Any?>, classId)
    }

    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<kotlin.Unit>): Any? {
        @Suppress("UNCHECKED_CAST")
        return (create(p1, p2) as ListStateSetter<T>).invokeSuspend(Result.success(kotlin.Unit))
    }
}
