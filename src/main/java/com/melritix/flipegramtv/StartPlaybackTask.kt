package com.melritix.flipegramtv

import androidx.lifecycle.viewModelScope

import com.melritix.flipegramtv.data.model.MediaItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun MainViewModel.startPlayback(mediaId: String, initialTitle: String, posterUrl: String = "", backdropUrl: String = "", chatId: Long = 0L, fileId: Long = 0L, fileSize: Long = 0L, fileName: String? = null, messageId: Long = 0L, startPositionMs: Long = 0L, useBuiltinPlayerForInitial: Boolean = false, fromPlayer: Boolean = false, resolvedItem: MediaItem? = null, bypassBatching: Boolean = false, topicId: Int = 0, thumbnailUrl: String = "") {
    viewModelScope.launch {
        // When the lookup fails, a minimal item is built from the arguments. An empty mediaId
        // becomes chat and topic, e.g. chatId 42 and topicId 7 give "42_topic_7". An empty poster
        // falls back to the thumbnail.
        val item = findMediaItemById(mediaId) ?: MediaItem(
            id = mediaId.ifEmpty { "${chatId}_topic_${topicId}" },
            title = initialTitle,
            description = "",
            posterUrl = posterUrl.ifEmpty { thumbnailUrl },
            backdropUrl = backdropUrl,
            isFavorite = true,
            telegramChatId = chatId,
            telegramMessageId = messageId,
            isTelegramSource = true,
            topicId = topicId
        )

        // playbackBlock always runs on the main thread.
        withContext(Dispatchers.Main) {
            playbackBlock(item)
        }
    }
}
