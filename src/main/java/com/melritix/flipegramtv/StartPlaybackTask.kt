package com.melritix.flipegramtv

import androidx.lifecycle.viewModelScope

import com.melritix.flipegramtv.data.model.MediaItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens the series view for a collection or forum topic that startPlayback cannot play as a file.
 */
internal fun MainViewModel.redirectToSeries(mediaId: String, initialTitle: String, posterUrl: String = "", backdropUrl: String = "", chatId: Long = 0L, messageId: Long = 0L, topicId: Int = 0, thumbnailUrl: String = "") {
    viewModelScope.launch {
        // When the lookup fails, a minimal item is built from the arguments. An empty mediaId
        // becomes chat and topic, e.g. chatId 42 and topicId 7 give "42_topic_7". An empty poster
        // falls back to the thumbnail.
        val item = findMediaItemById(mediaId) ?: MediaItem(
            id = mediaId.ifEmpty { "${chatId}_topic_${topicId}" },
            title = initialTitle,
            overview = "",
            posterUrl = posterUrl.ifEmpty { thumbnailUrl },
            backdropUrl = backdropUrl,
            isSeries = true,
            chatId = chatId,
            messageId = messageId,
            isForumTopic = topicId != 0,
            topicId = topicId
        )

        // The series view always opens on the main thread.
        withContext(Dispatchers.Main) {
            selectSeries(item)
        }
    }
}
