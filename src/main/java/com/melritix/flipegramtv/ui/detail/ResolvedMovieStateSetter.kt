/*
 * Copies TMDB values resolved for one movie into six Compose states in a single suspend-lambda
 * step that never suspends. invoke creates a copy through create with the same resolved values,
 * states and classId, bound to the given continuation, then runs its invokeSuspend once and
 * returns Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableState

/**
 * [MovieDetailScreen] uses this to push the freshly-resolved TMDB fields into state.
 * Each field is only applied when the resolved value is non-empty (rating: greater than 0.0).
 */
internal class ResolvedMovieStateSetter(
    private val resolvedBackdrop: String,
    private val resolvedLogo: String?,
    private val resolvedRating: Double,
    private val resolvedGenres: kotlin.collections.List<String>,
    private val resolvedDirector: String,
    private val resolvedCast: kotlin.collections.List<String>,
    private val currentBackdropUrl: MutableState<String?>,
    private val currentLogoUrl: MutableState<String?>,
    private val currentRating: MutableState<Double?>,
    private val currentGenres: MutableState<kotlin.collections.List<String>>,
    private val currentDirector: MutableState<String?>,
    private val currentCast: MutableState<kotlin.collections.List<String>>,
    completion: kotlin.coroutines.Continuation<Any?>?,
    private val classId: Int,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion),
    kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<kotlin.Unit>, Any?> {

    /**
     * Each field is written on its own, so a partial result updates only the fields it has and
     * leaves the others at their earlier values. Example: a backdrop of "", a rating of 7.2 and an
     * empty cast change the rating but leave the backdrop and cast as they were.
     */
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        if (resolvedBackdrop.isNotEmpty()) currentBackdropUrl.value = resolvedBackdrop
        // The logo is the only nullable input; both null and empty keep the current logo.
        if (!resolvedLogo.isNullOrEmpty()) currentLogoUrl.value = resolvedLogo
        // A rating of 0.0 or below counts as missing, so a known rating is never overwritten with
        // zero.
        if (resolvedRating > 0.0) currentRating.value = resolvedRating
        if (resolvedGenres.isNotEmpty()) currentGenres.value = resolvedGenres
        if (resolvedDirector.isNotEmpty()) currentDirector.value = resolvedDirector
        if (resolvedCast.isNotEmpty()) currentCast.value = resolvedCast
        return kotlin.Unit
    }

    override fun create(`$this$create`: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<kotlin.Unit> {
        @Suppress("UNCHECKED_CAST")
        return ResolvedMovieStateSetter(
            resolvedBackdrop, resolvedLogo, resolvedRating, resolvedGenres, resolvedDirector, resolvedCast,
            currentBackdropUrl, currentLogoUrl, currentRating, currentGenres, currentDirector, currentCast,
            completion as kotlin.coroutines.Continuation<Any?>, classId
        )
    }

    override fun invoke(p1: kotlinx.coroutines.CoroutineScope, p2: kotlin.coroutines.Continuation<kotlin.Unit>): Any? {
        return (create(p1, p2) as ResolvedMovieStateSetter).invokeSuspend(Result.success(kotlin.Unit))
    }
}
