package com.melritix.flipegramtv.data.telegram

import android.util.Log
import java.util.regex.Pattern
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.TdApi

/**
 * Pages a channel's history from fromMessageId and returns (or hands on batch by batch through
 * onBatchReceived) its videos and video documents, multipart parts grouped.
 */
suspend fun TelegramClientManager.getChannelVideosFast(
    chatId: Long,
    limit: Int,
    fromMessageId: Long = 0L,
    batchDelayMs: Long = 0L,
    chunkSize: Int = 100,
    onBatchReceived: (suspend (List<TelegramVideoFile>) -> Unit)? = null,
    onCursorConfirmed: (suspend (Long, Boolean) -> Unit)? = null
): List<TelegramVideoFile> = withContext(Dispatchers.IO) {
    ChannelVideosFastLambda(
        this@getChannelVideosFast, chatId, fromMessageId, limit, chunkSize,
        onCursorConfirmed, onBatchReceived, batchDelayMs
    ).run()
}

// ─── Obtener videos de un canal ───────────────────────────────────────────

suspend fun TelegramClientManager.getChannelVideos(chatId: Long, maxBatches: Int): List<TelegramVideoFile> =
    withContext(Dispatchers.IO) {
        // Cada lote equivale a 100 mensajes
        getChannelVideosFast(chatId, maxBatches * 100)
    }

/**
 * Lambda: getChannelVideosFast
 *
 * Implementación con paginación por cursor (fromMessageId).
 * NO borra la caché de TDLib en ningún momento.
 *
 * Parámetros:
 *   - chatId           : ID del canal/chat de Telegram
 *   - fromMessageId    : cursor de inicio
 *   - limit            : máximo de videos a devolver
 *   - chunkSize        : mensajes por petición a TDLib
 *   - onCursorConfirmed: callback opcional con (cursor, finAlcanzado)
 *   - onBatchReceived  : callback opcional con los archivos nuevos de cada lote, ya agrupados
 *   - batchDelayMs     : pausa entre chunks para no saturar TDLib (si es 0 se usan 50ms)
 */
internal class ChannelVideosFastLambda(
    private val manager: TelegramClientManager,
    private val chatId: Long,
    private val fromMessageId: Long,
    private val limit: Int,
    private val chunkSize: Int,
    private val onCursorConfirmed: (suspend (Long, Boolean) -> Unit)?,
    private val onBatchReceived: (suspend (List<TelegramVideoFile>) -> Unit)?,
    private val batchDelayMs: Long
) {

    suspend fun run(): List<TelegramVideoFile> {
        val MAX_ITERATIONS = 20_000
        val MAX_RETRIES_ON_ZERO = 2
        val result = mutableListOf<TelegramVideoFile>()

        // Inicializar el IncrementalGrouper y precargar caché existente de Room
        val grouper = com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper.IncrementalGrouper()
        val seenMessageIds = mutableSetOf<Long>()

        try {
            val db = com.melritix.flipegramtv.data.db.WatchProgressDatabase.getDatabase(manager.context)
            val dbCacheRecords = db.channelMediaCacheDao().getAllByChatId(chatId)
            
            // Precarga restringida a registros multiparte (excluyendo topics de foro):
            // - Si multipartJson no está vacío o en blanco -> pertenece a la caché multiparte protegida.
            // - Si el nombre incluye ".part" (ignorecase) -> pertenece a la caché multiparte protegida.
            // - Si coincide con el patrón regex "\\.\d{3}(\.mp4|\.mkv|$)" (ej. "Video.001.mkv", "Video.001") -> pertenece a la caché multiparte protegida.
            // - De lo contrario, no se precarga.
            val eligibleForPreload = dbCacheRecords.filter {
                val hasMultipartMetadata = !it.multipartJson.isNullOrBlank()
                val namePartIgnoreCase = it.title.contains(".part", ignoreCase = true)
                // find() matches anywhere in the title, not only at its end.
                val regexSplit = Pattern.compile("\\.\\d{3}(\\.mp4|\\.mkv|$)")
                val nameRegexMatches = regexSplit.matcher(it.title).find()
                
                val isProtectedMultipart = hasMultipartMetadata || namePartIgnoreCase || nameRegexMatches
                val isTopicRecord = it.isForumTopic
                
                !isTopicRecord && isProtectedMultipart
            }
            
            // Preloaded entries only seed the grouper. mimeType and duration are fixed
            // placeholders for them.
            val dbFiles = eligibleForPreload.map {
                TelegramVideoFile(
                    messageId = it.messageId,
                    chatId = it.chatId,
                    fileId = it.fileId,
                    fileName = it.title,
                    fileSize = it.fileSize,
                    mimeType = "video/mp4",
                    durationSeconds = 0,
                    multipartJson = it.multipartJson
                )
            }
            if (dbFiles.isNotEmpty()) {
                grouper.preloadExisting(dbFiles)
                Log.d("TelegramClientManager", "IncrementalGrouper precargó ${dbFiles.size} registros existentes de Room para chatId=$chatId")
            }
        } catch (e: Exception) {
            // A failed preload is not fatal. Paging continues with an empty grouper.
            Log.w("TelegramClientManager", "No se pudo precargar contexto multiparte para chatId=$chatId: ${e.message}")
        }

        // GetChat previo, con espera máxima de 4s; el resultado no se usa.
        val deferredChat = CompletableDeferred<TdApi.Chat?>()
        // If client is null the request is never sent, and the wait below runs its full 4 s before
        // giving up.
        manager.client?.send(TdApi.GetChat(chatId)) { obj ->
            deferredChat.complete(obj as? TdApi.Chat)
        }
        try {
            withTimeoutOrNull(4000L) { deferredChat.await() }
        } catch (e: Exception) {
            // Ignorado
        }

        // OpenChat con espera corta; se continúa igual aunque falle o expire.
        val deferredOpen = CompletableDeferred<Boolean>()
        manager.client?.send(TdApi.OpenChat(chatId)) { obj ->
            deferredOpen.complete(obj is TdApi.Ok)
        }
        try {
            withTimeoutOrNull(2000L) { deferredOpen.await() }
        } catch (e: Exception) { /* ignorado */ }

        var currentFromId = fromMessageId
        var iterationCount = 0
        var consecutiveZeroRetries = 0
        var keepPaging = true

        // With onBatchReceived set, result never grows, so limit never ends the loop. Only a
        // break, reaching the oldest message or MAX_ITERATIONS does.
        try {
        while (keepPaging && result.size < limit && iterationCount < MAX_ITERATIONS) {
            iterationCount++
            val currentChunkSize = minOf(chunkSize, maxOf(limit - result.size, 1))

            val batchOutcome = fetchHistory(currentFromId, currentChunkSize, iterationCount)

            // ── Manejo de error transitorio (timeout / error TDLib) ──────────
            if (batchOutcome.isTimeout || batchOutcome.isError) {
                val reason = if (batchOutcome.isTimeout) "Timeout" else "Error [${batchOutcome.errorCode}]: ${batchOutcome.errorMessage}"
                // The cursor stays at currentFromId so the next run retries the same page.
                Log.w("TelegramClientManager", "GetChatHistory chatId=$chatId iter=$iterationCount fallo transitorio ($reason) en fromMsgId=$currentFromId. Conservando cursor para reanudación segura.")
                // Informar al caller con false (no es verdadero fin)
                onCursorConfirmed?.invoke(currentFromId, false)
                break
            }

            // ── Lote vacío o sin avance — posible fin de historial ──
            if (batchOutcome.totalMessagesReceived == 0 ||
                batchOutcome.lastId == 0L ||
                batchOutcome.lastId == currentFromId) {

                // Caso real 1: cursor en el origen (currentFromId <= 1048576).
                // Cerrar y confirmar el mensaje 1 como fin alcanzado.
                if (currentFromId in 1L..1048576L) {
                    Log.i("TelegramClientManager", "GetChatHistory chatId=$chatId alcanzó el inicio del canal (fromMsgId=$currentFromId <= 1048576).")
                    onCursorConfirmed?.invoke(1L, true)
                    break
                }

                // Reintentos con espera creciente (600ms por intento).
                if (consecutiveZeroRetries < MAX_RETRIES_ON_ZERO) {
                    // Backoff is 600 ms, then 1200 ms. Each retry still increments iterationCount,
                    // so retries count toward MAX_ITERATIONS.
                    consecutiveZeroRetries++
                    val backoffMs = consecutiveZeroRetries * 600L
                    Log.w("TelegramClientManager", "GetChatHistory chatId=$chatId devolvió 0 mensajes válidos en fromMsgId=$currentFromId (iter=$iterationCount). Reintento $consecutiveZeroRetries/$MAX_RETRIES_ON_ZERO en ${backoffMs}ms...")
                    delay(backoffMs)
                    continue
                }

                // Superados los reintentos: evaluar la distancia por división entera.
                val currentRawId = currentFromId / 1048576L
                
                // Caso real 2: el cálculo entero marca el final real (rawId <= 1).
                // Cerrar con el primer mensaje real.
                if (currentRawId <= 1) {
                    Log.i("TelegramClientManager", "GetChatHistory chatId=$chatId: fin real alcanzado en el mensaje 1 (fromMsgId=$currentFromId).")
                    onCursorConfirmed?.invoke(1L, true)
                    break
                }

                // Cursor cerca del origen (rawId <= 2000): saltar directamente al mensaje 1 (msgId = 1048576).
                if (currentRawId <= 2000) {
                    // The next empty page from this cursor takes the <= 1048576 branch, which ends
                    // paging with true.
                    val forcedMinMsgId = 1_048_576L
                    Log.w("TelegramClientManager", "GetChatHistory chatId=$chatId: cursor cerca del origen (rawId=$currentRawId <= 2000). Saltando al mensaje 1 (1048576L) para verificación definitiva...")
                    // Se informa con false: el cursor sigue activo, no es el fin.
                    onCursorConfirmed?.invoke(forcedMinMsgId, false)
                    currentFromId = forcedMinMsgId
                    consecutiveZeroRetries = 0
                    continue
                }

                // Caso real 3: saltar el hueco retrocediendo 2000 rawIds.
                val nextRawId = currentRawId - 2000
                // Message ids here are server ids times 1048576 (2^20), so 1048576 is message 1
                // and dividing by it gives the raw id. Example: rawId 5000 becomes 3000, and the
                // cursor jumps to 3000 * 1048576 = 3145728000.
                val nextFromId = nextRawId * 1048576L
                
                Log.w("TelegramClientManager", "GetChatHistory chatId=$chatId: avanzando ágilmente cursor a través del hueco desde rawId=$currentRawId a rawId=$nextRawId (msgId=$nextFromId)...")
                
                // Se informa con false (todavía en progreso, no es el fin)
                onCursorConfirmed?.invoke(nextFromId, false)
                
                currentFromId = nextFromId
                // The retry budget resets because the cursor now points into a new region.
                consecutiveZeroRetries = 0
                continue
            }

            // ── Lote con mensajes válidos ────────────────────────────────────
            consecutiveZeroRetries = 0
            // Construcción de la lista
            val newFilesInBatch = mutableListOf<TelegramVideoFile>()
            // Each page restarts at the previous lastId, so a message can come back.
            // seenMessageIds keeps each messageId only once across all pages.
            batchOutcome.videos.forEach { file ->
                if (seenMessageIds.add(file.messageId)) {
                    // When a batch callback is set, files go out through the callback only and are
                    // not kept in result.
                    if (onBatchReceived == null) {
                        result.add(file)
                    }
                    newFilesInBatch.add(file)
                }
            }
            Log.d("TelegramClientManager", "GetChatHistory chatId=$chatId iter=$iterationCount: recibidos ${batchOutcome.totalMessagesReceived} msgs (lastId=${batchOutcome.lastId}), acumulados: ${result.size} videos")

            // Fin del historial: llegamos al mensaje 1 (más antiguo posible en el canal).
            val reachedOldest = batchOutcome.lastId <= 1L

            // Agrupar multipartes del lote y entregarlo; si la entrega falla se detiene el avance del cursor
            if (newFilesInBatch.isNotEmpty() && onBatchReceived != null) {
                // The grouper was seeded with the Room records above, so parts split across pages
                // or earlier runs can be joined.
                val persistedBatch = grouper.processBatch(newFilesInBatch)
                try {
                    onBatchReceived.invoke(persistedBatch)
                    // The cursor is confirmed only after the batch is delivered. If delivery
                    // throws, the loop stops without confirming, so a resumed run fetches this
                    // page again.
                    onCursorConfirmed?.invoke(batchOutcome.lastId, reachedOldest)
                } catch (e: Exception) {
                    Log.e("TelegramClientManager", "Error persistiendo batch en Room para chatId=$chatId: ${e.message}. Deteniendo avance de cursor.", e)
                    break
                }
            } else if (onCursorConfirmed != null && batchOutcome.lastId > 0) {
                // Without a batch callback, or with no new files in the page, the cursor still
                // advances. A failing cursor callback here is logged and paging continues.
                try {
                    onCursorConfirmed.invoke(batchOutcome.lastId, reachedOldest)
                } catch (e: Exception) {
                    Log.w("TelegramClientManager", "Error en onCursorConfirmed: ${e.message}")
                }
            }
            
            if (reachedOldest) {
                Log.i("TelegramClientManager", "GetChatHistory chatId=$chatId alcanzó el mensaje 1 del canal (fromMsgId=${batchOutcome.lastId} <= 1).")
                keepPaging = false
            }

            currentFromId = batchOutcome.lastId

            // Pausa corta entre chunks para no saturar TDLib
            if (batchDelayMs > 0) delay(batchDelayMs) else delay(50)
        }
        } finally {

        // CloseChat de forma no bloqueante.
        try {
            // This pairs with the OpenChat above. The response is ignored.
            manager.client?.send(TdApi.CloseChat(chatId)) { _ -> }
        } catch (e: Exception) { /* ignorado */ }
        }

        Log.i("TelegramClientManager", "getChannelVideosFast finalizado para chatId=$chatId en $iterationCount iteraciones.")

        // With a callback the return is empty. Otherwise the collected files are grouped and
        // returned newest first.
        return if (onBatchReceived != null) {
            emptyList()
        } else {
            com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
                .groupTelegramVideoFiles(result)
        }.sortedByDescending { it.messageId }
    }

    // ── Helpers privados ─────────────────────────────────────────────────────

    private data class HistoryBatchOutcome(
        val videos: List<TelegramVideoFile>,
        val lastId: Long,
        val totalMessagesReceived: Int,
        val isError: Boolean,
        val isTimeout: Boolean,
        val errorCode: Int,
        val errorMessage: String?
    )

    private suspend fun fetchHistory(fromId: Long, batchSize: Int, iteration: Int): HistoryBatchOutcome {
        val deferredResponse = CompletableDeferred<HistoryBatchOutcome>()
        /**
         * With a null client nothing completes the deferred, so this waits the full 15 s and
         * reports a timeout. That stops paging with the cursor kept.
         */
        manager.client?.send(TdApi.GetChatHistory(chatId, fromId, 0, batchSize, false)) { obj ->
            deferredResponse.complete(parseHistory(obj, iteration))
        }
        return try {
            val finalOutcome = withTimeoutOrNull(15_000L) { deferredResponse.await() }
            finalOutcome ?: HistoryBatchOutcome(emptyList(), 0L, 0, false, true, 0, "Timeout 15000ms esperando GetChatHistory")
        } catch (e: Exception) {
            Log.w("TelegramClientManager", "Excepción en GetChatHistory chatId=$chatId iter=$iteration: ${e.message}")
            HistoryBatchOutcome(emptyList(), 0L, 0, true, false, 0, e.message)
        }
    }

    private fun parseHistory(obj: TdApi.Object, iteration: Int): HistoryBatchOutcome {
        return when (obj) {
            is TdApi.Messages -> {
                val msgs = obj.messages
                if (msgs.isEmpty()) {
                    // An empty page yields lastId 0 and zero messages, which sends the loop into
                    // the no-progress branch.
                    return HistoryBatchOutcome(emptyList(), 0L, 0, false, false, 0, null)
                }
                // GetChatHistory returns messages newest first, so the last one is the oldest and
                // becomes the next cursor.
                val lastId = msgs.last().id
                val videos = mutableListOf<TelegramVideoFile>()
                for (msg in msgs) {
                    val content = msg.content
                    if (content is TdApi.MessageVideo) {
                        val vd = content.video
                        videos.add(
                            TelegramVideoFile(
                                messageId = msg.id,
                                chatId = msg.chatId,
                                fileId = vd.video.id,
                                fileName = vd.fileName.ifEmpty { "Video_${msg.id}.mp4" },
                                fileSize = vd.video.size,
                                mimeType = vd.mimeType,
                                durationSeconds = vd.duration,
                                caption = content.caption.text,
                                thumbnailFileId = vd.thumbnail?.file?.id ?: 0
                            )
                        )
                    } else if (content is TdApi.MessageDocument) {
                        val doc = content.document
                        // Los documentos se aceptan solo si MultipartGrouper los reconoce como soportados.
                        if (com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
                                .isSupportedDocument(doc.fileName, doc.mimeType)
                        ) {
                            videos.add(
                                TelegramVideoFile(
                                    messageId = msg.id,
                                    chatId = msg.chatId,
                                    fileId = doc.document.id,
                                    fileName = doc.fileName,
                                    fileSize = doc.document.size,
                                    mimeType = doc.mimeType,
                                    durationSeconds = 0,
                                    caption = content.caption.text,
                                    thumbnailFileId = doc.thumbnail?.file?.id ?: 0
                                )
                            )
                        }
                    }
                }
                // totalMessagesReceived counts every message, not only videos, so a page with no
                // videos still counts as progress and moves the cursor.
                HistoryBatchOutcome(videos, lastId, msgs.size, false, false, 0, null)
            }
            is TdApi.Error -> {
                Log.w("TelegramClientManager", "GetChatHistory chatId=$chatId iter=$iteration error [${obj.code}]: ${obj.message}")
                // The error code is carried along only for the log line in run().
                HistoryBatchOutcome(emptyList(), 0L, 0, true, false, obj.code, obj.message)
            }
            else -> {
                // Respuesta desconocida — tratar como error transitorio, cursor seguro
                HistoryBatchOutcome(emptyList(), 0L, 0, true, false, 0, "Respuesta desconocida de TDLib: $obj")
            }
        }
    }
}
