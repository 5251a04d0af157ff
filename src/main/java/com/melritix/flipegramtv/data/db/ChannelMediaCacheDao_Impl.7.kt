package com.melritix.flipegramtv.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO over the channel_media_cache table. Each query that takes a list builds its SQL on
 * every call, because an IN list needs one placeholder per element.
 */
internal class ChannelMediaCacheDao_Impl(
  __db: RoomDatabase,
) : ChannelMediaCacheDao {
  private val __db: RoomDatabase

  /**
   * This adapter is used only by insertIgnoreItems.
   */
  private val __insertAdapterOfChannelMediaCacheEntity: EntityInsertAdapter<ChannelMediaCacheEntity>

  /**
   * Counts non-deleted items for a given list of base chat IDs.
   */
  public override fun observeCountByChatIds(chatIds: List<Long>): Flow<Int> {
    val _sql: String = buildString {
      append("SELECT COUNT(*) FROM channel_media_cache WHERE chatId IN (")
      // An empty chatIds list produces "IN ()". SQLite treats this as an empty set, so the flow
      // emits 0.
      val _inputSize: Int = chatIds.size
      appendPlaceholders(this, _inputSize)
      append(") AND isDeleted = 0")
    }
    // The flow re-runs the query whenever a write invalidates channel_media_cache. Collectors
    // therefore get a fresh count after each insert or soft delete. The false argument means the
    // read is not wrapped in a transaction.
    return createFlow(__db, false, arrayOf("channel_media_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in chatIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: Int
        // COUNT(*) always yields one row; the 0 branch covers only a statement that produces none.
        // toInt wraps counts above Int.MAX_VALUE.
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

  /**
   * Returns the latest [limit] non-deleted items for a given list of base chat IDs.
   */
  public override suspend fun observeLatestCategoryEntities(
    chatIds: List<Long>,
    limit: Int,
  ): List<ChannelMediaCacheEntity> {
    // Rebuilt on every call because the number of placeholders depends on chatIds.size. With 2
    // chat IDs the text reads "IN (?,?)".
    val _sql: String = buildString {
      append("SELECT * FROM channel_media_cache WHERE chatId IN (")
      val _inputSize: Int = chatIds.size
      appendPlaceholders(this, _inputSize)
      // LIMIT is bound in the last slot, after all chat IDs. With 2 chat IDs it is slot 3. In
      // SQLite a negative limit means no limit.
      append(") AND isDeleted = 0 ORDER BY messageId DESC LIMIT ")
      append("?")
    }
    // The read is marked read-only and runs outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in chatIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once, before the row loop, rather than assumed
        // from SELECT * order. A column absent from the result throws before any row is read.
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
        // Rows are added in query order, so the list keeps the messageId DESC order.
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
          // Booleans are stored as integers, and any non-zero value reads as true.
          _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
          _tmpIsSeries = _tmp != 0
          val _tmpChannelName: String
          _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
          val _tmpVideoStreamUrl: String
          _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
          val _tmpFileId: Int
          // fileId, topicId and thumbnailFileId are read as 64-bit values and narrowed to Int, so
          // stored values beyond Int range wrap.
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId).toInt()
          val _tmpFileSize: Long
          _tmpFileSize = _stmt.getLong(_columnIndexOfFileSize)
          val _tmpIsForumTopic: Boolean
          // isForumTopic, isDeleted and isUserCorrected follow the same rule: any non-zero integer
          // reads as true.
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
          // parsedYear, sortKey and rawFileName are read as non-null text.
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
        // An empty result yields an empty list, not null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns [limit] items from [offset] for a list of chatIds, ordered by messageId DESC.
   */
  public override suspend fun getPagedByChatIds(
    chatIds: List<Long>,
    limit: Int,
    offset: Int,
  ): List<ChannelMediaCacheEntity> {
    val _sql: String = buildString {
      append("\n")
      append("        SELECT * FROM channel_media_cache\n")
      // This filter does not test isDeleted, so soft-deleted rows are returned and are counted by
      // the offset, unlike in the count and latest queries.
      append("        WHERE chatId IN (")
      val _inputSize: Int = chatIds.size
      appendPlaceholders(this, _inputSize)
      append(")\n")
      append("        ORDER BY messageId DESC\n")
      append("        LIMIT ? OFFSET ?\n")
      append("    ")
    }
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in chatIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Chat IDs take slots 1..n, so limit sits at n+1 and offset at n+2. With 3 chat IDs, limit
        // is slot 4 and offset is slot 5. This equals the index the loop ends on.
        _argIndex = 1 + chatIds.size
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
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
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns [limit] items from [offset] starting with [letterPrefix] for a list of chatIds, ordered alphabetically.
   */
  public override suspend fun getPagedByLetterAndChatIds(
    chatIds: List<Long>,
    letterPrefix: String,
    limit: Int,
    offset: Int,
  ): List<ChannelMediaCacheEntity> {
    val _sql: String = buildString {
      append("\n")
      append("        SELECT * FROM channel_media_cache\n")
      // This filter does not test isDeleted, so soft-deleted rows are returned and are counted by
      // the offset.
      append("        WHERE chatId IN (")
      val _inputSize: Int = chatIds.size
      appendPlaceholders(this, _inputSize)
      // Operator precedence makes this sortKey LIKE (? || '%'), so the prefix becomes a
      // starts-with pattern. Passing '#' makes the whole letter test true and returns every row of
      // the chats. SQLite's LIKE ignores ASCII case, so "a" and "A" match the same keys. Any '%'
      // or '_' inside the prefix acts as a wildcard.
      append(") AND (? = '#' OR sortKey LIKE ? || '%')\n")
      // Ties on sortKey are broken by id. This gives consecutive LIMIT/OFFSET pages one fixed
      // order, so pages neither repeat nor skip rows that share a sortKey.
      append("        ORDER BY sortKey ASC, id ASC\n")
      append("        LIMIT ? OFFSET ?\n")
      append("    ")
    }
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in chatIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + chatIds.size
        // The prefix fills two separate placeholders, the '#' test and the LIKE pattern, so it is
        // bound twice. With 3 chat IDs the prefix goes to slots 4 and 5, limit to slot 6 and
        // offset to slot 7.
        _stmt.bindText(_argIndex, letterPrefix)
        _argIndex++
        _stmt.bindText(_argIndex, letterPrefix)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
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
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This runs as a write inside a transaction, so an exception partway through the batch rolls
   * back the whole list. The result holds one row id per item, in the same order as items.
   */
  public override suspend fun insertIgnoreItems(items: List<ChannelMediaCacheEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChannelMediaCacheEntity.insertAndReturnIdsList(_connection, items)
  }

  /**
   * Marks all messages in a list as deleted. Returns number of rows updated.
   */
  public override suspend fun markMessagesDeleted(
    chatId: Long,
    deletedAt: Long,
    messageIds: List<Long>,
  ): Int {
    // The placeholder count follows messageIds.size; with 4 IDs the list reads "IN (?,?,?,?)".
    val _sql: String = buildString {
      append("\n")
      append("        UPDATE channel_media_cache SET isDeleted = 1, deletedAt = ?\n")
      append("        WHERE chatId = ? AND messageId IN (")
      // An empty messageIds list produces "IN ()", which matches nothing; no row is updated and 0
      // is returned.
      val _inputSize: Int = messageIds.size
      appendPlaceholders(this, _inputSize)
      append(")\n")
      append("    ")
    }
    // This is a write and runs inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // deletedAt and chatId take fixed slots 1 and 2, so message IDs start at slot 3. Changing
        // the order of the SET and WHERE parts means moving these binds as well.
        _stmt.bindLong(_argIndex, deletedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 3
        for (_item: Long in messageIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // changes() on this connection reports the rows touched by the UPDATE just stepped. It
        // must therefore run right after step and before any other write on the connection. Rows
        // already marked deleted still match and are counted, and their deletedAt is overwritten.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks all messages in a topic card as deleted. Returns number of rows updated.
   */
  public override suspend fun markTopicCardDeleted(
    chatId: Long,
    deletedAt: Long,
    topicId: Int,
  ): Int {
    // This is a soft delete: rows stay in the table with isDeleted = 1 and deletedAt set. The
    // count and latest queries then stop returning them, while the paged queries still do. Rows
    // already deleted are stamped again and counted.
    val _sql: String = "\n" +
        "        UPDATE channel_media_cache SET isDeleted = 1, deletedAt = ? WHERE chatId = ? AND topicId = ?\n" +
        "    "
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, deletedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, topicId.toLong())
        _stmt.step()
        // The returned count covers every row in chatId with this topicId, including rows that
        // were already deleted.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deletes every row in chatId whose topicId is in topicIds and returns the number of rows
   * updated. An empty list produces "IN ()" and updates nothing.
   */
  public override suspend fun markTopicsAndEpisodesDeleted(
    chatId: Long,
    deletedAt: Long,
    topicIds: List<Int>,
  ): Int {
    val _sql: String = buildString {
      append("\n")
      append("        UPDATE channel_media_cache SET isDeleted = 1, deletedAt = ? WHERE chatId = ? AND topicId IN (")
      val _inputSize: Int = topicIds.size
      appendPlaceholders(this, _inputSize)
      append(")\n")
      append("    ")
    }
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, deletedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 3
        // Topic IDs are Int but are bound as 64-bit values starting at slot 3, after deletedAt and
        // chatId.
        for (_item: Int in topicIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
        // This must follow step directly so that changes() still refers to this UPDATE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }
}
