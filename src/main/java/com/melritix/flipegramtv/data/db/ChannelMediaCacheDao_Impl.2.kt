package com.melritix.flipegramtv.data.db

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ChannelMediaCacheDao_Impl(
  __db: RoomDatabase,
) : ChannelMediaCacheDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  // Columns missing from the result get -1 here; non-null text columns then fail, the rest default.
  private fun __entityStatementConverter_comFelipeFlipegramtvDataDbChannelMediaCacheEntity(statement: SQLiteStatement): ChannelMediaCacheEntity = run {
    val _columnIndexOfId: Int = getColumnIndex(statement, "id")
    val _columnIndexOfChatId: Int = getColumnIndex(statement, "chatId")
    val _columnIndexOfMessageId: Int = getColumnIndex(statement, "messageId")
    val _columnIndexOfTitle: Int = getColumnIndex(statement, "title")
    val _columnIndexOfOverview: Int = getColumnIndex(statement, "overview")
    val _columnIndexOfPosterUrl: Int = getColumnIndex(statement, "posterUrl")
    val _columnIndexOfBackdropUrl: Int = getColumnIndex(statement, "backdropUrl")
    val _columnIndexOfReleaseYear: Int = getColumnIndex(statement, "releaseYear")
    val _columnIndexOfDurationText: Int = getColumnIndex(statement, "durationText")
    val _columnIndexOfIsSeries: Int = getColumnIndex(statement, "isSeries")
    val _columnIndexOfChannelName: Int = getColumnIndex(statement, "channelName")
    val _columnIndexOfVideoStreamUrl: Int = getColumnIndex(statement, "videoStreamUrl")
    val _columnIndexOfFileId: Int = getColumnIndex(statement, "fileId")
    val _columnIndexOfFileSize: Int = getColumnIndex(statement, "fileSize")
    val _columnIndexOfIsForumTopic: Int = getColumnIndex(statement, "isForumTopic")
    val _columnIndexOfTopicId: Int = getColumnIndex(statement, "topicId")
    val _columnIndexOfThumbnailFileId: Int = getColumnIndex(statement, "thumbnailFileId")
    val _columnIndexOfCachedAtTimestamp: Int = getColumnIndex(statement, "cachedAtTimestamp")
    val _columnIndexOfMultipartJson: Int = getColumnIndex(statement, "multipartJson")
    val _columnIndexOfParsedYear: Int = getColumnIndex(statement, "parsedYear")
    val _columnIndexOfSortKey: Int = getColumnIndex(statement, "sortKey")
    val _columnIndexOfRawFileName: Int = getColumnIndex(statement, "rawFileName")
    val _columnIndexOfIsDeleted: Int = getColumnIndex(statement, "isDeleted")
    val _columnIndexOfDeletedAt: Int = getColumnIndex(statement, "deletedAt")
    val _columnIndexOfIsUserCorrected: Int = getColumnIndex(statement, "isUserCorrected")
    val _result: ChannelMediaCacheEntity
    if (_columnIndexOfId == -1) {
      error("Missing value for a NON-NULL column 'id', found NULL value instead.")
    } else {
      val _tmpId: String
      _tmpId = statement.getText(_columnIndexOfId)
      val _tmpChatId: Long
      if (_columnIndexOfChatId == -1) {
        _tmpChatId = 0
      } else {
        _tmpChatId = statement.getLong(_columnIndexOfChatId)
      }
      val _tmpMessageId: Long
      if (_columnIndexOfMessageId == -1) {
        _tmpMessageId = 0
      } else {
        _tmpMessageId = statement.getLong(_columnIndexOfMessageId)
      }
      val _tmpTitle: String
      if (_columnIndexOfTitle == -1) {
        error("Missing value for a NON-NULL column 'title', found NULL value instead.")
      } else {
        _tmpTitle = statement.getText(_columnIndexOfTitle)
      }
      val _tmpOverview: String
      if (_columnIndexOfOverview == -1) {
        error("Missing value for a NON-NULL column 'overview', found NULL value instead.")
      } else {
        _tmpOverview = statement.getText(_columnIndexOfOverview)
      }
      val _tmpPosterUrl: String
      if (_columnIndexOfPosterUrl == -1) {
        error("Missing value for a NON-NULL column 'posterUrl', found NULL value instead.")
      } else {
        _tmpPosterUrl = statement.getText(_columnIndexOfPosterUrl)
      }
      val _tmpBackdropUrl: String
      if (_columnIndexOfBackdropUrl == -1) {
        error("Missing value for a NON-NULL column 'backdropUrl', found NULL value instead.")
      } else {
        _tmpBackdropUrl = statement.getText(_columnIndexOfBackdropUrl)
      }
      val _tmpReleaseYear: String
      if (_columnIndexOfReleaseYear == -1) {
        error("Missing value for a NON-NULL column 'releaseYear', found NULL value instead.")
      } else {
        _tmpReleaseYear = statement.getText(_columnIndexOfReleaseYear)
      }
      val _tmpDurationText: String
      if (_columnIndexOfDurationText == -1) {
        error("Missing value for a NON-NULL column 'durationText', found NULL value instead.")
      } else {
        _tmpDurationText = statement.getText(_columnIndexOfDurationText)
      }
      val _tmpIsSeries: Boolean
      val _tmp: Int
      if (_columnIndexOfIsSeries == -1) {
        _tmp = 0
      } else {
        _tmp = statement.getLong(_columnIndexOfIsSeries).toInt()
      }
      _tmpIsSeries = _tmp != 0
      val _tmpChannelName: String
      if (_columnIndexOfChannelName == -1) {
        error("Missing value for a NON-NULL column 'channelName', found NULL value instead.")
      } else {
        _tmpChannelName = statement.getText(_columnIndexOfChannelName)
      }
      val _tmpVideoStreamUrl: String
      if (_columnIndexOfVideoStreamUrl == -1) {
        error("Missing value for a NON-NULL column 'videoStreamUrl', found NULL value instead.")
      } else {
        _tmpVideoStreamUrl = statement.getText(_columnIndexOfVideoStreamUrl)
      }
      val _tmpFileId: Int
      if (_columnIndexOfFileId == -1) {
        _tmpFileId = 0
      } else {
        _tmpFileId = statement.getLong(_columnIndexOfFileId).toInt()
      }
      val _tmpFileSize: Long
      if (_columnIndexOfFileSize == -1) {
        _tmpFileSize = 0
      } else {
        _tmpFileSize = statement.getLong(_columnIndexOfFileSize)
      }
      val _tmpIsForumTopic: Boolean
      val _tmp_1: Int
      if (_columnIndexOfIsForumTopic == -1) {
        _tmp_1 = 0
      } else {
        _tmp_1 = statement.getLong(_columnIndexOfIsForumTopic).toInt()
      }
      _tmpIsForumTopic = _tmp_1 != 0
      val _tmpTopicId: Int
      if (_columnIndexOfTopicId == -1) {
        _tmpTopicId = 0
      } else {
        _tmpTopicId = statement.getLong(_columnIndexOfTopicId).toInt()
      }
      val _tmpThumbnailFileId: Int
      if (_columnIndexOfThumbnailFileId == -1) {
        _tmpThumbnailFileId = 0
      } else {
        _tmpThumbnailFileId = statement.getLong(_columnIndexOfThumbnailFileId).toInt()
      }
      val _tmpCachedAtTimestamp: Long
      if (_columnIndexOfCachedAtTimestamp == -1) {
        _tmpCachedAtTimestamp = 0
      } else {
        _tmpCachedAtTimestamp = statement.getLong(_columnIndexOfCachedAtTimestamp)
      }
      val _tmpMultipartJson: String?
      if (_columnIndexOfMultipartJson == -1) {
        _tmpMultipartJson = null
      } else {
        if (statement.isNull(_columnIndexOfMultipartJson)) {
          _tmpMultipartJson = null
        } else {
          _tmpMultipartJson = statement.getText(_columnIndexOfMultipartJson)
        }
      }
      val _tmpParsedYear: String
      if (_columnIndexOfParsedYear == -1) {
        error("Missing value for a NON-NULL column 'parsedYear', found NULL value instead.")
      } else {
        _tmpParsedYear = statement.getText(_columnIndexOfParsedYear)
      }
      val _tmpSortKey: String
      if (_columnIndexOfSortKey == -1) {
        error("Missing value for a NON-NULL column 'sortKey', found NULL value instead.")
      } else {
        _tmpSortKey = statement.getText(_columnIndexOfSortKey)
      }
      val _tmpRawFileName: String
      if (_columnIndexOfRawFileName == -1) {
        error("Missing value for a NON-NULL column 'rawFileName', found NULL value instead.")
      } else {
        _tmpRawFileName = statement.getText(_columnIndexOfRawFileName)
      }
      val _tmpIsDeleted: Boolean
      val _tmp_2: Int
      if (_columnIndexOfIsDeleted == -1) {
        _tmp_2 = 0
      } else {
        _tmp_2 = statement.getLong(_columnIndexOfIsDeleted).toInt()
      }
      _tmpIsDeleted = _tmp_2 != 0
      val _tmpDeletedAt: Long?
      if (_columnIndexOfDeletedAt == -1) {
        _tmpDeletedAt = null
      } else {
        if (statement.isNull(_columnIndexOfDeletedAt)) {
          _tmpDeletedAt = null
        } else {
          _tmpDeletedAt = statement.getLong(_columnIndexOfDeletedAt)
        }
      }
      val _tmpIsUserCorrected: Boolean
      val _tmp_3: Int
      if (_columnIndexOfIsUserCorrected == -1) {
        _tmp_3 = 0
      } else {
        _tmp_3 = statement.getLong(_columnIndexOfIsUserCorrected).toInt()
      }
      _tmpIsUserCorrected = _tmp_3 != 0
      _result = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
    }
    _result
  }

  private fun cleanupCorruptedForumItemsBlock(__query: String, _connection: SQLiteConnection):
      Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun clearAllBlock(__query: String, _connection: SQLiteConnection) {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun countByLetterAndChatIdsBlock(
    __query: String,
    chatIds: List<Long>,
    chatIds_inputSize: Int,
    letter: String,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _argIndex = 1 + chatIds_inputSize
      _stmt.bindText(_argIndex, letter)
      _argIndex = 1 + chatIds_inputSize + 1
      _stmt.bindText(_argIndex, letter)
      val _result: Int
      if (_stmt.step()) {
        _result = _stmt.getLong(0).toInt()
      } else {
        _result = 0
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun countSearchByChatIdBlock(
    __query: String,
    chatId: Long,
    query: String,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindText(_argIndex, query)
      _argIndex = 3
      _stmt.bindText(_argIndex, query)
      val _result: Int
      if (_stmt.step()) {
        _result = _stmt.getLong(0).toInt()
      } else {
        _result = 0
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun countSearchByChatIdsBlock(
    __query: String,
    chatIds: List<Long>,
    chatIds_inputSize: Int,
    query: String,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _argIndex = 1 + chatIds_inputSize
      _stmt.bindText(_argIndex, query)
      _argIndex = 1 + chatIds_inputSize + 1
      _stmt.bindText(_argIndex, query)
      val _result: Int
      if (_stmt.step()) {
        _result = _stmt.getLong(0).toInt()
      } else {
        _result = 0
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun countSearchSeriesByChatIdsBlock(
    __query: String,
    chatIds: List<Long>,
    chatIds_inputSize: Int,
    query: String,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _argIndex = 1 + chatIds_inputSize
      _stmt.bindText(_argIndex, query)
      _argIndex = 1 + chatIds_inputSize + 1
      _stmt.bindText(_argIndex, query)
      _argIndex = 1 + chatIds_inputSize + 2
      for (_item_1: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item_1)
        _argIndex++
      }
      _argIndex = 1 + chatIds_inputSize + 2 + chatIds_inputSize
      _stmt.bindText(_argIndex, query)
      val _result: Int
      if (_stmt.step()) {
        _result = _stmt.getLong(0).toInt()
      } else {
        _result = 0
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun deleteAllByTopicsBlock(
    __query: String,
    chatId: Long,
    topicIds: List<Int>,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      for (_item: Int in topicIds) {
        _stmt.bindLong(_argIndex, _item.toLong())
        _argIndex++
      }
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun deleteByChatAndMessageIdBlock(
    __query: String,
    chatId: Long,
    messageId: Long,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, messageId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun deleteByChatIdBlock(
    __query: String,
    chatId: Long,
    _connection: SQLiteConnection,
  ) {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun deleteByIdBlock(
    __query: String,
    mediaId: String,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, mediaId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun deleteByIdsBlock(
    __query: String,
    mediaIds: List<String>,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      for (_item: String in mediaIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun deleteByMessageBlock(
    __query: String,
    chatId: Long,
    messageId: Long,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, messageId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun deleteByMessagesBlock(
    __query: String,
    chatId: Long,
    messageIds: List<Long>,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      for (_item: Long in messageIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun deleteContaminatedFlatRowsBlock(
    __query: String,
    chatId: Long,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun deleteTopicsBlock(
    __query: String,
    chatId: Long,
    topicIds: List<Int>,
    _connection: SQLiteConnection,
  ): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      for (_item: Int in topicIds) {
        _stmt.bindLong(_argIndex, _item.toLong())
        _argIndex++
      }
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun fixCorruptedTopicFlagsBlock(__query: String, _connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  private fun getAllByChatIdBlock(
    __query: String,
    chatId: Long,
    _connection: SQLiteConnection,
  ): List<ChannelMediaCacheEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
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
        _item = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }
}
