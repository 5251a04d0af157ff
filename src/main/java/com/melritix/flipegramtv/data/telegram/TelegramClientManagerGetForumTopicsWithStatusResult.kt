/*
 * Waits on the held deferred, returning its value or rethrowing its failure once whoever owns it
 * completes it.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

class TelegramClientManagerGetForumTopicsWithStatusResult(private val deferred: CompletableDeferred<Any?>) {
    suspend fun invoke(): Any? = deferred.await()
}
