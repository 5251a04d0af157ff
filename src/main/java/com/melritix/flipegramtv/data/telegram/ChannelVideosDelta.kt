package com.melritix.flipegramtv.data.telegram

import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper

/**
 * Recupera solo los archivos multimedia nuevos publicados en un canal de Telegram
 * desde el último ID de mensaje sincronizado.
 *
 * Itera el historial de forma incremental (ordenado del más reciente al más antiguo),
 * deteniéndose en el primer mensaje cuyo ID sea menor o igual al [lastSyncedMsgId].
 *
 * @param chatId ID del chat del canal.
 * @param lastSyncedMsgId ID del último mensaje indexado previamente.
 * @param maxNewMessages Máximo de mensajes a revisar.
 * @return Pair con la lista agrupada de TelegramVideoFile nuevos y el ID más alto confirmado
 * (o [lastSyncedMsgId] si no se alcanzó el límite del historial ya sincronizado).
 */
suspend fun TelegramClientManager.getChannelVideosDelta(
    chatId: Long,
    lastSyncedMsgId: Long,
    maxNewMessages: Int
): Pair<List<TelegramVideoFile>, Long> {
    val videos = mutableListOf<TelegramVideoFile>()

    // 1. Calentar el pipeline de TDLib operando sobre el chat (OpenChat)
    val getChatDeferred = kotlinx.coroutines.CompletableDeferred<org.drinkless.tdlib.TdApi.Chat?>()
    // With a null client the deferred never completes, and the wait ends at the 2 s timeout. The
    // result is ignored either way.
    getClient()?.send(org.drinkless.tdlib.TdApi.GetChat(chatId)) { obj ->
        getChatDeferred.complete(obj as? org.drinkless.tdlib.TdApi.Chat)
    }
    try {
        kotlinx.coroutines.withTimeoutOrNull(2000) { getChatDeferred.await() }
    } catch (e: Exception) {}

    val openChatDeferred = kotlinx.coroutines.CompletableDeferred<Boolean>()
    getClient()?.send(org.drinkless.tdlib.TdApi.OpenChat(chatId)) { obj ->
        openChatDeferred.complete(obj is org.drinkless.tdlib.TdApi.Ok)
    }
    try {
        kotlinx.coroutines.withTimeoutOrNull(1500) { openChatDeferred.await() }
    } catch (e: Exception) {}
    
    var offset = 0L
    var totalProcessed = 0
    // highestId is only reported when reachedExactLimit ends true. If maxNewMessages runs out
    // first, lastSyncedMsgId is returned instead, so the messages between the cap and the old
    // boundary are scanned again next time.
    var highestId = lastSyncedMsgId
    var reachedExactLimit = false
    var continueIterating = true
    val batchSize = 100

    while (continueIterating && totalProcessed < maxNewMessages) {
        var messages: org.drinkless.tdlib.TdApi.Messages? = null
        val deferred = kotlinx.coroutines.CompletableDeferred<org.drinkless.tdlib.TdApi.Messages?>()

        // Pedimos solo bloques del tamaño de batchSize
        val limit = minOf(batchSize, maxNewMessages - totalProcessed)
        // An offset of 0 starts from the newest message. The limit is the remaining budget, so
        // maxNewMessages = 250 gives pages of 100, 100 and 50.
        getClient()?.send(
            org.drinkless.tdlib.TdApi.GetChatHistory(
                chatId,
                offset,
                0,
                limit,
                false
            )
        ) { obj ->
            val history = obj as? org.drinkless.tdlib.TdApi.Messages
            deferred.complete(history)
        }

        try {
            messages = kotlinx.coroutines.withTimeoutOrNull(4000) { deferred.await() }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // The chat opened above is closed before the cancellation goes on.
            getClient()?.send(org.drinkless.tdlib.TdApi.CloseChat(chatId)) {}
            throw e
        } catch (e: Exception) {
            // Un fallo de la petición deja messages en null
        }

        // Null covers a timeout, a response that is not Messages, and a null client whose callback
        // never runs.
        if (messages == null || messages.messages.isNullOrEmpty()) {
            // No hay más mensajes que descargar (o la petición falló).
            reachedExactLimit = messages != null
            break
        }

        // Capturamos el ID más reciente del canal (está en el mensaje 0 de la página inicial)
        if (offset == 0L) {
            // History is newest first, and offset is 0 only on the first page, so this is the
            // channel's latest id.
            highestId = messages.messages.first().id
            
            // ⚡ OPTIMIZACIÓN FULL: Early Exit si el canal no tiene mensajes nuevos
            if (highestId <= lastSyncedMsgId) {
                android.util.Log.i("TelegramClientManager", "⚡ Delta Sync chatId=$chatId: al día (latestId=$highestId <= lastSyncedMsgId=$lastSyncedMsgId). Finalizado en < 200 ms.")
                // This is restored so the confirmed id never moves below the previous sync point.
                highestId = lastSyncedMsgId
                reachedExactLimit = true
                break
            }
        }

        var shouldBreakBatch = false
        for (msg in messages.messages) {
            // This is counted before the boundary check, so the boundary message also uses up the
            // cap.
            totalProcessed++
            
            // Si el ID del mensaje es menor o igual al último indexado, paramos la búsqueda total
            if (msg.id <= lastSyncedMsgId) {
                reachedExactLimit = true
                shouldBreakBatch = true
                continueIterating = false
                break
            }

            val content = msg.content
            if (content is org.drinkless.tdlib.TdApi.MessageVideo) {
                val vid = content.video
                var fileName = vid.fileName
                if (fileName.isEmpty()) {
                    // For example, message 42 with no file name becomes "Video_42.mp4".
                    fileName = "Video_${msg.id}.mp4"
                }

                // 0 stands for no thumbnail.
                var miniThumbFileId = vid.thumbnail?.file?.id ?: 0

                videos.add(
                    TelegramVideoFile(
                        messageId = msg.id,
                        chatId = msg.chatId,
                        fileId = vid.video.id,
                        fileName = fileName,
                        fileSize = vid.video.size.toLong(),
                        mimeType = vid.mimeType,
                        durationSeconds = vid.duration,
                        caption = content.caption.text,
                        thumbnailFileId = miniThumbFileId
                    )
                )
            } else if (content is org.drinkless.tdlib.TdApi.MessageDocument) {
                val doc = content.document
                if (com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper.isSupportedDocument(
                        doc.fileName,
                        doc.mimeType
                    )
                ) {
                    var miniThumbFileId = doc.thumbnail?.file?.id ?: 0
                    videos.add(
                        TelegramVideoFile(
                            messageId = msg.id,
                            chatId = msg.chatId,
                            fileId = doc.document.id,
                            fileName = doc.fileName,
                            fileSize = doc.document.size.toLong(),
                            mimeType = doc.mimeType,
                            durationSeconds = 0,
                            caption = content.caption.text,
                            thumbnailFileId = miniThumbFileId
                        )
                    )
                }
            }
        }

        if (shouldBreakBatch) {
            break
        }

        // The next page starts from the oldest id on this page.
        offset = messages.messages.last().id

        // An offset at or below the old sync point means the new history has been covered.
        if (offset <= lastSyncedMsgId) {
            reachedExactLimit = true
            break
        }
    }

    // 4. Cerrar el canal explícitamente
    try {
        // Fire and forget: the reply is not awaited.
        getClient()?.send(org.drinkless.tdlib.TdApi.CloseChat(chatId)) {}
    } catch (e: Exception) {}

    // Verificamos si llegamos al último mensaje del canal o disparamos el límite de seguridad
    val confirmedHighestId = if (reachedExactLimit) highestId else lastSyncedMsgId

    android.util.Log.i("TelegramClientManager", "⚡ getChannelVideosDelta chatId=$chatId completado: ${videos.size} nuevos vídeos encontrados (highest=$highestId, confirmado=$confirmedHighestId, previo=$lastSyncedMsgId, reachedBoundary=$reachedExactLimit).")

    // Rehidratar segmentos multipart de la caché local si se detectaron nuevos en el delta
    val hasNewMultipart = videos.any { MultipartGrouper.isMultipart(it.fileName) }
    // Older parts already in the cache are loaded so new parts can be grouped with them. Forum
    // topic rows are left out, and mimeType is fixed because the entity does not carry one.
    val cachedMultipart = if (hasNewMultipart) {
        try {
            com.melritix.flipegramtv.data.db.WatchProgressDatabase.getDatabase(context)
                .channelMediaCacheDao()
                .getAllByChatId(chatId)
                .filter { !it.isForumTopic }
                .map { entity ->
                    com.melritix.flipegramtv.data.telegram.TelegramVideoFile(
                        messageId = entity.messageId,
                        chatId = entity.chatId,
                        fileId = entity.fileId,
                        fileName = entity.title,
                        fileSize = entity.fileSize,
                        mimeType = "video/mp4",
                        durationSeconds = 0,
                        multipartJson = entity.multipartJson
                    )
                }
        } catch (e: Exception) {
            // If the database read fails, only the new files are grouped.
            emptyList()
        }
    } else {
        emptyList()
    }

    // Combinamos los vídeos nuevos con los archivos de partes multipart cacheados (evitando duplicados por id)
    val combinedList = if (hasNewMultipart) (cachedMultipart + videos).distinctBy { it.messageId } else videos
    // Cached entries come first, so distinctBy keeps the cached copy when a messageId appears in
    // both lists.
    val groupedVideos = com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper.groupTelegramVideoFiles(combinedList)

    return Pair(groupedVideos, confirmedHighestId)
}
