/*
 * Checks the first 40 items with the telegram service, one call per chat; for reported deletions
 * it marks cache rows, drops favorites and watch progress, then prunes visible state on the main
 * thread.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.verifyVisibleItems(items: List<MediaItem>) {
    // Taking 40 before filtering means fewer may be checked; zero chat ids, non-positive message
    // ids and forum topics are skipped.
    val messagesToVerify = items.take(40).filter { it.chatId != 0L && it.messageId > 0 && !it.isForumTopic }
    val deletedIdsByChat = messagesToVerify
        .groupBy { it.chatId }
        .mapValues { entry -> entry.value.map { it.messageId } }

    deletedIdsByChat.forEach { (chatId, messageIds) ->
        val deletedIds = telegramService.getDeletedMessageIds(chatId, messageIds)
        if (deletedIds.isNotEmpty()) {
            val now = System.currentTimeMillis()
            Log.i("MainViewModel", "verifyVisibleItems: detectados ${deletedIds.size} elementos eliminados en pantalla visible para chat $chatId")
            channelMediaCacheDao.markMessagesDeleted(chatId, deletedIds, now)
            // Keys join chat and message, e.g. chat 5, message 9 gives 5_9.
            val favoriteIds = deletedIds.map { "${chatId}_$it" }
            favoriteDao.deleteFavorites(favoriteIds)
            watchProgressDao.deleteProgresses(favoriteIds)
            // Update the visible state for this chat on the main thread
            withContext(Dispatchers.Main) {
                removeDeadItems(chatId, deletedIds.toSet())
            }
        }
    }
}
