/*
 * Soft-deletes a forum topic by removing it from the chat's main topic list through TDLib's
 * synchronous execute. Without a client it returns at once.
 */
package com.melritix.flipegramtv

import android.util.Log

internal suspend fun MainViewModel.executeForumSoftDelete(chatId: Long, itemId: String, messageIds: List<Long>, threadId: Int) {
    val client = telegramService.client ?: return
    try {
        Log.d("MainViewModel", "executeForumSoftDelete: Executing removeTopicFromList for topic $threadId in chat $chatId")
        val removeRes = client.execute(
            org.drinkless.tdlib.TdApi.RemoveTopicFromList(
                chatId,
                org.drinkless.tdlib.TdApi.TopicListMain(),
                threadId
            )
        )
        // A non-Ok result or an exception is only logged; the caller receives no failure signal.
        if (removeRes !is org.drinkless.tdlib.TdApi.Ok) {
            Log.e("MainViewModel", "executeForumSoftDelete: Failed to removeTopicFromList: $removeRes")
        }
    } catch (e: Exception) {
        Log.e("MainViewModel", "executeForumSoftDelete: Exception", e)
    }
}
