/*
 * Converts TDLib's reply to a logout request into a boolean on the given deferred. Ok completes it
 * with true; an Error or any other object is logged and completes it with false.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred

import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

internal class LogoutResultHandler(private val deferred: CompletableDeferred<Boolean>) : Client.ResultHandler {
    override fun onResult(obj: TdApi.Object) {
        when (obj) {
            is TdApi.Ok -> {
                android.util.Log.i("TelegramClientManager", "Sesión cerrada de forma segura en TDLib")
                deferred.complete(true)
            }
            is TdApi.Error -> {
                // The TDLib error code and message are logged together.
                android.util.Log.e("TelegramClientManager", "Error en TDLib al cerrar sesión: ${obj.code} - ${obj.message}")
                deferred.complete(false)
            }
            else -> {
                // Any reply other than Ok or Error counts as failure.
                android.util.Log.w("TelegramClientManager", "Respuesta inesperada de TDLib al cerrar sesión: $obj")
                deferred.complete(false)
            }
        }
    }
}
