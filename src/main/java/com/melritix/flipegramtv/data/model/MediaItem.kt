/*
 * Describes one playable media entry as an immutable value: display metadata, playback progress
 * and the chat, message and file identifiers that locate it. Equality and hashing use only id.
 */
package com.melritix.flipegramtv.data.model

data class MediaItem(
    val id: String,
    val title: String,
    val overview: String,
    val posterUrl: String,
    val backdropUrl: String,
    val releaseYear: String = "",
    val rating: Double = 0.0,
    val genres: List<String> = emptyList(),
    val durationText: String = "",
    val isSeries: Boolean = false,
    val channelName: String = "",
    val videoStreamUrl: String = "",
    val lastPositionMs: Long = 0,
    
    val chatId: Long = 0L,
    val messageId: Long = 0L,
    val fileId: Int = 0,
    val fileSize: Long = 0L,
    
    val isForumTopic: Boolean = false,
    val topicId: Int = 0,
    val durationMs: Long = 0,
    
    val cast: List<String> = emptyList(),
    val director: String? = null,

    val thumbnailFileId: Int = 0,
    val associatedTopicIds: List<Int> = emptyList(),
    val logoUrl: String? = null,
    val multipartJson: String? = null,
    val rawFileName: String = "",
    val isUserCorrected: Boolean = false
) {
    /**
     * Items sharing an id are equal even when any other field differs, e.g. a copy with a new
     * lastPositionMs; any non-MediaItem argument gives false.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is MediaItem) {
            this.id == other.id
        } else {
            false
        }
    }

    /**
     * Hashes only id to match equals, so equal items land in the same set or map bucket.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
