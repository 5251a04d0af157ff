/*
 * Reads cached channel media rows from SQLite and turns each row into a ChannelMediaCacheEntity.
 * Each of the four private helpers receives ready SQL text and an open connection from its caller.
 * It prepares one statement, binds its arguments by position starting at 1, looks up all
 * twenty-five result columns by name, then steps through the rows and builds one entity per row.
 * The helpers differ only in what they bind: a chat id and a limit, a list of chat ids, a list of
 * string ids, or a list of chat ids followed by one extra integer. The class holds no fields, and
 * a prepared statement lives only inside the helper that made it, which closes it before returning
 * or throwing.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLite
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Room DAO implementation for the channel media cache. The private query helpers below run
 * against a SQLite connection and map rows to ChannelMediaCacheEntity objects.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ChannelMediaCacheDao_Impl : ChannelMediaCacheDao {

  /**
   * Runs a query that takes exactly two positional parameters, a chat id first and a row limit
   * second, and returns every row the statement yields as an entity, in the order SQLite delivers
   * them. The caller supplies both the SQL text and the connection. This helper never builds or
   * alters the SQL, and never opens or closes the connection.
   */
  private fun getItemsByChatIdQuery(
    sql: String,
    chatId: Long,
    limit: Int,
    connection: SQLiteConnection,
  ): List<ChannelMediaCacheEntity> {
    // prepare runs before the try block, so if preparing fails there is no statement to close and
    // the exception goes straight to the caller.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Positional binding is 1-based. The SQL must place the chat id placeholder before the limit
      // placeholder, because the chat id is always bound to index 1 and the limit to index 2.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      // The Int limit is widened to Long only because bindLong takes a Long; the value itself is
      // unchanged, so a limit of 50 is bound as 50L.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Each column index is looked up by name once, before any row is read, and then reused for
      // every row. If the result set has no column with one of these names, getColumnIndexOrThrow
      // throws, and the statement is closed in the finally block.
      val _cursorIndexOfId: Int = SQLite.getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfChatId: Int = SQLite.getColumnIndexOrThrow(_stmt, "chatId")
      val _cursorIndexOfMessageId: Int = SQLite.getColumnIndexOrThrow(_stmt, "messageId")
      val _cursorIndexOfTitle: Int = SQLite.getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfOverview: Int = SQLite.getColumnIndexOrThrow(_stmt, "overview")
      val _cursorIndexOfPosterUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "posterUrl")
      val _cursorIndexOfBackdropUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "backdropUrl")
      val _cursorIndexOfReleaseYear: Int = SQLite.getColumnIndexOrThrow(_stmt, "releaseYear")
      val _cursorIndexOfDurationText: Int = SQLite.getColumnIndexOrThrow(_stmt, "durationText")
      val _cursorIndexOfIsSeries: Int = SQLite.getColumnIndexOrThrow(_stmt, "isSeries")
      val _cursorIndexOfChannelName: Int = SQLite.getColumnIndexOrThrow(_stmt, "channelName")
      val _cursorIndexOfVideoStreamUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "videoStreamUrl")
      val _cursorIndexOfFileId: Int = SQLite.getColumnIndexOrThrow(_stmt, "fileId")
      val _cursorIndexOfFileSize: Int = SQLite.getColumnIndexOrThrow(_stmt, "fileSize")
      val _cursorIndexOfIsForumTopic: Int = SQLite.getColumnIndexOrThrow(_stmt, "isForumTopic")
      val _cursorIndexOfTopicId: Int = SQLite.getColumnIndexOrThrow(_stmt, "topicId")
      val _cursorIndexOfThumbnailFileId: Int = SQLite.getColumnIndexOrThrow(_stmt, "thumbnailFileId")
      val _cursorIndexOfCachedAtTimestamp: Int = SQLite.getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
      val _cursorIndexOfMultipartJson: Int = SQLite.getColumnIndexOrThrow(_stmt, "multipartJson")
      val _cursorIndexOfParsedYear: Int = SQLite.getColumnIndexOrThrow(_stmt, "parsedYear")
      val _cursorIndexOfSortKey: Int = SQLite.getColumnIndexOrThrow(_stmt, "sortKey")
      val _cursorIndexOfRawFileName: Int = SQLite.getColumnIndexOrThrow(_stmt, "rawFileName")
      val _cursorIndexOfIsDeleted: Int = SQLite.getColumnIndexOrThrow(_stmt, "isDeleted")
      val _cursorIndexOfDeletedAt: Int = SQLite.getColumnIndexOrThrow(_stmt, "deletedAt")
      val _cursorIndexOfIsUserCorrected: Int = SQLite.getColumnIndexOrThrow(_stmt, "isUserCorrected")
      // Rows are collected into this list in the order the statement returns them; this code does
      // no sorting or filtering of its own.
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf<ChannelMediaCacheEntity>()
      // step returns true while another row is available and false once the rows are used up. A
      // query with no matching rows therefore leaves the loop at once and returns an empty list,
      // never null.
      while (_stmt.step()) {
        val _item: ChannelMediaCacheEntity
        val _tmpId: String
        // Text columns other than multipartJson are read with getText directly, with no isNull
        // check first, so the entity receives them as non-null Strings.
        _tmpId = _stmt.getText(_cursorIndexOfId)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_cursorIndexOfChatId)
        val _tmpMessageId: Long
        _tmpMessageId = _stmt.getLong(_cursorIndexOfMessageId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_cursorIndexOfTitle)
        val _tmpOverview: String
        _tmpOverview = _stmt.getText(_cursorIndexOfOverview)
        val _tmpPosterUrl: String
        _tmpPosterUrl = _stmt.getText(_cursorIndexOfPosterUrl)
        val _tmpBackdropUrl: String
        _tmpBackdropUrl = _stmt.getText(_cursorIndexOfBackdropUrl)
        val _tmpReleaseYear: String
        _tmpReleaseYear = _stmt.getText(_cursorIndexOfReleaseYear)
        val _tmpDurationText: String
        _tmpDurationText = _stmt.getText(_cursorIndexOfDurationText)
        val _tmpIsSeries: Boolean
        val _tmp: Int
        // Flags are stored as integers and turned into Booleans by testing for nonzero. A stored 1
        // or 2 gives true and a stored 0 gives false. The same rule applies to isForumTopic,
        // isDeleted and isUserCorrected below.
        _tmp = _stmt.getLong(_cursorIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_cursorIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_cursorIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // fileId, topicId and thumbnailFileId are read as Long and narrowed with toInt. toInt
        // keeps only the low 32 bits, so a stored 2147483648 would come back as -2147483648, while
        // values within the Int range pass through unchanged.
        _tmpFileId = _stmt.getLong(_cursorIndexOfFileId).toInt()
        val _tmpFileSize: Long
        // fileSize and cachedAtTimestamp stay as Long with no narrowing, so the full 64-bit stored
        // value reaches the entity.
        _tmpFileSize = _stmt.getLong(_cursorIndexOfFileSize)
        val _tmpIsForumTopic: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_cursorIndexOfIsForumTopic).toInt()
        _tmpIsForumTopic = _tmp_1 != 0
        val _tmpTopicId: Int
        _tmpTopicId = _stmt.getLong(_cursorIndexOfTopicId).toInt()
        val _tmpThumbnailFileId: Int
        _tmpThumbnailFileId = _stmt.getLong(_cursorIndexOfThumbnailFileId).toInt()
        val _tmpCachedAtTimestamp: Long
        _tmpCachedAtTimestamp = _stmt.getLong(_cursorIndexOfCachedAtTimestamp)
        // multipartJson and deletedAt are the only two columns checked with isNull. A SQL NULL in
        // either becomes a Kotlin null in the entity instead of being read as text or as a number.
        val _tmpMultipartJson: String?
        if (_stmt.isNull(_cursorIndexOfMultipartJson)) {
          _tmpMultipartJson = null
        } else {
          _tmpMultipartJson = _stmt.getText(_cursorIndexOfMultipartJson)
        }
        val _tmpParsedYear: String
        _tmpParsedYear = _stmt.getText(_cursorIndexOfParsedYear)
        val _tmpSortKey: String
        _tmpSortKey = _stmt.getText(_cursorIndexOfSortKey)
        val _tmpRawFileName: String
        _tmpRawFileName = _stmt.getText(_cursorIndexOfRawFileName)
        val _tmpIsDeleted: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_cursorIndexOfIsDeleted).toInt()
        _tmpIsDeleted = _tmp_2 != 0
        // deletedAt is tested for NULL before getLong, so a row with no deletion time yields null
        // here rather than a number.
        val _tmpDeletedAt: Long?
        if (_stmt.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null
        } else {
          _tmpDeletedAt = _stmt.getLong(_cursorIndexOfDeletedAt)
        }
        val _tmpIsUserCorrected: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_cursorIndexOfIsUserCorrected).toInt()
        _tmpIsUserCorrected = _tmp_3 != 0
        // Named arguments bind each value to its matching constructor parameter, so the order in
        // which the columns were read above does not have to match the constructor's parameter
        // order.
        _item =
            ChannelMediaCacheEntity(id = _tmpId,chatId = _tmpChatId,messageId =
                _tmpMessageId,title = _tmpTitle,overview = _tmpOverview,posterUrl = _tmpPosterUrl,backdropUrl
                = _tmpBackdropUrl,releaseYear = _tmpReleaseYear,durationText = _tmpDurationText,isSeries
                = _tmpIsSeries,channelName = _tmpChannelName,videoStreamUrl =
                _tmpVideoStreamUrl,fileId = _tmpFileId,fileSize = _tmpFileSize,isForumTopic
                = _tmpIsForumTopic,topicId = _tmpTopicId,thumbnailFileId =
                _tmpThumbnailFileId,cachedAtTimestamp = _tmpCachedAtTimestamp,multipartJson
                = _tmpMultipartJson,parsedYear = _tmpParsedYear,sortKey = _tmpSortKey,rawFileName
                = _tmpRawFileName,isDeleted = _tmpIsDeleted,deletedAt = _tmpDeletedAt,isUserCorrected
                = _tmpIsUserCorrected,)
        // One entity is added per stepped row. If the query returns two identical rows, both are
        // kept; nothing here removes duplicates.
        _result.add(_item)
      }
      // Returning from inside try still runs the finally block, so the statement is closed after
      // the list is built and before the caller receives it.
      return _result
    } finally {
      // Closing in finally releases the statement on every exit path: a normal return, a
      // missing-column exception, or a failure while reading a row.
      _stmt.close()
    }
  }

  /**
   * Runs a query whose parameters are exactly the given chat ids, in list order, and maps every
   * returned row to an entity. The SQL passed in must contain one placeholder for each element of
   * chatIds. This helper binds the values but does not build the placeholder list.
   */
  private fun getItemsByChatIdsQuery(
    sql: String,
    chatIds: List<Long>,
    connection: SQLiteConnection,
  ): List<ChannelMediaCacheEntity> {
    // As in getItemsByChatIdQuery, preparing happens outside the try block, so a failure there
    // leaves nothing to close.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // The index starts at 1 and goes up by one per element. For chatIds = [10, 20, 30], the
      // values are bound at positions 1, 2 and 3, and the index ends at 4.
      var _argIndex: Int = 1
      // Duplicate chat ids are bound as separate arguments at their own positions. An empty list
      // binds nothing, and the statement is stepped with no arguments set by this helper.
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // The same twenty-five column names are resolved as in the other helpers, so any query
      // passed here must select all of them under these exact names.
      val _cursorIndexOfId: Int = SQLite.getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfChatId: Int = SQLite.getColumnIndexOrThrow(_stmt, "chatId")
      val _cursorIndexOfMessageId: Int = SQLite.getColumnIndexOrThrow(_stmt, "messageId")
      val _cursorIndexOfTitle: Int = SQLite.getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfOverview: Int = SQLite.getColumnIndexOrThrow(_stmt, "overview")
      val _cursorIndexOfPosterUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "posterUrl")
      val _cursorIndexOfBackdropUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "backdropUrl")
      val _cursorIndexOfReleaseYear: Int = SQLite.getColumnIndexOrThrow(_stmt, "releaseYear")
      val _cursorIndexOfDurationText: Int = SQLite.getColumnIndexOrThrow(_stmt, "durationText")
      val _cursorIndexOfIsSeries: Int = SQLite.getColumnIndexOrThrow(_stmt, "isSeries")
      val _cursorIndexOfChannelName: Int = SQLite.getColumnIndexOrThrow(_stmt, "channelName")
      val _cursorIndexOfVideoStreamUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "videoStreamUrl")
      val _cursorIndexOfFileId: Int = SQLite.getColumnIndexOrThrow(_stmt, "fileId")
      val _cursorIndexOfFileSize: Int = SQLite.getColumnIndexOrThrow(_stmt, "fileSize")
      val _cursorIndexOfIsForumTopic: Int = SQLite.getColumnIndexOrThrow(_stmt, "isForumTopic")
      val _cursorIndexOfTopicId: Int = SQLite.getColumnIndexOrThrow(_stmt, "topicId")
      val _cursorIndexOfThumbnailFileId: Int = SQLite.getColumnIndexOrThrow(_stmt, "thumbnailFileId")
      val _cursorIndexOfCachedAtTimestamp: Int = SQLite.getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
      val _cursorIndexOfMultipartJson: Int = SQLite.getColumnIndexOrThrow(_stmt, "multipartJson")
      val _cursorIndexOfParsedYear: Int = SQLite.getColumnIndexOrThrow(_stmt, "parsedYear")
      val _cursorIndexOfSortKey: Int = SQLite.getColumnIndexOrThrow(_stmt, "sortKey")
      val _cursorIndexOfRawFileName: Int = SQLite.getColumnIndexOrThrow(_stmt, "rawFileName")
      val _cursorIndexOfIsDeleted: Int = SQLite.getColumnIndexOrThrow(_stmt, "isDeleted")
      val _cursorIndexOfDeletedAt: Int = SQLite.getColumnIndexOrThrow(_stmt, "deletedAt")
      val _cursorIndexOfIsUserCorrected: Int = SQLite.getColumnIndexOrThrow(_stmt, "isUserCorrected")
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf<ChannelMediaCacheEntity>()
      // Each stepped row becomes one entity with the same column-to-field mapping as in
      // getItemsByChatIdQuery. With no rows, the loop does not run and an empty list is returned.
      while (_stmt.step()) {
        val _item_1: ChannelMediaCacheEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_cursorIndexOfId)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_cursorIndexOfChatId)
        val _tmpMessageId: Long
        _tmpMessageId = _stmt.getLong(_cursorIndexOfMessageId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_cursorIndexOfTitle)
        val _tmpOverview: String
        _tmpOverview = _stmt.getText(_cursorIndexOfOverview)
        val _tmpPosterUrl: String
        _tmpPosterUrl = _stmt.getText(_cursorIndexOfPosterUrl)
        val _tmpBackdropUrl: String
        _tmpBackdropUrl = _stmt.getText(_cursorIndexOfBackdropUrl)
        val _tmpReleaseYear: String
        _tmpReleaseYear = _stmt.getText(_cursorIndexOfReleaseYear)
        val _tmpDurationText: String
        _tmpDurationText = _stmt.getText(_cursorIndexOfDurationText)
        val _tmpIsSeries: Boolean
        val _tmp: Int
        // Nonzero means true, as in the first helper.
        _tmp = _stmt.getLong(_cursorIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_cursorIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_cursorIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // Narrowed to Int in the same way as in getItemsByChatIdQuery.
        _tmpFileId = _stmt.getLong(_cursorIndexOfFileId).toInt()
        val _tmpFileSize: Long
        _tmpFileSize = _stmt.getLong(_cursorIndexOfFileSize)
        val _tmpIsForumTopic: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_cursorIndexOfIsForumTopic).toInt()
        _tmpIsForumTopic = _tmp_1 != 0
        val _tmpTopicId: Int
        _tmpTopicId = _stmt.getLong(_cursorIndexOfTopicId).toInt()
        val _tmpThumbnailFileId: Int
        _tmpThumbnailFileId = _stmt.getLong(_cursorIndexOfThumbnailFileId).toInt()
        val _tmpCachedAtTimestamp: Long
        _tmpCachedAtTimestamp = _stmt.getLong(_cursorIndexOfCachedAtTimestamp)
        // A NULL multipartJson stays null, and any other value is read as text.
        val _tmpMultipartJson: String?
        if (_stmt.isNull(_cursorIndexOfMultipartJson)) {
          _tmpMultipartJson = null
        } else {
          _tmpMultipartJson = _stmt.getText(_cursorIndexOfMultipartJson)
        }
        val _tmpParsedYear: String
        _tmpParsedYear = _stmt.getText(_cursorIndexOfParsedYear)
        val _tmpSortKey: String
        _tmpSortKey = _stmt.getText(_cursorIndexOfSortKey)
        val _tmpRawFileName: String
        _tmpRawFileName = _stmt.getText(_cursorIndexOfRawFileName)
        val _tmpIsDeleted: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_cursorIndexOfIsDeleted).toInt()
        _tmpIsDeleted = _tmp_2 != 0
        // A NULL deletedAt becomes null in the entity.
        val _tmpDeletedAt: Long?
        if (_stmt.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null
        } else {
          _tmpDeletedAt = _stmt.getLong(_cursorIndexOfDeletedAt)
        }
        val _tmpIsUserCorrected: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_cursorIndexOfIsUserCorrected).toInt()
        _tmpIsUserCorrected = _tmp_3 != 0
        // The entity is built with named arguments, so a new column needs a new index lookup, a
        // new read and a new named argument here, in all four helpers.
        _item_1 =
            ChannelMediaCacheEntity(id = _tmpId,chatId = _tmpChatId,messageId =
                _tmpMessageId,title = _tmpTitle,overview = _tmpOverview,posterUrl = _tmpPosterUrl,backdropUrl
                = _tmpBackdropUrl,releaseYear = _tmpReleaseYear,durationText = _tmpDurationText,isSeries
                = _tmpIsSeries,channelName = _tmpChannelName,videoStreamUrl =
                _tmpVideoStreamUrl,fileId = _tmpFileId,fileSize = _tmpFileSize,isForumTopic
                = _tmpIsForumTopic,topicId = _tmpTopicId,thumbnailFileId =
                _tmpThumbnailFileId,cachedAtTimestamp = _tmpCachedAtTimestamp,multipartJson
                = _tmpMultipartJson,parsedYear = _tmpParsedYear,sortKey = _tmpSortKey,rawFileName
                = _tmpRawFileName,isDeleted = _tmpIsDeleted,deletedAt = _tmpDeletedAt,isUserCorrected
                = _tmpIsUserCorrected,)
        // Rows are appended in the order stepped, so the returned list follows whatever ordering
        // the SQL text sets.
        _result.add(_item_1)
      }
      return _result
    } finally {
      // The statement is closed whether the loop finishes or throws. The connection stays open and
      // remains the caller's responsibility.
      _stmt.close()
    }
  }

  /**
   * Runs a query whose parameters are the given string ids, bound as text in list order, and maps
   * every returned row to an entity. Like getItemsByChatIdsQuery, it relies on the caller's SQL
   * having one placeholder per id.
   */
  private fun getItemsByIdsQuery(
    sql: String,
    ids: List<String>,
    connection: SQLiteConnection,
  ): List<ChannelMediaCacheEntity> {
    // prepare is outside try, so only a statement that was actually created is closed in finally.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // For ids = ["a1", "b2"], "a1" is bound at position 1 and "b2" at position 2, and the index
      // ends at 3.
      var _argIndex: Int = 1
      // bindText is used because ids are Strings. This matches the id column, which is read back
      // with getText. An empty list binds nothing.
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // If any column below is missing from the result, getColumnIndexOrThrow throws before any
      // row is read, and the finally block still closes the statement.
      val _cursorIndexOfId: Int = SQLite.getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfChatId: Int = SQLite.getColumnIndexOrThrow(_stmt, "chatId")
      val _cursorIndexOfMessageId: Int = SQLite.getColumnIndexOrThrow(_stmt, "messageId")
      val _cursorIndexOfTitle: Int = SQLite.getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfOverview: Int = SQLite.getColumnIndexOrThrow(_stmt, "overview")
      val _cursorIndexOfPosterUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "posterUrl")
      val _cursorIndexOfBackdropUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "backdropUrl")
      val _cursorIndexOfReleaseYear: Int = SQLite.getColumnIndexOrThrow(_stmt, "releaseYear")
      val _cursorIndexOfDurationText: Int = SQLite.getColumnIndexOrThrow(_stmt, "durationText")
      val _cursorIndexOfIsSeries: Int = SQLite.getColumnIndexOrThrow(_stmt, "isSeries")
      val _cursorIndexOfChannelName: Int = SQLite.getColumnIndexOrThrow(_stmt, "channelName")
      val _cursorIndexOfVideoStreamUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "videoStreamUrl")
      val _cursorIndexOfFileId: Int = SQLite.getColumnIndexOrThrow(_stmt, "fileId")
      val _cursorIndexOfFileSize: Int = SQLite.getColumnIndexOrThrow(_stmt, "fileSize")
      val _cursorIndexOfIsForumTopic: Int = SQLite.getColumnIndexOrThrow(_stmt, "isForumTopic")
      val _cursorIndexOfTopicId: Int = SQLite.getColumnIndexOrThrow(_stmt, "topicId")
      val _cursorIndexOfThumbnailFileId: Int = SQLite.getColumnIndexOrThrow(_stmt, "thumbnailFileId")
      val _cursorIndexOfCachedAtTimestamp: Int = SQLite.getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
      val _cursorIndexOfMultipartJson: Int = SQLite.getColumnIndexOrThrow(_stmt, "multipartJson")
      val _cursorIndexOfParsedYear: Int = SQLite.getColumnIndexOrThrow(_stmt, "parsedYear")
      val _cursorIndexOfSortKey: Int = SQLite.getColumnIndexOrThrow(_stmt, "sortKey")
      val _cursorIndexOfRawFileName: Int = SQLite.getColumnIndexOrThrow(_stmt, "rawFileName")
      val _cursorIndexOfIsDeleted: Int = SQLite.getColumnIndexOrThrow(_stmt, "isDeleted")
      val _cursorIndexOfDeletedAt: Int = SQLite.getColumnIndexOrThrow(_stmt, "deletedAt")
      val _cursorIndexOfIsUserCorrected: Int = SQLite.getColumnIndexOrThrow(_stmt, "isUserCorrected")
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf<ChannelMediaCacheEntity>()
      // One entity is built per row returned. An id that matches no row simply adds nothing, and
      // an empty result gives an empty list.
      while (_stmt.step()) {
        val _item_1: ChannelMediaCacheEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_cursorIndexOfId)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_cursorIndexOfChatId)
        val _tmpMessageId: Long
        _tmpMessageId = _stmt.getLong(_cursorIndexOfMessageId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_cursorIndexOfTitle)
        val _tmpOverview: String
        _tmpOverview = _stmt.getText(_cursorIndexOfOverview)
        val _tmpPosterUrl: String
        _tmpPosterUrl = _stmt.getText(_cursorIndexOfPosterUrl)
        val _tmpBackdropUrl: String
        _tmpBackdropUrl = _stmt.getText(_cursorIndexOfBackdropUrl)
        val _tmpReleaseYear: String
        _tmpReleaseYear = _stmt.getText(_cursorIndexOfReleaseYear)
        val _tmpDurationText: String
        _tmpDurationText = _stmt.getText(_cursorIndexOfDurationText)
        val _tmpIsSeries: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_cursorIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_cursorIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_cursorIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // Narrowed with toInt as in the first helper, so only values within the Int range come
        // back unchanged.
        _tmpFileId = _stmt.getLong(_cursorIndexOfFileId).toInt()
        val _tmpFileSize: Long
        _tmpFileSize = _stmt.getLong(_cursorIndexOfFileSize)
        val _tmpIsForumTopic: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_cursorIndexOfIsForumTopic).toInt()
        _tmpIsForumTopic = _tmp_1 != 0
        val _tmpTopicId: Int
        _tmpTopicId = _stmt.getLong(_cursorIndexOfTopicId).toInt()
        val _tmpThumbnailFileId: Int
        _tmpThumbnailFileId = _stmt.getLong(_cursorIndexOfThumbnailFileId).toInt()
        val _tmpCachedAtTimestamp: Long
        _tmpCachedAtTimestamp = _stmt.getLong(_cursorIndexOfCachedAtTimestamp)
        // Only multipartJson and deletedAt can come back as null, and only when the stored value
        // is SQL NULL.
        val _tmpMultipartJson: String?
        if (_stmt.isNull(_cursorIndexOfMultipartJson)) {
          _tmpMultipartJson = null
        } else {
          _tmpMultipartJson = _stmt.getText(_cursorIndexOfMultipartJson)
        }
        val _tmpParsedYear: String
        _tmpParsedYear = _stmt.getText(_cursorIndexOfParsedYear)
        val _tmpSortKey: String
        _tmpSortKey = _stmt.getText(_cursorIndexOfSortKey)
        val _tmpRawFileName: String
        _tmpRawFileName = _stmt.getText(_cursorIndexOfRawFileName)
        val _tmpIsDeleted: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_cursorIndexOfIsDeleted).toInt()
        _tmpIsDeleted = _tmp_2 != 0
        val _tmpDeletedAt: Long?
        if (_stmt.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null
        } else {
          _tmpDeletedAt = _stmt.getLong(_cursorIndexOfDeletedAt)
        }
        val _tmpIsUserCorrected: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_cursorIndexOfIsUserCorrected).toInt()
        _tmpIsUserCorrected = _tmp_3 != 0
        // The column-to-field mapping matches the other three helpers exactly, so entities from
        // any of them can be mixed in one list.
        _item_1 =
            ChannelMediaCacheEntity(id = _tmpId,chatId = _tmpChatId,messageId =
                _tmpMessageId,title = _tmpTitle,overview = _tmpOverview,posterUrl = _tmpPosterUrl,backdropUrl
                = _tmpBackdropUrl,releaseYear = _tmpReleaseYear,durationText = _tmpDurationText,isSeries
                = _tmpIsSeries,channelName = _tmpChannelName,videoStreamUrl =
                _tmpVideoStreamUrl,fileId = _tmpFileId,fileSize = _tmpFileSize,isForumTopic
                = _tmpIsForumTopic,topicId = _tmpTopicId,thumbnailFileId =
                _tmpThumbnailFileId,cachedAtTimestamp = _tmpCachedAtTimestamp,multipartJson
                = _tmpMultipartJson,parsedYear = _tmpParsedYear,sortKey = _tmpSortKey,rawFileName
                = _tmpRawFileName,isDeleted = _tmpIsDeleted,deletedAt = _tmpDeletedAt,isUserCorrected
                = _tmpIsUserCorrected,)
        // Each row adds one entity. Passing the same id twice binds it twice, but the number of
        // entities still depends on the rows the SQL returns, not on the list length.
        _result.add(_item_1)
      }
      return _result
    } finally {
      // The statement is closed in finally here too, so no open statement outlives this call.
      _stmt.close()
    }
  }

  /**
   * Runs a query whose parameters are the chat ids followed by one extra integer. The chat ids
   * fill positions 1 through chatIds.size, and value is bound at position argCount + 1. All
   * returned rows are mapped to entities in the order they come back.
   */
  private fun getLatestCategoryEntitiesQuery(
    sql: String,
    chatIds: List<Long>,
    argCount: Int,
    value: Int,
    connection: SQLiteConnection,
  ): List<ChannelMediaCacheEntity> {
    // As in the other helpers, prepare sits outside try, so a failed prepare leaves nothing to
    // close.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Chat ids take the first positions, one per element, in list order. Duplicates are bound
      // separately and an empty list binds none.
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // The position of the trailing integer comes from argCount, not from how far the loop
      // advanced, so argCount has to match the number of chat ids bound above. For chatIds = [10,
      // 20, 30] and argCount = 3, value goes to position 4, right after the last chat id.
      _argIndex = argCount + 1
      // value is widened from Int to Long only to fit bindLong; for example, 25 is bound as 25L.
      _stmt.bindLong(_argIndex, value.toLong())
      // The column lookup is the same as in the other helpers, done once per call before stepping.
      val _cursorIndexOfId: Int = SQLite.getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfChatId: Int = SQLite.getColumnIndexOrThrow(_stmt, "chatId")
      val _cursorIndexOfMessageId: Int = SQLite.getColumnIndexOrThrow(_stmt, "messageId")
      val _cursorIndexOfTitle: Int = SQLite.getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfOverview: Int = SQLite.getColumnIndexOrThrow(_stmt, "overview")
      val _cursorIndexOfPosterUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "posterUrl")
      val _cursorIndexOfBackdropUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "backdropUrl")
      val _cursorIndexOfReleaseYear: Int = SQLite.getColumnIndexOrThrow(_stmt, "releaseYear")
      val _cursorIndexOfDurationText: Int = SQLite.getColumnIndexOrThrow(_stmt, "durationText")
      val _cursorIndexOfIsSeries: Int = SQLite.getColumnIndexOrThrow(_stmt, "isSeries")
      val _cursorIndexOfChannelName: Int = SQLite.getColumnIndexOrThrow(_stmt, "channelName")
      val _cursorIndexOfVideoStreamUrl: Int = SQLite.getColumnIndexOrThrow(_stmt, "videoStreamUrl")
      val _cursorIndexOfFileId: Int = SQLite.getColumnIndexOrThrow(_stmt, "fileId")
      val _cursorIndexOfFileSize: Int = SQLite.getColumnIndexOrThrow(_stmt, "fileSize")
      val _cursorIndexOfIsForumTopic: Int = SQLite.getColumnIndexOrThrow(_stmt, "isForumTopic")
      val _cursorIndexOfTopicId: Int = SQLite.getColumnIndexOrThrow(_stmt, "topicId")
      val _cursorIndexOfThumbnailFileId: Int = SQLite.getColumnIndexOrThrow(_stmt, "thumbnailFileId")
      val _cursorIndexOfCachedAtTimestamp: Int = SQLite.getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
      val _cursorIndexOfMultipartJson: Int = SQLite.getColumnIndexOrThrow(_stmt, "multipartJson")
      val _cursorIndexOfParsedYear: Int = SQLite.getColumnIndexOrThrow(_stmt, "parsedYear")
      val _cursorIndexOfSortKey: Int = SQLite.getColumnIndexOrThrow(_stmt, "sortKey")
      val _cursorIndexOfRawFileName: Int = SQLite.getColumnIndexOrThrow(_stmt, "rawFileName")
      val _cursorIndexOfIsDeleted: Int = SQLite.getColumnIndexOrThrow(_stmt, "isDeleted")
      val _cursorIndexOfDeletedAt: Int = SQLite.getColumnIndexOrThrow(_stmt, "deletedAt")
      val _cursorIndexOfIsUserCorrected: Int = SQLite.getColumnIndexOrThrow(_stmt, "isUserCorrected")
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf<ChannelMediaCacheEntity>()
      // Each stepped row becomes one entity. No rows gives an empty list.
      while (_stmt.step()) {
        val _item_1: ChannelMediaCacheEntity
        val _tmpId: String
        _tmpId = _stmt.getText(_cursorIndexOfId)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_cursorIndexOfChatId)
        val _tmpMessageId: Long
        _tmpMessageId = _stmt.getLong(_cursorIndexOfMessageId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_cursorIndexOfTitle)
        val _tmpOverview: String
        _tmpOverview = _stmt.getText(_cursorIndexOfOverview)
        val _tmpPosterUrl: String
        _tmpPosterUrl = _stmt.getText(_cursorIndexOfPosterUrl)
        val _tmpBackdropUrl: String
        _tmpBackdropUrl = _stmt.getText(_cursorIndexOfBackdropUrl)
        val _tmpReleaseYear: String
        _tmpReleaseYear = _stmt.getText(_cursorIndexOfReleaseYear)
        val _tmpDurationText: String
        _tmpDurationText = _stmt.getText(_cursorIndexOfDurationText)
        val _tmpIsSeries: Boolean
        val _tmp: Int
        // Nonzero means true for isSeries, and likewise for the other three flags.
        _tmp = _stmt.getLong(_cursorIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_cursorIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_cursorIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // Narrowed with toInt in the same way as in the first helper.
        _tmpFileId = _stmt.getLong(_cursorIndexOfFileId).toInt()
        val _tmpFileSize: Long
        _tmpFileSize = _stmt.getLong(_cursorIndexOfFileSize)
        val _tmpIsForumTopic: Boolean
        val _tmp_1: Int
        _tmp_1 = _stmt.getLong(_cursorIndexOfIsForumTopic).toInt()
        _tmpIsForumTopic = _tmp_1 != 0
        val _tmpTopicId: Int
        _tmpTopicId = _stmt.getLong(_cursorIndexOfTopicId).toInt()
        val _tmpThumbnailFileId: Int
        _tmpThumbnailFileId = _stmt.getLong(_cursorIndexOfThumbnailFileId).toInt()
        val _tmpCachedAtTimestamp: Long
        _tmpCachedAtTimestamp = _stmt.getLong(_cursorIndexOfCachedAtTimestamp)
        // A SQL NULL multipartJson becomes null. Other values are read as text.
        val _tmpMultipartJson: String?
        if (_stmt.isNull(_cursorIndexOfMultipartJson)) {
          _tmpMultipartJson = null
        } else {
          _tmpMultipartJson = _stmt.getText(_cursorIndexOfMultipartJson)
        }
        val _tmpParsedYear: String
        _tmpParsedYear = _stmt.getText(_cursorIndexOfParsedYear)
        val _tmpSortKey: String
        _tmpSortKey = _stmt.getText(_cursorIndexOfSortKey)
        val _tmpRawFileName: String
        _tmpRawFileName = _stmt.getText(_cursorIndexOfRawFileName)
        val _tmpIsDeleted: Boolean
        val _tmp_2: Int
        _tmp_2 = _stmt.getLong(_cursorIndexOfIsDeleted).toInt()
        _tmpIsDeleted = _tmp_2 != 0
        // A SQL NULL deletedAt becomes null. Other values are read as Long.
        val _tmpDeletedAt: Long?
        if (_stmt.isNull(_cursorIndexOfDeletedAt)) {
          _tmpDeletedAt = null
        } else {
          _tmpDeletedAt = _stmt.getLong(_cursorIndexOfDeletedAt)
        }
        val _tmpIsUserCorrected: Boolean
        val _tmp_3: Int
        _tmp_3 = _stmt.getLong(_cursorIndexOfIsUserCorrected).toInt()
        _tmpIsUserCorrected = _tmp_3 != 0
        // The entity is built with the same named-argument mapping as in the other three helpers.
        _item_1 =
            ChannelMediaCacheEntity(id = _tmpId,chatId = _tmpChatId,messageId =
                _tmpMessageId,title = _tmpTitle,overview = _tmpOverview,posterUrl = _tmpPosterUrl,backdropUrl
                = _tmpBackdropUrl,releaseYear = _tmpReleaseYear,durationText = _tmpDurationText,isSeries
                = _tmpIsSeries,channelName = _tmpChannelName,videoStreamUrl =
                _tmpVideoStreamUrl,fileId = _tmpFileId,fileSize = _tmpFileSize,isForumTopic
                = _tmpIsForumTopic,topicId = _tmpTopicId,thumbnailFileId =
                _tmpThumbnailFileId,cachedAtTimestamp = _tmpCachedAtTimestamp,multipartJson
                = _tmpMultipartJson,parsedYear = _tmpParsedYear,sortKey = _tmpSortKey,rawFileName
                = _tmpRawFileName,isDeleted = _tmpIsDeleted,deletedAt = _tmpDeletedAt,isUserCorrected
                = _tmpIsUserCorrected,)
        // Rows are appended in stepping order, so any limiting or ordering comes from the SQL text
        // and its trailing integer, not from this loop.
        _result.add(_item_1)
      }
      // The list is returned from inside try, and the finally block below closes the statement
      // before control reaches the caller.
      return _result
    } finally {
      // The statement is released on every exit path after a successful prepare, while the
      // connection is left open for the caller.
      _stmt.close()
    }
  }
}
