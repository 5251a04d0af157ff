package com.melritix.flipegramtv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Renaming this table or any property changes the schema Room expects.
 */
@Entity(
    tableName = "channel_media_cache"
)
/**
 * Kotlin defaults, including cachedAtTimestamp read from the clock at construction, are not SQL
 * column defaults; only multipartJson and deletedAt may be null.
 */
data class ChannelMediaCacheEntity(
    @PrimaryKey val id: String,
    val chatId: Long,
    val messageId: Long,
    val title: String,
    val overview: String,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val releaseYear: String = "",
    val durationText: String = "",
    val isSeries: Boolean = false,
    val channelName: String = "",
    val videoStreamUrl: String = "",
    val fileId: Int = 0,
    val fileSize: Long = 0L,
    val isForumTopic: Boolean = false,
    val topicId: Int = 0,
    val thumbnailFileId: Int = 0,
    val cachedAtTimestamp: Long = System.currentTimeMillis(),
    val multipartJson: String? = null,
    val parsedYear: String = "",
    val sortKey: String = "",
    val rawFileName: String = "",
    val isDeleted: Boolean = false,
    val deletedAt: Long? = null,
    val isUserCorrected: Boolean = false
)
