/*
 * Suspends until the wrapped deferred completes, then returns its value, which may be null.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class AwaitChatDeferred(private val chatDeferred: CompletableDeferred<Any?>) {
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return chatDeferred.await()
    }
}
