/*
 * Suspends callers until the held deferred completes, then returns its value or rethrows its
 * exception.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

class TelegramClientManagerGetForumTopicsWithStatusOpened(private val openDeferred: CompletableDeferred<Any?>) {
    suspend fun invoke(): Any? = openDeferred.await()
}
