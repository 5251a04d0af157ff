package com.melritix.flipegramtv.data.telegram

import android.util.Log
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.TdApi

/**
 * Verifica en Telegram qué mensajes ya fueron borrados desde afuera.
 * Un mensaje que ya no existe, o cuyo contenido no es un vídeo ni un documento
 * soportado, se cuenta como eliminado.
 *
 * Antes de `GetMessages` se consulta el chat con `GetChat` y se abre con `OpenChat`;
 * al terminar se cierra con `CloseChat`.
 */
suspend fun TelegramClientManager.getDeletedMessageIds(
    messageIds: List<Long>,
    chatId: Long,
    pauseCheck: (suspend () -> Unit)? = null,
    batchDelayMs: Long = 10L
): List<Long> {
    val deletedIds = mutableListOf<Long>()
    // An empty list or a missing client returns an empty result without any TDLib request.
    if (messageIds.isEmpty()) return deletedIds
    if (client == null) return deletedIds

    // ── PASO 1: Consultar el chat ───────────────────────────────────────────
    // Primero enviamos GetChat con timeout; la respuesta no se usa.
    run {
        val chatDeferred = CompletableDeferred<TdApi.Chat?>()
        client?.send(TdApi.GetChat(chatId)) { obj ->
            chatDeferred.complete(obj as? TdApi.Chat)
        }
        try {
            // The outcome is ignored, so a slow or failed GetChat still goes on to OpenChat.
            withTimeoutOrNull(2000) { chatDeferred.await() }
        } catch (e: Exception) {}
    }

    // ── PASO 2: Abrir el chat ───────────────────────────────────────────────
    run {
        val openDeferred = CompletableDeferred<Boolean>()
        client?.send(TdApi.OpenChat(chatId)) { obj ->
            openDeferred.complete(obj is TdApi.Ok)
        }
        try {
            withTimeoutOrNull(1500) { openDeferred.await() }
        } catch (e: Exception) {}
    }

    // ── PASO 3: Verificar en batches de 100 ─────────────────────────────────
    val batches = messageIds.chunked(100)

    // Ids are sent in chunks of 100. For example, 250 ids become batches of 100, 100 and 50.
    try {
    for (batch in batches) {
        // This runs before every batch and may suspend the loop.
        pauseCheck?.invoke()
        if (batchDelayMs > 0) delay(batchDelayMs)

        val deferred = CompletableDeferred<TdApi.Messages?>()
        val query = TdApi.GetMessages(chatId, batch.toLongArray())

        client?.send(query) { obj ->
            deferred.complete(obj as? TdApi.Messages)
        }

        val result = try {
            withTimeoutOrNull(3000) { deferred.await() }
        } catch (e: Exception) { null }

        // If the batch failed, timed out or got a non-Messages reply, none of its ids are
        // reported, so a failure never marks messages as deleted.
        result?.messages?.let { resolved ->
            for (i in batch.indices) {
                // TDLib returns one entry per requested id, in order, so index i maps to batch[i].
                // A null entry, or a missing one if the array is shorter, counts as deleted.
                val msg = resolved.getOrNull(i)
                if (msg == null) {
                    deletedIds.add(batch[i])
                } else {
                    // Cuentan como presentes los vídeos y los documentos soportados
                    val isFilePresent = when (val c = msg.content) {
                        is TdApi.MessageVideo -> true
                        is TdApi.MessageDocument -> {
                            val fileName = c.document.fileName
                            val mimeType = c.document.mimeType
                            MultipartGrouper.isSupportedDocument(fileName, mimeType)
                        }
                        else -> false
                    }
                    if (!isFilePresent) {
                        deletedIds.add(batch[i])
                    }
                }
            }
        }
    }
    } finally {
    // ── PASO 4: Cerrar el chat ──────────────────────────────────────────────
    try {
        // Fire-and-forget: the reply to CloseChat is not awaited.
        client?.send(TdApi.CloseChat(chatId)) {}
    } catch (e: Exception) {}
    }

    Log.i("TelegramClientManager", "⚡ getDeletedMessageIds chatId=$chatId: verificados ${messageIds.size} mensajes, ${deletedIds.size} eliminados detectados.")
    return deletedIds
}
