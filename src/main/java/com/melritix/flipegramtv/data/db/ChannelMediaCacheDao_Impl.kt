package com.melritix.flipegramtv.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChannelMediaCacheDao_Impl(
  __db: RoomDatabase,
) : ChannelMediaCacheDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfChannelMediaCacheEntity: EntityInsertAdapter<ChannelMediaCacheEntity>

  private val __updateAdapterOfChannelMediaCacheEntity: EntityDeleteOrUpdateAdapter<ChannelMediaCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChannelMediaCacheEntity = object : EntityInsertAdapter<ChannelMediaCacheEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `channel_media_cache` (`id`,`chatId`,`messageId`,`topicId`,`isForumTopic`,`title`,`overview`,`posterUrl`,`backdropUrl`,`releaseYear`,`parsedYear`,`fileSize`,`sortKey`,`isUserCorrected`,`multipartJson`,`isDeleted`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelMediaCacheEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.chatId)
        statement.bindLong(3, entity.messageId)
        statement.bindLong(4, entity.topicId.toLong())
        val _tmpForumTopic: Int = if (entity.isForumTopic) 1 else 0
        statement.bindLong(5, _tmpForumTopic.toLong())
        statement.bindText(6, entity.title)
        val _tmpOverview: String? = entity.overview
        if (_tmpOverview == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOverview)
        }
        val _tmpPosterUrl: String? = entity.posterUrl
        if (_tmpPosterUrl == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPosterUrl)
        }
        val _tmpBackdropUrl: String? = entity.backdropUrl
        if (_tmpBackdropUrl == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBackdropUrl)
        }
        val _tmpReleaseYear: String? = entity.releaseYear
        if (_tmpReleaseYear == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpReleaseYear)
        }
        val _tmpParsedYear: String? = entity.parsedYear
        if (_tmpParsedYear == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpParsedYear)
        }
        statement.bindLong(12, entity.fileSize)
        statement.bindText(13, entity.sortKey)
        val _tmpUserCorrected: Int = if (entity.isUserCorrected) 1 else 0
        statement.bindLong(14, _tmpUserCorrected.toLong())
        val _tmpMultipartJson: String? = entity.multipartJson
        if (_tmpMultipartJson == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpMultipartJson)
        }
        val _tmpDeleted: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(16, _tmpDeleted.toLong())
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpDeletedAt)
        }
      }
    }
    this.__updateAdapterOfChannelMediaCacheEntity = object : EntityDeleteOrUpdateAdapter<ChannelMediaCacheEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `channel_media_cache` SET `id` = ?,`chatId` = ?,`messageId` = ?,`topicId` = ?,`isForumTopic` = ?,`title` = ?,`overview` = ?,`posterUrl` = ?,`backdropUrl` = ?,`releaseYear` = ?,`parsedYear` = ?,`fileSize` = ?,`sortKey` = ?,`isUserCorrected` = ?,`multipartJson` = ?,`isDeleted` = ?,`deletedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChannelMediaCacheEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.chatId)
        statement.bindLong(3, entity.messageId)
        statement.bindLong(4, entity.topicId.toLong())
        val _tmpForumTopic: Int = if (entity.isForumTopic) 1 else 0
        statement.bindLong(5, _tmpForumTopic.toLong())
        statement.bindText(6, entity.title)
        val _tmpOverview: String? = entity.overview
        if (_tmpOverview == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOverview)
        }
        val _tmpPosterUrl: String? = entity.posterUrl
        if (_tmpPosterUrl == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpPosterUrl)
        }
        val _tmpBackdropUrl: String? = entity.backdropUrl
        if (_tmpBackdropUrl == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBackdropUrl)
        }
        val _tmpReleaseYear: String? = entity.releaseYear
        if (_tmpReleaseYear == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpReleaseYear)
        }
        val _tmpParsedYear: String? = entity.parsedYear
        if (_tmpParsedYear == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpParsedYear)
        }
        statement.bindLong(12, entity.fileSize)
        statement.bindText(13, entity.sortKey)
        val _tmpUserCorrected: Int = if (entity.isUserCorrected) 1 else 0
        statement.bindLong(14, _tmpUserCorrected.toLong())
        val _tmpMultipartJson: String? = entity.multipartJson
        if (_tmpMultipartJson == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpMultipartJson)
        }
        val _tmpDeleted: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(16, _tmpDeleted.toLong())
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(17)
        } else {
          statement.bindLong(17, _tmpDeletedAt)
        }
        // Row key for the WHERE clause
        statement.bindText(18, entity.id)
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
