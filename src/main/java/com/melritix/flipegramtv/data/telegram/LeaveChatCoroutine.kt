/*
 * Sends TdApi.LeaveChat and suspends until LeaveChatResultHandler completes the deferred. With no
 * client it returns false at once.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred

import org.drinkless.tdlib.TdApi

internal class LeaveChatCoroutine(
    private val manager: TelegramClientManager,
    private val chatId: Long
) {
    suspend operator fun invoke(): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        manager.client?.send(TdApi.LeaveChat(chatId), LeaveChatResultHandler(chatId, manager, deferred))
            ?: deferred.complete(false)

        return try {
            deferred.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

}
