package com.melritix.flipegramtv.data.db

import androidx.room.RoomRawQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection

@Suppress("DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
class ChannelMediaCacheDao_Impl : ChannelMediaCacheDao {

  @Suppress("UNCHECKED_CAST")
  private fun observeLatestItemsByChatIdsLambda(
    _connection: SQLiteConnection,
    _internalKey: String,
    _internalParamChatIds: List<Long>,
    _internalParamChatIdsSize: Int,
    _internalParamLimit: Int,
  ): List<ChannelMediaCacheEntity> {
    val _sql: String = _internalKey
    // use closes the statement on return or on exception. The list is fully built before that, so
    // nothing reads from a closed statement.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Each chat id takes the next placeholder from 1 upward. The SQL passed in must hold one id
      // placeholder per list entry, followed by a single limit placeholder.
      for (_item: Long in _internalParamChatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // The limit's position is computed from the size argument, not from the loop counter. The
      // size must equal the list length. With three chat ids bound at 1..3, the limit goes to 4.
      // If a list of three came with a size of 2, the limit would land on 3 and overwrite the
      // third id.
      _argIndex = 1 + _internalParamChatIdsSize
      // Integer parameters are bound as Long, so the Int limit is widened. This loses no value.
      _stmt.bindLong(_argIndex, _internalParamLimit.toLong())
      // Column positions are looked up once by name before the first row, so the query's column
      // order does not matter. Any entity column missing from the result makes this throw before
      // any row is read.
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
      // step returns false once rows run out. An empty result yields an empty list, never null.
      while (_stmt.step()) {
        val _item_1: ChannelMediaCacheEntity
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
        // Flags are stored as integers: any nonzero value reads as true, and only 0 reads as
        // false.
        _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // fileId, topicId and thumbnailFileId are read as Long and narrowed to Int. Values outside
        // the Int range keep only their low 32 bits.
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
        // Arguments are positional. Their order must match the ChannelMediaCacheEntity constructor
        // exactly, since several neighbours share a type and a swap would still compile.
        _item_1 = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item_1)
      }
      return _result
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun purgeAllContaminatedFlatRowsLambda(_connection: SQLiteConnection, _internalKey:
      String): Int {
    val _sql: String = _internalKey
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
      // Returns the number of rows changed by the most recent statement on this connection. It has
      // to be read right after the step, before anything else writes through the same connection.
      return getTotalChangedRows(_connection)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun purgeExpiredDeletedLambda(
    _connection: SQLiteConnection,
    _internalKey: String,
    _internalParamThreshold: Long,
  ): Int {
    val _sql: String = _internalKey
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, _internalParamThreshold)
      _stmt.step()
      // The count reflects only this delete. Any write issued on the connection between the step
      // and this call would replace it.
      return getTotalChangedRows(_connection)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun searchDynamicLambda(
    _connection: SQLiteConnection,
    _internalKey: String,
    _internalParamQuery: RoomRawQuery,
  ): List<ChannelMediaCacheEntity> {
    val _sql: String = _internalKey
    _connection.prepare(_sql).use { _stmt ->
      _internalParamQuery.getBindingFunction().invoke(_stmt)
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: ChannelMediaCacheEntity
        // Rows are mapped by the shared entity converter rather than by index lookups made in this
        // method.
        _item = __entityStatementConverter_comFelipeFlipegramtvDataDbChannelMediaCacheEntity(_stmt)
        _result.add(_item)
      }
      return _result
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun searchPagedByChatIdLambda(
    _connection: SQLiteConnection,
    _internalKey: String,
    _internalParamChatId: Long,
    _internalParamQuery: String,
    _internalParamLimit: Int,
    _internalParamOffset: Int,
  ): List<ChannelMediaCacheEntity> {
    val _sql: String = _internalKey
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, _internalParamChatId)
      // Positions here are fixed because there is exactly one chat id. The same query text fills
      // placeholders 2 and 3, so the SQL must contain exactly five parameters in this order.
      _argIndex = 2
      _stmt.bindText(_argIndex, _internalParamQuery)
      _argIndex = 3
      _stmt.bindText(_argIndex, _internalParamQuery)
      _argIndex = 4
      // The limit and offset page through matches. For example, a limit of 20 with an offset of 40
      // gives the third page.
      _stmt.bindLong(_argIndex, _internalParamLimit.toLong())
      _argIndex = 5
      _stmt.bindLong(_argIndex, _internalParamOffset.toLong())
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
        // Rows are appended in the order the statement returns them, so any sorting comes from the
        // SQL alone.
        _result.add(_item)
      }
      return _result
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun searchPagedByChatIdsLambda(
    _connection: SQLiteConnection,
    _internalKey: String,
    _internalParamChatIds: List<Long>,
    _internalParamChatIdsSize: Int,
    _internalParamQuery: String,
    _internalParamLimit: Int,
    _internalParamOffset: Int,
  ): List<ChannelMediaCacheEntity> {
    val _sql: String = _internalKey
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // Each chat id takes the next placeholder starting at 1. The SQL passed in must contain
      // exactly as many id placeholders as the list has entries, or every later binding shifts.
      for (_item: Long in _internalParamChatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // After the chat ids, the remaining parameters sit at fixed offsets from the list size. With
      // two chat ids, the ids take 1 and 2, the query text takes 3 and 4, the limit takes 5 and
      // the offset takes 6. With an empty list, they fall back to 1 through 4.
      _argIndex = 1 + _internalParamChatIdsSize
      _stmt.bindText(_argIndex, _internalParamQuery)
      _argIndex = 2 + _internalParamChatIdsSize
      _stmt.bindText(_argIndex, _internalParamQuery)
      _argIndex = 3 + _internalParamChatIdsSize
      // The limit and offset bind last, after both copies of the query text.
      _stmt.bindLong(_argIndex, _internalParamLimit.toLong())
      _argIndex = 4 + _internalParamChatIdsSize
      _stmt.bindLong(_argIndex, _internalParamOffset.toLong())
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
        val _item_1: ChannelMediaCacheEntity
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
        _item_1 = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item_1)
      }
      return _result
    }
  }
}
