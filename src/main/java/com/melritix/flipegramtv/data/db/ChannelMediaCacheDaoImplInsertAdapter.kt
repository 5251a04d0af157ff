package com.melritix.flipegramtv.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class ChannelMediaCacheDaoImplInsertAdapter : EntityInsertAdapter<ChannelMediaCacheEntity>(){
    /**
     * OR IGNORE skips a row that breaks a constraint, such as a duplicate key, without an error
     * and without replacing the stored row.
     */
    public override fun createQuery(): String =
            "INSERT OR IGNORE INTO `channel_media_cache` (`id`,`chatId`,`messageId`,`title`,`overview`,`posterUrl`,`backdropUrl`,`releaseYear`,`durationText`,`isSeries`,`channelName`,`videoStreamUrl`,`fileId`,`fileSize`,`isForumTopic`,`topicId`,`thumbnailFileId`,`cachedAtTimestamp`,`multipartJson`,`parsedYear`,`sortKey`,`rawFileName`,`isDeleted`,`deletedAt`,`isUserCorrected`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Indexes are 1-based and must follow the column list in the query. Moving a column means
     * renumbering every later bind, and the update adapter must change to match.
     */
    public override fun bind(statement: SQLiteStatement, entity: ChannelMediaCacheEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.chatId)
        statement.bindLong(3, entity.messageId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.overview)
        statement.bindText(6, entity.posterUrl)
        statement.bindText(7, entity.backdropUrl)
        statement.bindText(8, entity.releaseYear)
        statement.bindText(9, entity.durationText)
        // Booleans are stored as integers, 1 for true and 0 for false.
        val seriesFlag: Int = if (entity.isSeries) 1 else 0
        statement.bindLong(10, seriesFlag.toLong())
        statement.bindText(11, entity.channelName)
        statement.bindText(12, entity.videoStreamUrl)
        // fileId and thumbnailFileId are widened to Long because bindLong takes only Long.
        statement.bindLong(13, entity.fileId.toLong())
        statement.bindLong(14, entity.fileSize)
        val forumTopicFlag: Int = if (entity.isForumTopic) 1 else 0
        statement.bindLong(15, forumTopicFlag.toLong())
        statement.bindLong(16, entity.topicId)
        statement.bindLong(17, entity.thumbnailFileId.toLong())
        statement.bindLong(18, entity.cachedAtTimestamp)
        // multipartJson and deletedAt are the two nullable fields here; each binds SQL NULL when
        // absent.
        val multipartJson: String? = entity.multipartJson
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
        if (deletedAt == null) {
            statement.bindNull(24)
        } else {
            statement.bindLong(24, deletedAt)
        }
        val userCorrectedFlag: Int = if (entity.isUserCorrected) 1 else 0
        statement.bindLong(25, userCorrectedFlag.toLong())
    }
}
