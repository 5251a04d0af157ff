/*
 * Logs out the current TDLib session after resetting all cached session state: auth flows, loaded
 * chats, downloads, muted and archived ids, mutexes, listeners and the user id. If no client
 * exists, TdLib is reinitialized and true is returned. Otherwise LogOut is sent, and on failure
 * Close is sent instead. The result is true only when LogOut or the fallback Close reports Ok
 * within four seconds.
 */
package com.melritix.flipegramtv.data.telegram

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.TdApi

internal suspend fun TelegramClientManager.logoutSession(): Boolean {
    _authState.value = TelegramAuthState.Loading
    _qrCodeLink.value = null
    loadedChatsMap.clear()
    _userChannels.value = emptyList()
    fileDownloadMap.clear()
    mutedChatIds.clear()
    archivedChatIds.clear()
    chatOperationMutexes.clear()
    updateListeners.clear()
    currentUserId = 0L

    // Read once into a local so the callbacks and the timeout branch all send to the same client
    // instance.
    val currentClient = client
    if (currentClient == null) {
        initTdLib()
        return true
    }

    val logoutCompletion = CompletableDeferred<Boolean>()

    // Si LogOut falla se fuerza Close() y se completa con su resultado
    currentClient.send(TdApi.LogOut()) { result ->
        Log.i("TelegramClientManager", "Resultado de LogOut TDLib: $result")
        if (result is TdApi.Ok) {
            logoutCompletion.complete(true)
        } else {
            Log.w("TelegramClientManager", "Error en LogOut TDLib ($result). Forzando Close()...")
            currentClient.send(TdApi.Close()) { closeResult ->
                logoutCompletion.complete(closeResult is TdApi.Ok)
            }
        }
    }

    // Espera con timeout de 4s; si vence o falla, se fuerza Close()
    return try {
        val result = withTimeoutOrNull(4000L) {
            logoutCompletion.await()
        }
        // Null here means the 4000 ms timeout elapsed, while a false from a failed fallback Close
        // is returned as is.
        if (result != null) {
            result
        } else {
            Log.w("TelegramClientManager", "Timeout de 4s alcanzado esperando LogOut TDLib. Forzando Close()...")
            // Close is sent with no handler, so its outcome is not awaited and false is returned
            // regardless.
            currentClient.send(TdApi.Close(), null)
            false
        }
    } catch (e: Exception) {
        try {
            currentClient.send(TdApi.Close(), null)
        } catch (_: Exception) {}
        false
    }
}
