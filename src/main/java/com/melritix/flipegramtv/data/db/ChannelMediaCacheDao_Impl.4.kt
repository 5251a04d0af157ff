package com.melritix.flipegramtv.data.db

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

@Generated("androidx.room.RoomProcessor")
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ChannelMediaCacheDao_Impl (
  __db: RoomDatabase,
) : ChannelMediaCacheDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun getById(id: String): ChannelMediaCacheEntity? {
    val _sql: String = "SELECT * FROM channel_media_cache WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
        val _columnIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfVideoStreamUrl: Int = getColumnIndexOrThrow(_stmt, "videoStreamUrl")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfIsForumTopic: Int = getColumnIndexOrThrow(_stmt, "isForumTopic")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfThumbnailFileId: Int = getColumnIndexOrThrow(_stmt, "thumbnailFileId")
        val _columnIndexOfCachedAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
        val _columnIndexOfMultipartJson: Int = getColumnIndexOrThrow(_stmt, "multipartJson")
        val _columnIndexOfParsedYear: Int = getColumnIndexOrThrow(_stmt, "parsedYear")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfRawFileName: Int = getColumnIndexOrThrow(_stmt, "rawFileName")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfIsUserCorrected: Int = getColumnIndexOrThrow(_stmt, "isUserCorrected")
        val _result: ChannelMediaCacheEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Long
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
          val _tmpBackdropUrl: String
          _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpIsSeries: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
          _tmpIsSeries = _tmp != 0
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpVideoStreamUrl: String
          _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
          val _tmpFileId: Int
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId).toInt()
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpIsForumTopic: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsForumTopic).toInt()
          _tmpIsForumTopic = _tmp_1 != 0
          val _tmpTopicId: Int
          _tmpTopicId = _stmt.getLong(_columnIndexOfTopicId).toInt()
          val _tmpThumbnailFileId: Int
          _tmpThumbnailFileId = _stmt.getLong(_columnIndexOfThumbnailFileId).toInt()
          val _tmpCachedAtTimestamp: Long
          _tmpCachedAtTimestamp = _stmt.getLong(_columnIndexOfCachedAtTimestamp)
          val _tmpMultipartJson: String?
          if (_stmt.isNull(_columnIndexOfMultipartJson)) {
            _tmpMultipartJson = null
          } else {
            _tmpMultipartJson = _stmt.getText(_columnIndexOfMultipartJson)
          }
          val _tmpParsedYear: String
          _tmpParsedYear = _stmt.getText(_columnIndexOfParsedYear)
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpRawFileName: String
          _tmpRawFileName = _stmt.getText(_columnIndexOfRawFileName)
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpIsUserCorrected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsUserCorrected).toInt()
          _tmpIsUserCorrected = _tmp_3 != 0
          _result =
              ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCountByChatId(chatId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM channel_media_cache WHERE chatId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCountByChatIds(chatIds: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in chatIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDistinctChatIds(): List<Long> {
    val _sql: String = "SELECT DISTINCT chatId FROM channel_media_cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getEntitiesNeedingSortKeyBackfill(limit: Int):
      List<ChannelMediaCacheEntity> {
    val _sql: String =
        "SELECT * FROM channel_media_cache WHERE sortKey IS NULL OR rawFileName IS NULL OR parsedYear IS NULL ORDER BY chatId, messageId LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
        val _columnIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfVideoStreamUrl: Int = getColumnIndexOrThrow(_stmt, "videoStreamUrl")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfIsForumTopic: Int = getColumnIndexOrThrow(_stmt, "isForumTopic")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfThumbnailFileId: Int = getColumnIndexOrThrow(_stmt, "thumbnailFileId")
        val _columnIndexOfCachedAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
        val _columnIndexOfMultipartJson: Int = getColumnIndexOrThrow(_stmt, "multipartJson")
        val _columnIndexOfParsedYear: Int = getColumnIndexOrThrow(_stmt, "parsedYear")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfRawFileName: Int = getColumnIndexOrThrow(_stmt, "rawFileName")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfIsUserCorrected: Int = getColumnIndexOrThrow(_stmt, "isUserCorrected")
        val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelMediaCacheEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Long
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
          val _tmpBackdropUrl: String
          _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpIsSeries: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
          _tmpIsSeries = _tmp != 0
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpVideoStreamUrl: String
          _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
          val _tmpFileId: Int
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId).toInt()
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpIsForumTopic: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsForumTopic).toInt()
          _tmpIsForumTopic = _tmp_1 != 0
          val _tmpTopicId: Int
          _tmpTopicId = _stmt.getLong(_columnIndexOfTopicId).toInt()
          val _tmpThumbnailFileId: Int
          _tmpThumbnailFileId = _stmt.getLong(_columnIndexOfThumbnailFileId).toInt()
          val _tmpCachedAtTimestamp: Long
          _tmpCachedAtTimestamp = _stmt.getLong(_columnIndexOfCachedAtTimestamp)
          val _tmpMultipartJson: String?
          if (_stmt.isNull(_columnIndexOfMultipartJson)) {
            _tmpMultipartJson = null
          } else {
            _tmpMultipartJson = _stmt.getText(_columnIndexOfMultipartJson)
          }
          val _tmpParsedYear: String
          _tmpParsedYear = _stmt.getText(_columnIndexOfParsedYear)
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpRawFileName: String
          _tmpRawFileName = _stmt.getText(_columnIndexOfRawFileName)
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpIsUserCorrected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsUserCorrected).toInt()
          _tmpIsUserCorrected = _tmp_3 != 0
          _item =
              ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getEpisodesByTopic(
    chatId: Long,
    topicId: Int,
  ): List<ChannelMediaCacheEntity> {
    val _sql: String =
        "SELECT * FROM channel_media_cache WHERE chatId = ? AND topicId = ? ORDER BY sortKey ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, topicId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
        val _columnIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
        val _columnIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
        val _columnIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
        val _columnIndexOfVideoStreamUrl: Int = getColumnIndexOrThrow(_stmt, "videoStreamUrl")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
        val _columnIndexOfIsForumTopic: Int = getColumnIndexOrThrow(_stmt, "isForumTopic")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfThumbnailFileId: Int = getColumnIndexOrThrow(_stmt, "thumbnailFileId")
        val _columnIndexOfCachedAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
        val _columnIndexOfMultipartJson: Int = getColumnIndexOrThrow(_stmt, "multipartJson")
        val _columnIndexOfParsedYear: Int = getColumnIndexOrThrow(_stmt, "parsedYear")
        val _columnIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
        val _columnIndexOfRawFileName: Int = getColumnIndexOrThrow(_stmt, "rawFileName")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfIsUserCorrected: Int = getColumnIndexOrThrow(_stmt, "isUserCorrected")
        val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChannelMediaCacheEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Long
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
          val _tmpBackdropUrl: String
          _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpDurationText: String
          _tmpDurationText = _stmt.getText(_columnIndexOfDurationText)
          val _tmpIsSeries: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
          _tmpIsSeries = _tmp != 0
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpVideoStreamUrl: String
          _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
          val _tmpFileId: Int
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId).toInt()
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpIsForumTopic: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsForumTopic).toInt()
          _tmpIsForumTopic = _tmp_1 != 0
          val _tmpTopicId: Int
          _tmpTopicId = _stmt.getLong(_columnIndexOfTopicId).toInt()
          val _tmpThumbnailFileId: Int
          _tmpThumbnailFileId = _stmt.getLong(_columnIndexOfThumbnailFileId).toInt()
          val _tmpCachedAtTimestamp: Long
          _tmpCachedAtTimestamp = _stmt.getLong(_columnIndexOfCachedAtTimestamp)
          val _tmpMultipartJson: String?
          if (_stmt.isNull(_columnIndexOfMultipartJson)) {
            _tmpMultipartJson = null
          } else {
            _tmpMultipartJson = _stmt.getText(_columnIndexOfMultipartJson)
          }
          val _tmpParsedYear: String
          _tmpParsedYear = _stmt.getText(_columnIndexOfParsedYear)
          val _tmpSortKey: String
          _tmpSortKey = _stmt.getText(_columnIndexOfSortKey)
          val _tmpRawFileName: String
          _tmpRawFileName = _stmt.getText(_columnIndexOfRawFileName)
          val _tmpIsDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_2 != 0
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpIsUserCorrected: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsUserCorrected).toInt()
          _tmpIsUserCorrected = _tmp_3 != 0
          _item =
              ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
