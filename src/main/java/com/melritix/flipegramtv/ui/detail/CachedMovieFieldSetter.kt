/*
 * Writes one field of a shared, Ref-held cached movie into a Compose state when run as a suspend
 * lambda. create copies the ref, state and classId onto a new continuation, and invoke runs that
 * copy's invokeSuspend once, which never suspends and returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.db.TmdbCachedMovie
import kotlin.jvm.internal.Ref

/**
 * Copies one field of the cached [TmdbCachedMovie] into a MutableState for [MovieDetailScreen]:
 * the logo URL, the rating (0.0 when there is no cached movie) or the director ("" when missing).
 */
internal class CachedMovieFieldSetter<T>(
    private val cached: Ref.ObjectRef<TmdbCachedMovie?>,
    private val state: MutableState<T?>,
    completion: kotlin.coroutines.Continuation<Any?>?,
    /** 0, 3 = logoUrl; 1, 4 = rating; any other value = director */
    private val classId: Int,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion),
    kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<kotlin.Unit>, Any?> {

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        // The ref is read when the block runs, not when it is built, so a movie assigned to the
        // ref after construction is still seen.
        val camelOrComposable = cached.element
        // The casts are unchecked, so T must match the chosen field, for example Double for 1 or
        // 4. With a null element, 4 gives 0.0, 2 gives "" and 0 gives null.
        @Suppress("UNCHECKED_CAST")
        when (classId) {
            0 -> state.value = camelOrComposable?.logoUrl as T?
            3 -> state.value = camelOrComposable?.logoUrl as T?
            1, 4 -> state.value = camelOrComposable?.rating as T? ?: 0.0 as T
            else -> state.value = camelOrComposable?.director as T? ?: "" as T
        }
        return kotlin.Unit
    }

    override fun create(`$this$create`: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
        @Suppress("UNCHECKED_CAST")
        return CachedMovieFieldSetter<T>(cached, state, completion as kotlin.coroutines.Continuation<Any?>, classId)
    }

    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<kotlin.Unit>): Any? {
        @Suppress("UNCHECKED_CAST")
        return (create(p1, p2) as CachedMovieFieldSetter<T>).invokeSuspend(Result.success(kotlin.Unit))
    }
}
