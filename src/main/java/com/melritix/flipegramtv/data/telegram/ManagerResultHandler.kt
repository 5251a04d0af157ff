/*
 * Lets TDLib replies reach a callback that needs only the TelegramClientManager, with handlerId
 * selecting which of nine callbacks runs.
 */
package com.melritix.flipegramtv.data.telegram

import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Passes a TDLib result and the [manager] to the callback chosen by [handlerId].
 */
class ManagerResultHandler(val handlerId: Int, val manager: TelegramClientManager) : Client.ResultHandler {

    override fun onResult(result: TdApi.Object) {
        // Ids 0 to 7 map one to one; any other id, negatives included, runs the TdParameters
        // configuration callback, so 8 and 99 behave the same.
        when (handlerId) {
            0 -> TelegramClientManager.onTdParametersResult(manager, result)
            1 -> TelegramClientManagerEnsureChannelsLoaded2.onChannelsLoadedResult(manager, result)
            2 -> TelegramClientManagerFetchChatsByIds1.onChatsByIdsResult(manager, result)
            3 -> TelegramClientManagerJoinChatByInviteLink2.onJoinChatResult(manager, result)
            // Ids 4 and 5 are the first and second step of loading chats.
            4 -> TelegramClientManager.onLoadChatsFirstResult(manager, result)
            5 -> TelegramClientManager.onLoadChatsSecondResult(manager, result)
            6 -> TelegramClientManager.onParseChatsListResult(manager, result)
            7 -> TelegramClientManager.onHandleResponseResult(manager, result)
            else -> TelegramClientManager.onConfigureTdParametersResult(manager, result)
        }
    }
}
