package com.melritix.flipegramtv.data.telegram

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.TdApi

internal suspend fun TelegramClientManager.getForumTopicsWithStatusBody(
    chatId: Long,
    limit: Int,
    onBatchReceived: (suspend (List<TelegramForumTopic>) -> Unit)?,
    batchDelayMs: Long,
): ForumTopicsResult {
    val all = mutableListOf<TelegramForumTopic>()

    // 1. Verificación de acceso al chat
    val chatDeferred = CompletableDeferred<TdApi.Chat?>()
    client?.send(TdApi.GetChat(chatId)) { chat ->
        chatDeferred.complete(chat as? TdApi.Chat)
    }
    val chat = try {
        // A null client sends nothing and the deferred never completes, so that case ends here as
        // a timeout after 4 s.
        withTimeoutOrNull(4000L) { chatDeferred.await() }
    } catch (e: Exception) {
        null
    }
    if (chat == null) {
        Log.w("TelegramClientManager", "getForumTopicsWithStatus: Chat $chatId inaccesible o timeout.")
        return ForumTopicsResult(emptyList(), false, "Chat inaccesible o timeout")
    }

    // 2. Abrir chat
    val openDeferred = CompletableDeferred<Boolean>()
    // Any reply other than Ok, or no reply within 3 s, counts as a failed open.
    client?.send(TdApi.OpenChat(chatId)) { response ->
        openDeferred.complete(response is TdApi.Ok)
    }
    val openSuccess = try {
        withTimeoutOrNull(3000L) { openDeferred.await() }
    } catch (e: Exception) {
        false
    }
    if (openSuccess != true) {
        Log.w("TelegramClientManager", "getForumTopicsWithStatus: No se pudo abrir chat $chatId.")
        return ForumTopicsResult(emptyList(), false, "No se pudo abrir el chat")
    }

    var isComplete = true
    var reachedEnd = false
    var errorMessage: String? = null

    // 3. GetForumTopics con paginación
    var offsetDate = 0
    var offsetMessageId = 0L
    var offsetTopicId = 0
    var batches = 0
    val TOPIC_PAGE_SIZE = 100

    // The limit counts only kept topics, because skipped General topics are never added. A limit
    // of 0 or less never enters the loop, so the result is not clean.
    while (all.size < limit) {
        batches++
        val fetchLimit = minOf(TOPIC_PAGE_SIZE, limit - all.size)
        val deferred = CompletableDeferred<TdApi.ForumTopics?>()

        client?.send(
            TdApi.GetForumTopics(chatId, "", offsetDate, offsetMessageId, offsetTopicId, fetchLimit)
        ) { result ->
            when (result) {
                is TdApi.ForumTopics -> deferred.complete(result)
                is TdApi.Error -> {
                    Log.e("TelegramClientManager", "TdApi.GetForumTopics error chatId=$chatId [${result.code}]: ${result.message}")
                    // This is set inside the TDLib callback and read after the await below. A
                    // TDLib error message takes precedence over the timeout text.
                    errorMessage = "TDLib error [${result.code}]: ${result.message}"
                    deferred.complete(null)
                }
                else -> {
                    deferred.complete(null)
                }
            }
        }

        val topicsResponse = try {
            withTimeoutOrNull(8000L) { deferred.await() }
        } catch (e: Exception) {
            Log.e("TelegramClientManager", "Excepción en GetForumTopics chatId=$chatId: ${e.message}")
            errorMessage = e.message
            null
        }
        
        // A timeout, a TDLib error or an unexpected reply type all stop paging. The topics
        // gathered so far are still returned, marked as not clean.
        if (topicsResponse == null) {
            if (errorMessage == null) errorMessage = "Timeout esperando GetForumTopics"
            isComplete = false
            break
        }

        if (topicsResponse.topics.isEmpty()) {
            reachedEnd = true
            break
        }

        val pageTopics = mutableListOf<TelegramForumTopic>()
        for (topic in topicsResponse.topics) {
            val info = topic.info
            // Saltar el tema General (1) y otros temas internos/especiales que no deben ser visibles (como #General)
            if (info.forumTopicId == 1 || info.isGeneral ||
                info.name.trim().equals("General", ignoreCase = true) ||
                info.name.trim().equals("#General", ignoreCase = true)) {
                Log.i("TelegramClientManager", "getForumTopics: Omitiendo tema de sistema/general id=${info.forumTopicId} '${info.name}'")
                continue
            }
            val forumTopic = TelegramForumTopic(
                topicId = info.forumTopicId,
                chatId = chatId,
                name = info.name,
                iconCustomEmojiId = info.icon?.customEmojiId ?: 0L,
                iconColor = info.icon?.color ?: 0,
                isGeneral = info.isGeneral,
            )
            all.add(forumTopic)
            pageTopics.add(forumTopic)
        }

        // The "+n" figure is the raw page size, including skipped topics.
        Log.d("TelegramClientManager", "GetForumTopics chatId=$chatId iter=$batches: +${topicsResponse.topics.size} temas (Total acumulado: ${all.size})")

        // A page holding only skipped topics is not reported. Callback exceptions are logged and
        // do not stop paging.
        if (pageTopics.isNotEmpty() && onBatchReceived != null) {
            try {
                onBatchReceived(pageTopics)
            } catch (e: Exception) {
                Log.w("TelegramClientManager", "Error en onBatchReceived topics: ${e.message}")
            }
        }

        // The delay also runs after the last page, before the end check.
        if (batchDelayMs > 0) delay(batchDelayMs)

        val nextOffsetDate = topicsResponse.nextOffsetDate
        val nextOffsetMessageId = topicsResponse.nextOffsetMessageId
        val nextOffsetTopicId = topicsResponse.nextOffsetForumTopicId

        // All-zero or unchanged offsets end paging. Without this check, the same page would be
        // requested forever.
        if (nextOffsetDate == 0 && nextOffsetMessageId == 0L && nextOffsetTopicId == 0 ||
            (nextOffsetDate == offsetDate && nextOffsetMessageId == offsetMessageId && nextOffsetTopicId == offsetTopicId)) {
            reachedEnd = true
            break
        }

        offsetDate = nextOffsetDate
        offsetMessageId = nextOffsetMessageId
        offsetTopicId = nextOffsetTopicId
    }

    // Solo es limpio si se llegó al final de la paginación sin errores
    val success = reachedEnd && isComplete
    Log.i("TelegramClientManager", "getForumTopicsWithStatus finalizado para chatId=$chatId: " +
        "${all.size} temas obtenidos en $batches iteraciones (clean=$success, error=$errorMessage).")
    return ForumTopicsResult(all, success, if (success) null else (errorMessage ?: "Terminación incompleta"))
}
