/*
 * Fetches a message again from TDLib and turns the callback reply into a suspend result: invoke
 * sends GetMessage through the manager's current client, then awaits a CompletableDeferred that
 * handleResult completes. A video or document message yields its file id. Other content, or any
 * reply that is not a Message (such as an error object), yields null.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.CompletableDeferred
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/** Busca de novo a mensagem e devolve o id atual do arquivo; null se não for vídeo/documento ou em erro. */
internal class FreshVideoFileIdFunction(
    private val chatId: Long,
    private val messageId: Long,
    private val tdClientManager: TelegramClientManager,
) {

    suspend fun invoke(): Int? {
        if (chatId == 0L || messageId == 0L) return null
        val deferred = CompletableDeferred<Int?>()
        val client = tdClientManager.client ?: return null
        client.send(
            TdApi.GetMessage(chatId, messageId),
            Client.ResultHandler { obj -> handleResult(deferred, obj) },
        )
        return try {
            // Any exception thrown while waiting, cancellation included, returns null instead of
            // propagating.
            deferred.await()
        } catch (e: Exception) {
            null
        }
    }

    private fun handleResult(
        deferred: CompletableDeferred<Int?>,
        obj: TdApi.Object,
    ) {
        when (obj) {
            is TdApi.Message -> {
                val fileId = when (val content = obj.content) {
                    is TdApi.MessageVideo -> content.video.video.id
                    is TdApi.MessageDocument -> content.document.document.id
                    else -> null
                }
                deferred.complete(fileId)
            }
            else -> deferred.complete(null)
        }
    }
}
