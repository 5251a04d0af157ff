/*
 * Handles TDLib's reply to a leave request. On Ok it removes the chat from the manager's loaded,
 * muted and archived collections, persists the muted and archived sets for the current user,
 * republishes the channel list sorted by title, and completes the deferred with true. Any other
 * reply is only logged and completes false.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

internal class LeaveChatResultHandler(
    private val chatId: Long,
    private val manager: TelegramClientManager,
    private val deferred: CompletableDeferred<Boolean>
) : Client.ResultHandler {
    override fun onResult(obj: TdApi.Object) {
        handleLeaveResult(chatId, manager, deferred, obj)
    }

    companion object {
        private fun handleLeaveResult(chatId: Long, manager: TelegramClientManager, deferred: CompletableDeferred<Boolean>, obj: TdApi.Object) {
            if (obj is TdApi.Ok) {
                android.util.Log.i("TelegramClientManager", "Salida con exito del canal $chatId")
                manager.loadedChatsMap.remove(chatId)
                manager.mutedChatIds.remove(chatId)
                manager.archivedChatIds.remove(chatId)
                val currentUser = manager.currentUserId
                // Persisting is skipped when no user id is known, that is, when it is 0.
                if (currentUser != 0L) {
                    manager.persistMutedChats(currentUser)
                    manager.persistArchivedChats(currentUser)
                }
                // Rebuilt from the map after the removal, so observers no longer see the chat that
                // was left.
                manager._userChannels.value = manager.loadedChatsMap.values.sortedWith(ChatTitleComparator())
                deferred.complete(true)
            } else {
                android.util.Log.w("TelegramClientManager", "Resultado al salir del canal $chatId: $obj")
                deferred.complete(false)
            }
        }
    }
}
