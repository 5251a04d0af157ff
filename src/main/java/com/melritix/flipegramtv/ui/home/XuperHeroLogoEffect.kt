/*
 * Publishes a logo URL, which may be null, into shared compose state as a coroutine block launched
 * by an effect. Each launch gets a fresh instance from create holding the same URL and state,
 * invoke runs it, and invokeSuspend does one write with no suspension point.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.Result

import kotlinx.coroutines.CoroutineScope

class XuperHeroLogoEffect(
    private val logo: String?,
    private val currentLogoUrl: MutableState<String?>,
    completion: Continuation<Any?>?
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Unit>, Any?> {

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return (XuperHeroLogoEffect(logo, currentLogoUrl, completion as Continuation<Any?>))
    }

    public override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? {
        return (create(p1, p2) as XuperHeroLogoEffect).invokeSuspend(Result.success(Unit))
    }

    /**
     * A failure passed in is rethrown first, so a null logo is written only on a successful start.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val logoUrl = logo
        val logoState = currentLogoUrl
        result.getOrThrow()
        logoState.value = logoUrl
        return Unit
    }
}
