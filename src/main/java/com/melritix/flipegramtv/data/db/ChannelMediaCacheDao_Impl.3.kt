/*
 * Maps rows of a media cache table, read through androidx.sqlite statements, into
 * ChannelMediaCacheEntity objects. Each of the four private helpers takes its SQL text from the
 * caller and prepares it on the given connection. It then binds any arguments, looks up all 25
 * column indices by name once, and walks the result, filling the 25 constructor arguments in one
 * fixed order. Three helpers collect every row into a list, while the fourth returns only the
 * first row or null. All of them close the statement in a finally block, so the caller keeps the
 * connection but never holds the statement.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.getColumnIndexOrThrow

/**
 * Implements ChannelMediaCacheDao. Each helper below relies on the caller's SQL selecting every
 * column named in its index lookups, because a missing column throws before any row is read.
 */
public class ChannelMediaCacheDao_Impl : ChannelMediaCacheDao {
  /**
   * Runs sql with one Long bound per entry of chatIds and returns every resulting row as an
   * entity, in the order the statement yields them. The sql must hold exactly as many placeholders
   * as chatIds has entries: for ids [10, 20, 30] the IN list needs three, bound to slots 1, 2 and
   * 3. No LIMIT is added here, so the result size is whatever the sql returns.
   */
  private fun queryAllByChatIdsNoLimit(
    sql: String,
    chatIds: List<Long>,
    connection: SQLiteConnection
  ): List<ChannelMediaCacheEntity> {
    // The statement is prepared before the try, so if prepare itself fails there is nothing to
    // close. Once it succeeds, the finally below closes it on every path.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Each chat id fills one placeholder of the IN list, in order
      var _argIndex: Int = 1
      // Duplicate ids are bound again as separate values, and an SQL IN list matches a row once
      // however many times its value appears.
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // Indices are resolved by column name once, before stepping, so the loop reads each value by
      // position. This keeps the mapping right whatever order the sql lists its columns in. Any
      // column missing from the result makes getColumnIndexOrThrow throw, and the finally still
      // closes the statement.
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
      // Stays empty when the query yields no rows, so callers get an empty list rather than null.
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf()
      // Each step advances to the next row and returns false after the last one, which ends the
      // loop.
      while (_stmt.step()) {
        val _item_1: ChannelMediaCacheEntity
        val _tmpId: String
        // id is read as text, unlike chatId and messageId, which are read as 64-bit integers.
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
        // Booleans are stored as integers: any nonzero value is true, so 1 and 5 both give true
        // and only 0 gives false. The Long is first narrowed with toInt, which keeps its low 32
        // bits.
        _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // toInt keeps the low 32 bits of the stored Long. Values within Int range pass unchanged,
        // while 2147483648 would come out as -2147483648. The same narrowing applies to topicId
        // and thumbnailFileId below, whereas fileSize keeps the full Long.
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
        // cachedAtTimestamp is copied as a raw Long, with no unit conversion or comparison against
        // the current time here.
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
        // The constructor is called positionally, so the arguments must follow
        // ChannelMediaCacheEntity's parameter order exactly. Swapping two values of the same type,
        // such as title and overview, would still compile yet store each in the other's field.
        _item_1 =
            ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item_1)
      }
      // The mutable list built above is handed back typed as a read-only List.
      return _result
    } finally {
      // Runs on success and on any exception from binding, index lookup or reading, so the
      // prepared statement never outlives this call.
      _stmt.close()
    }
  }

  /**
   * Runs sql with no bound arguments and maps every returned row. Any filtering or ordering must
   * come from the sql itself, and an empty result gives an empty list.
   */
  private fun queryAllItems(sql: String, connection: SQLiteConnection):
      List<ChannelMediaCacheEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // These are the same 25 lookups as in the other helpers. A new entity column therefore has
      // to be added to the lookups, the row mapping and the constructor call in each of the four
      // helpers.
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
      // Starts empty, so a query with no matching rows still returns a list.
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf()
      // Rows are appended in the order the statement returns them, so the list keeps the sql's
      // ORDER BY if it has one.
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
        // isDeleted is mapped like the other flags. Rows marked deleted are still returned unless
        // the sql excludes them.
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
        // The entity is built only after every column of the row has been read. If a read fails
        // partway, nothing is added for that row, and the exception propagates after the finally
        // closes the statement.
        _item =
            ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Maps every row the sql returns, with no bound arguments. Which rows count as multipart is
   * decided entirely by the sql, since the mapping here matches queryAllItems field for field and
   * multipartJson may still come back null.
   */
  private fun queryAllMultipartEntities(sql: String, connection: SQLiteConnection):
      List<ChannelMediaCacheEntity> {
    // Nothing is bound here, so the sql is expected to be complete on its own.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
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
      // Every matching row is read in full with no paging, so the list holds the whole result set
      // at once.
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
        // Kept as raw text: the JSON is neither parsed nor checked here, so its content reaches
        // the entity unchanged.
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
      // The list order mirrors the step order of the statement.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Looks up a single entity by its chat and message ids. The sql must use its first placeholder
   * for the chat id and its second for the message id, since swapping them would search with the
   * values reversed. Returns null when no row matches.
   */
  private fun queryByChatAndMessageId(
    sql: String,
    chatId: Long,
    messageId: Long,
    connection: SQLiteConnection
  ): ChannelMediaCacheEntity? {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // The slots are fixed: chatId is always bound at 1 and messageId at 2.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, messageId)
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
      // Declared without a value, so each branch below must assign it exactly once.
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
        // The same integer-to-Boolean rule as in the list helpers applies here: nonzero is true.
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
        // A row with isDeleted set is returned like any other; only the sql can exclude it.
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
        // No row matched, so the caller gets null rather than an exception.
        _result = null
      }
      return _result
    } finally {
      // Also runs when one row was read and more remain, closing the statement without stepping
      // through them.
      _stmt.close()
    }
  }

}
