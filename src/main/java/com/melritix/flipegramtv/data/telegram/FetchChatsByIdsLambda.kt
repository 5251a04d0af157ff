package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CoroutineScope
import org.drinkless.tdlib.TdApi

/**
 * Sends GetChat for every id without waiting for replies. Each reply that is a Chat triggers
 * fetchChatDetails for that one id, so results arrive in reply order.
 */
internal class FetchChatsByIdsLambda(
    private val chatIds: LongArray,
    private val manager: TelegramClientManager
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        for (chatId in chatIds) {
            manager.client?.send(TdApi.GetChat(chatId)) { obj ->
                if (obj is TdApi.Chat) {
                    manager.fetchChatDetails(longArrayOf(obj.id))
                }
            }
        }
    }
}
