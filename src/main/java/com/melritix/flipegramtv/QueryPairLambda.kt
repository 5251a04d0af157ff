/*
 * Pairs two query strings as a suspend function that never actually suspends, returning (first,
 * second).
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.melritix.flipegramtv

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * Combina los dos textos recibidos en un [Pair] (primero, segundo).
 */
class QueryPairLambda(
    lambdaArity: Int,
    completion: Continuation<Any?>?
) : SuspendLambda(lambdaArity, completion), Function3<String, String, Continuation<Any?>, Any?> {
    var first: String? = null
    var second: String? = null
    override fun invoke(p1: String, p2: String, p3: Continuation<Any?>): Any? {
        val q = p1
        val query = p2
        val continuation = p3
        // Each call builds a fresh instance to hold the two strings, so shared fields are never
        // overwritten between calls.
        val pair = QueryPairLambda(3, continuation)
        pair.first = q
        pair.second = query
        return pair.invokeSuspend(Result.success(Unit))
    }

    /**
     * Result is ignored; the pair comes only from the fields set in invoke.
     */
    override fun invokeSuspend(result: Result<Any?>): Any {
        return Pair(first, second)
    }
}
