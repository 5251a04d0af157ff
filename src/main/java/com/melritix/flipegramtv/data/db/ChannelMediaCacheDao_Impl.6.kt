package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.getColumnIndexOrThrow

// The caller builds _sql with one placeholder per chat id, followed by the limit and offset placeholders.
private fun getLatestPagedByChatIdsQuery(_sql: String, chatIds: List<Long>, _inputSize: Int, limit: Int, offset: Int, _connection: SQLiteConnection): List<ChannelMediaCacheEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    // SQLite placeholders are 1-based, so the first chat id goes to slot 1 and each id takes the
    // next slot in list order.
    for (_item: Long in chatIds) {
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    // The limit and offset slots are placed after the first _inputSize slots, not after however
    // many ids the loop bound, so _inputSize must equal chatIds.size. With 3 chat ids, the ids
    // take slots 1 to 3, the limit takes slot 4 and the offset takes slot 5.
    _argIndex = 1 + _inputSize
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 2 + _inputSize
    _stmt.bindLong(_argIndex, offset.toLong())
    // Columns are looked up by name once, before any row is read, so the query may list its
    // columns in any order. A column missing from the result throws here, before the first row is
    // stepped.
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
    // Rows are added in the order the query returns them, so any sorting is up to the SQL. A page
    // past the end yields an empty list, not null.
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
      // Boolean columns are stored as integers; only 0 reads as false, and any other value reads
      // as true.
      _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
      _tmpIsSeries = _tmp != 0
      val _tmpChannelName: String
      _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
      val _tmpVideoStreamUrl: String
      _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
      val _tmpFileId: Int
      // fileId is read as a 64-bit value and narrowed to Int, so only its low 32 bits are kept.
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
      // The constructor arguments are positional and must stay in the entity's declared field
      // order. Two adjacent String or Int fields swapped here would still compile.
      _item_1 =
          ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
      _result.add(_item_1)
    }
    return _result
  } finally {
    // The statement is closed on every path, including when a bind, a column lookup or a read
    // throws, so the connection is never left holding an open statement.
    _stmt.close()
  }
}

/**
 * Binds chatId to slot 1 and topicId to slot 2, so the SQL must use its placeholders in that
 * order.
 */
private fun getLiveEpisodeCountForTopicQuery(_sql: String, chatId: Long, topicId: Int, _connection: SQLiteConnection): Int {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, chatId)
    _argIndex = 2
    _stmt.bindLong(_argIndex, topicId.toLong())
    val _result: Int
    // The query is expected to yield a single count row. If it yields no row at all, the result is
    // 0, not null.
    if (_stmt.step()) {
      val _tmp: Int
      // Column 0 is read by position, so the count must be the first selected column. It is
      // narrowed to Int.
      _tmp = _stmt.getLong(0).toInt()
      _result = _tmp
    } else {
      _result = 0
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Returns message ids in query order. The list is empty when the chat has no matching rows, and
 * duplicates are kept if the SQL produces them.
 */
private fun getLiveMessageIdsForChatQuery(_sql: String, chatId: Long, _connection: SQLiteConnection): List<Long> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, chatId)
    val _result: MutableList<Long> = mutableListOf()
    while (_stmt.step()) {
      val _item: Long
      _item = _stmt.getLong(0)
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Same single-count pattern as the topic count. chatId is the only bound value, and no row gives
 * 0.
 */
private fun getLiveRawRowsCountForChatQuery(_sql: String, chatId: Long, _connection: SQLiteConnection): Int {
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
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * Topic ids are read from column 0 and narrowed to Int. The result is empty when nothing matches.
 */
private fun getLiveTopicIdsForChatQuery(_sql: String, chatId: Long, _connection: SQLiteConnection): List<Int> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, chatId)
    val _result: MutableList<Int> = mutableListOf()
    while (_stmt.step()) {
      val _item: Int
      _item = _stmt.getLong(0).toInt()
      _result.add(_item)
    }
    return _result
  } finally {
    _stmt.close()
  }
}

// titleKey fills two placeholders of the query.
private fun getNon4kAlternativeQuery(
    _sql: String,
    chatId: Long,
    excludeId: String,
    titleKey: String,
    _connection: SQLiteConnection,
  ): ChannelMediaCacheEntity? {
  // Placeholder order is fixed: chatId, then excludeId, then titleKey twice. Any SQL change must
  // keep four placeholders in this order.
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, chatId)
    _argIndex = 2
    _stmt.bindText(_argIndex, excludeId)
    _argIndex = 3
    _stmt.bindText(_argIndex, titleKey)
    _argIndex = 4
    // The same titleKey fills slots 3 and 4. Binding it only once would leave slot 4 unbound, and
    // SQLite treats an unbound slot as NULL.
    _stmt.bindText(_argIndex, titleKey)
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
      val _tmp_2: Int
      // The temp names here start at _tmp_2, but each one is still paired with the same column as
      // in the list readers.
      _tmp_2 = _stmt.getLong(_columnIndexOfIsSeries).toInt()
      _tmpIsSeries = _tmp_2 != 0
      val _tmpChannelName: String
      _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
      val _tmpVideoStreamUrl: String
      _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
      val _tmpFileId: Int
      _tmpFileId = _stmt.getLong(_columnIndexOfFileId).toInt()
      val _tmpFileSize: Long
      _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
      val _tmpIsForumTopic: Boolean
      val _tmp_3: Int
      _tmp_3 = _stmt.getLong(_columnIndexOfIsForumTopic).toInt()
      _tmpIsForumTopic = _tmp_3 != 0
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
      val _tmp_4: Int
      _tmp_4 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
      _tmpIsDeleted = _tmp_4 != 0
      val _tmpDeletedAt: Long?
      if (_stmt.isNull(_columnIndexOfDeletedAt)) {
        _tmpDeletedAt = null
      } else {
        _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
      }
      val _tmpIsUserCorrected: Boolean
      val _tmp_5: Int
      _tmp_5 = _stmt.getLong(_columnIndexOfIsUserCorrected).toInt()
      _tmpIsUserCorrected = _tmp_5 != 0
      _result =
          ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
    } else {
      _result = null
    }
    return _result
  } finally {
    _stmt.close()
  }
}

/**
 * chatId goes to slot 1, limit to slot 2 and offset to slot 3. For example, limit 20 and offset 40
 * returns the third page of twenty rows.
 */
private fun getPagedByChatIdQuery(_sql: String, chatId: Long, limit: Int, offset: Int, _connection: SQLiteConnection): List<ChannelMediaCacheEntity> {
  val _stmt: SQLiteStatement = _connection.prepare(_sql)
  try {
    var _argIndex: Int = 1
    _stmt.bindLong(_argIndex, chatId)
    _argIndex = 2
    // limit and offset are widened to Long for binding. Their meaning, such as a negative limit,
    // is left to SQLite.
    _stmt.bindLong(_argIndex, limit.toLong())
    _argIndex = 3
    _stmt.bindLong(_argIndex, offset.toLong())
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
    // Each step yields one entity, so the list holds at most limit entries when the SQL applies
    // the bound limit.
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
    return _result
  } finally {
    _stmt.close()
  }
}
