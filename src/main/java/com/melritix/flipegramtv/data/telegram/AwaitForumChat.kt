/*
 * Suspends until the deferred chat is completed, then returns it, possibly null.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred
import org.drinkless.tdlib.TdApi

suspend fun awaitForumChat(chatDeferred: CompletableDeferred<TdApi.Chat?>): TdApi.Chat? {
    return chatDeferred.await()
}
