/*
 * Binds a ChannelMediaCacheEntity to a Room update that rewrites all 25 columns of the
 * channel_media_cache row whose id matches the entity's id. createQuery gives SQL with 26
 * positional placeholders: 25 in the SET list and one in the WHERE clause. bind fills them by
 * index in that same order, so adding, removing or reordering a column means changing both
 * together. Boolean fields become 0 or 1, and the two nullable fields bind SQL NULL when absent.
 */
package com.melritix.flipegramtv.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

class ChannelMediaCacheDaoImplDeleteOrUpdateAdapter : EntityDeleteOrUpdateAdapter<ChannelMediaCacheEntity>() {
    /**
     * OR ABORT makes SQLite stop this statement and undo its own changes if a constraint fails.
     */
    public override fun createQuery(): String =
            "UPDATE OR ABORT `channel_media_cache` SET `id` = ?,`chatId` = ?,`messageId` = ?,`title` = ?,`overview` = ?,`posterUrl` = ?,`backdropUrl` = ?,`releaseYear` = ?,`durationText` = ?,`isSeries` = ?,`channelName` = ?,`videoStreamUrl` = ?,`fileId` = ?,`fileSize` = ?,`isForumTopic` = ?,`topicId` = ?,`thumbnailFileId` = ?,`cachedAtTimestamp` = ?,`multipartJson` = ?,`parsedYear` = ?,`sortKey` = ?,`rawFileName` = ?,`isDeleted` = ?,`deletedAt` = ?,`isUserCorrected` = ? WHERE `id` = ?"

    public override fun bind(statement: SQLiteStatement, entity: ChannelMediaCacheEntity) {
        // The id is bound here and again at index 26, so the row is matched by its id and the id
        // column is written back unchanged.
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.chatId)
        statement.bindLong(3, entity.messageId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.overview)
        statement.bindText(6, entity.posterUrl)
        statement.bindText(7, entity.backdropUrl)
        statement.bindText(8, entity.releaseYear)
        statement.bindText(9, entity.durationText)
        // Flags are stored as integers: isSeries true binds 1 and false binds 0. The same rule
        // holds at indexes 15, 23 and 25.
        val seriesFlag: Int = if (entity.isSeries) 1 else 0
        statement.bindLong(10, seriesFlag.toLong())
        statement.bindText(11, entity.channelName)
        statement.bindText(12, entity.videoStreamUrl)
        statement.bindLong(13, entity.fileId.toLong())
        statement.bindLong(14, entity.fileSize)
        val forumTopicFlag: Int = if (entity.isForumTopic) 1 else 0
        statement.bindLong(15, forumTopicFlag.toLong())
        statement.bindLong(16, entity.topicId)
        statement.bindLong(17, entity.thumbnailFileId.toLong())
        statement.bindLong(18, entity.cachedAtTimestamp)
        val multipartJson: String? = entity.multipartJson
        // A null multipartJson stores NULL instead of a text value.
        if (multipartJson == null) {
            statement.bindNull(19)
        } else {
            statement.bindText(19, multipartJson)
        }
        statement.bindText(20, entity.parsedYear)
        statement.bindText(21, entity.sortKey)
        statement.bindText(22, entity.rawFileName)
        val deletedFlag: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(23, deletedFlag.toLong())
        val deletedAt: Long? = entity.deletedAt
        // A null deletedAt likewise binds NULL rather than a number.
        if (deletedAt == null) {
            statement.bindNull(24)
        } else {
            statement.bindLong(24, deletedAt)
        }
        val userCorrectedFlag: Int = if (entity.isUserCorrected) 1 else 0
        statement.bindLong(25, userCorrectedFlag.toLong())
        // This index fills the WHERE placeholder, which selects the row to update.
        statement.bindText(26, entity.id)
    }
}
