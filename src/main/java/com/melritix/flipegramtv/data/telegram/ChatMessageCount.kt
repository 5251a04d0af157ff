/*
 * Counts a chat's video and document messages with two TDLib requests sent one after the other,
 * each tied to a coroutine by a deferred that the callback completes, and returns their sum.
 */
package com.melritix.flipegramtv.data.telegram

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.TdApi

internal suspend fun TelegramClientManager.getChatMessageCount(chatId: Long): Long {
    // Contar vídeos
    val videoDeferred = CompletableDeferred<Long>()
    client?.send(
        TdApi.GetChatMessageCount(chatId, null, TdApi.SearchMessagesFilterVideo(), false),
    ) { result ->
        videoDeferred.complete(if (result is TdApi.Count) result.count.toLong() else 0L)
    }
    // If the client is null or no reply comes within 4000 ms, the count falls back to 0, and a
    // result that is not a Count also gives 0.
    val videos = try { withTimeoutOrNull(4000L) { videoDeferred.await() } ?: 0L } catch (_: Exception) { 0L }

    // Contar documentos
    val docDeferred = CompletableDeferred<Long>()
    client?.send(
        TdApi.GetChatMessageCount(chatId, null, TdApi.SearchMessagesFilterDocument(), false),
    ) { result ->
        docDeferred.complete(if (result is TdApi.Count) result.count.toLong() else 0L)
    }
    val docs = try { withTimeoutOrNull(4000L) { docDeferred.await() } ?: 0L } catch (_: Exception) { 0L }

    // Example: 12 videos and 3 documents give 15.
    val total = videos + docs
    Log.d("TelegramClientManager", "getChatMessageCount chatId=$chatId: videos=$videos, docs=$docs, total=$total")
    return total
}
