/*
 * Passes each incoming TDLib message to the view model's handler. If handling one message throws,
 * the error is logged with that message's id and collection continues.
 */
package com.melritix.flipegramtv

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import org.drinkless.tdlib.TdApi

class IncomingTelegramMessageCollector(
    private val model: MainViewModel
) : FlowCollector<TdApi.Message> {
    override suspend fun emit(value: TdApi.Message) {
        try {
            model.handleIncomingTelegramMessage(value)
        } catch (e: Exception) {
            Log.w("MainViewModel", "Error procesando mensaje entrante msgId=${value.id}: ${e.message}")
        }
    }
}
