package com.melritix.flipegramtv.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Room implementation of ChannelMediaCacheDao over the channel_media_cache table. Reads call
 * performSuspending with isReadOnly true and no transaction. Writes pass isReadOnly false and
 * inTransaction true, so each write runs in its own transaction. Every statement is prepared per
 * call and closed by use, even when binding or stepping throws.
 */
@Suppress("ConvertSecondaryConstructorToPrimary", "ConvertToStringTemplate", "LocalVariableName", "LongMethod", "MayBeConstant", "RedundantSuppression", "SimpleRedundantLet", "UNCHECKED_CAST", "LocalVariableCouldBeVal", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
public class ChannelMediaCacheDao_Impl(
  __db: RoomDatabase,
) : ChannelMediaCacheDao {
  private val __db: RoomDatabase

  /**
   * One adapter instance serves every entity passed to updateItemsOnConnection; it is built once
   * in init.
   */
  private val __updateAdapterOfChannelMediaCacheEntity: EntityDeleteOrUpdateAdapter<ChannelMediaCacheEntity>
  init {
    this.__db = __db
    // Updates match on id, which is bound twice: as the new value in slot 1 and as the WHERE key
    // in slot 26. An update therefore never changes a row's id. An entity whose id has no row
    // changes nothing and inserts nothing. OR ABORT makes a constraint failure back out only the
    // current statement and throw.
    this.__updateAdapterOfChannelMediaCacheEntity = object : EntityDeleteOrUpdateAdapter<ChannelMediaCacheEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `channel_media_cache` SET `id` = ?,`chatId` = ?,`messageId` = ?,`title` = ?,`overview` = ?,`posterUrl` = ?,`backdropUrl` = ?,`releaseYear` = ?,`durationText` = ?,`isSeries` = ?,`channelName` = ?,`videoStreamUrl` = ?,`fileId` = ?,`fileSize` = ?,`isForumTopic` = ?,`topicId` = ?,`thumbnailFileId` = ?,`cachedAtTimestamp` = ?,`multipartJson` = ?,`parsedYear` = ?,`sortKey` = ?,`rawFileName` = ?,`isDeleted` = ?,`deletedAt` = ?,`isUserCorrected` = ? WHERE `id` = ?"

      // Slots 1-25 follow the column order of the SET list, and slot 26 is the WHERE key. Adding a
      // column shifts every later slot, both in the query string and in this method.
      protected override fun bind(statement: SQLiteStatement, entity: ChannelMediaCacheEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.chatId)
        statement.bindLong(3, entity.messageId)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.overview)
        statement.bindText(6, entity.posterUrl)
        statement.bindText(7, entity.backdropUrl)
        statement.bindText(8, entity.releaseYear)
        statement.bindText(9, entity.durationText)
        // Booleans are written as 1 or 0, the encoding the readers decode with != 0.
        val _tmp: Int = if (entity.isSeries) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindText(11, entity.channelName)
        statement.bindText(12, entity.videoStreamUrl)
        // Int fields are widened to Long for binding; every Int fits, so nothing is lost on write.
        statement.bindLong(13, entity.fileId.toLong())
        statement.bindLong(14, entity.fileSize)
        val _tmp_1: Int = if (entity.isForumTopic) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        statement.bindLong(16, entity.topicId.toLong())
        statement.bindLong(17, entity.thumbnailFileId.toLong())
        statement.bindLong(18, entity.cachedAtTimestamp)
        // A null multipartJson is bound as SQL NULL rather than as text. That NULL is what the IS
        // NULL and IS NOT NULL filters in the queries below test.
        val _tmpMultipartJson: String? = entity.multipartJson
        if (_tmpMultipartJson == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpMultipartJson)
        }
        statement.bindText(20, entity.parsedYear)
        statement.bindText(21, entity.sortKey)
        statement.bindText(22, entity.rawFileName)
        val _tmp_2: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(23, _tmp_2.toLong())
        // deletedAt is bound as NULL when absent. It is written separately from isDeleted in slot
        // 23, and this method does not tie the two together.
        val _tmpDeletedAt: Long? = entity.deletedAt
        if (_tmpDeletedAt == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpDeletedAt)
        }
        val _tmp_3: Int = if (entity.isUserCorrected) 1 else 0
        statement.bindLong(25, _tmp_3.toLong())
        // Slot 26 repeats entity.id as the key of the WHERE clause.
        statement.bindText(26, entity.id)
      }
    }
  }

  // Runs the paged series search: the chat ids are bound for the outer filter and again for the
  // topic subquery, followed by limit and offset.
  private fun searchSeriesPagedByChatIdsOnConnection(_sql: String, chatIds: List<Long>, _inputSize: Int, searchText: String, limit: Int, offset: Int, _connection: SQLiteConnection): List<ChannelMediaCacheEntity> {
    // Argument layout, with n = _inputSize, is 2n + 5 slots. Chat ids go in 1..n, searchText in
    // n+1 and n+2, the chat ids again in n+3..2n+2, searchText in 2n+3, limit in 2n+4 and offset
    // in 2n+5. With three chat ids that is ids 1-3, text 4-5, ids 6-8, text 9, limit 10 and offset
    // 11. The _sql passed in must place its ? marks in exactly this order. _inputSize must equal
    // chatIds.size, or later values land in the wrong slots.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // Each LIKE has its own ? mark, so searchText is bound once per use: n+1 for the title and
      // n+2 for the overview.
      _stmt.bindText(_inputSize + 1, searchText)
      _stmt.bindText(_inputSize + 2, searchText)
      val _subqueryStart: Int = _inputSize + 3
      // The counter restarts at n+3 because slots n+1 and n+2 were set directly rather than by
      // advancing it.
      _argIndex = _subqueryStart
      for (_item_1: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item_1)
        _argIndex++
      }
      // Slot 2n+3 comes right after the second id block and holds the title pattern of the topic
      // subquery.
      _stmt.bindText(_subqueryStart + _inputSize, searchText)
      // limit and offset take the last two slots. In SQLite a negative limit means no upper bound.
      _stmt.bindLong(_inputSize + 4 + _inputSize, limit.toLong())
      _stmt.bindLong(_inputSize + 5 + _inputSize, offset.toLong())
      // Columns are looked up by name, so their order in the table does not matter. Each of these
      // 25 names must still appear in the result, or the lookup throws before any row is read.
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
      // Each step advances one row. When nothing matches, the loop never runs and an empty list is
      // returned.
      while (_stmt.step()) {
        val _tmpId: String
        // Non-null String fields are read without an isNull check, so these columns are expected
        // never to hold NULL.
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
        // Any nonzero stored value reads as true and only 0 reads as false.
        _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_columnIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // fileId, topicId and thumbnailFileId are Int in the entity. The stored INTEGER is
        // narrowed with toInt(), which keeps only the low 32 bits of a larger value.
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
        // The arguments are positional and must follow the constructor's parameter order. Swapping
        // two adjacent String or Int values would still compile and silently mix up fields.
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      return _result
    }
  }

  /**
   * Runs the keyed UPDATE once per entity on the connection the caller provides. An empty list
   * does nothing. An entity without a matching id changes no row and raises no error.
   */
  private fun updateItemsOnConnection(items: List<ChannelMediaCacheEntity>, _connection: SQLiteConnection) {
    __updateAdapterOfChannelMediaCacheEntity.handleMultiple(_connection, items)
  }

  // Binds the seven text arguments of the metadata update and returns the number of changed rows.
  private fun updateUserMetadataOnConnection(_sql: String, title: String, overview: String, posterUrl: String, backdropUrl: String, releaseYear: String, sortKey: String, id: String, _connection: SQLiteConnection): Int {
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindText(1, title)
      _stmt.bindText(2, overview)
      _stmt.bindText(3, posterUrl)
      _stmt.bindText(4, backdropUrl)
      _stmt.bindText(5, releaseYear)
      _stmt.bindText(6, sortKey)
      _stmt.bindText(7, id)
      _stmt.step()
      return getTotalChangedRows(_connection)
    }
  }

  /**
   * Deletes every flat row (isForumTopic = 0) in any chat that also holds at least one forum row,
   * so such chats are left with forum rows only. The list and count queries already hide these
   * same rows through their chatId NOT IN subquery. If this runs before fixCorruptedTopicFlags,
   * the rows that method would convert are already gone.
   */
  public override suspend fun cleanupCorruptedForumItems(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM channel_media_cache WHERE chatId IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1) AND isForumTopic = 0"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Runs the default body from ChannelMediaCacheDao inside one transaction. All of its statements
   * commit together, or none do if any of them throws.
   */
  public override suspend fun cleanupSecondaryMultipartParts(chatId: Long): Unit = performInTransactionSuspending(__db) {
    super@ChannelMediaCacheDao_Impl.cleanupSecondaryMultipartParts(chatId)
  }

  /**
   * Removes every row, soft-deleted ones included.
   */
  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM channel_media_cache"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Counts title/year groups whose title starts with letter, among the visible rows of the given
   * chats. Rows with the same title and year key count once. The letter '#' instead counts groups
   * whose sortKey does not start with a character from 'A' through 'Z'.
   */
  public override suspend fun countByLetterAndChatIds(chatIds: List<Long>, letter: String): Int = performSuspending(__db, true, false) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM (SELECT id FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    // appendPlaceholders writes one ? per chat id. SQLite accepts an empty IN list, and that list
    // matches nothing, so an empty chatIds gives a count of 0.
    appendPlaceholders(_stringBuilder, _inputSize)
    // In LIKE, _ matches any single character. So '%_topic_%' accepts any id containing 'topic'
    // with at least one character before and after it. The whole filter keeps rows with isDeleted
    // = 0 that are either a forum row with such an id and a topicId other than 1, or a flat row
    // with topicId 0 in a chat that holds no forum row at all.
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%' AND topicId != 1) OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) AND (CASE WHEN ")
    _stringBuilder.append("?")
    // An empty sortKey gives an empty SUBSTR, which is not BETWEEN 'A' and 'Z', so such rows fall
    // under '#'. Outside the '#' case the match is on title, not sortKey, as a case-insensitive
    // prefix. A letter longer than one character acts as a longer prefix, and % or _ inside it act
    // as wildcards.
    _stringBuilder.append(" = '#' THEN NOT (SUBSTR(sortKey, 1, 1) BETWEEN 'A' AND 'Z') ELSE title LIKE ")
    _stringBuilder.append("?")
    // The year key for grouping is releaseYear when it is non-empty, else parsedYear, else ''. A
    // row with releaseYear '' and parsedYear '2010' therefore groups with a row of the same title
    // whose releaseYear is '2010'. The outer COUNT(*) counts these groups, not rows.
    _stringBuilder.append(" || '%' COLLATE NOCASE END) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, ''))")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // letter fills two slots: n+1 for the '#' test and n+2 for the prefix. With two chat ids
      // these are slots 3 and 4.
      _argIndex = 1 + _inputSize
      _stmt.bindText(_argIndex, letter)
      _argIndex++
      _stmt.bindText(_argIndex, letter)
      // COUNT(*) always yields exactly one row, so the 0 branch only guards against a missing row.
      val _result: Int = if (_stmt.step()) {
        _stmt.getLong(0).toInt()
      } else {
        0
      }
      _result
    }
  }

  /**
   * Single-chat form of countSearchByChatIds. It uses the same visibility filter and title/year
   * grouping and matches searchText anywhere in title or overview, ignoring case. An empty
   * searchText makes both patterns '%%', which matches any non-NULL text, so every visible group
   * in the chat counts.
   */
  public override suspend fun countSearchByChatId(chatId: Long, searchText: String): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM (SELECT id FROM channel_media_cache WHERE chatId = ? AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%' AND topicId != 1) OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) AND (title LIKE '%' || ? || '%' COLLATE NOCASE OR overview LIKE '%' || ? || '%' COLLATE NOCASE) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, ''))"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      // searchText fills slots 2 and 3, one for each LIKE.
      _argIndex = 2
      _stmt.bindText(_argIndex, searchText)
      _argIndex = 3
      _stmt.bindText(_argIndex, searchText)
      val _result: Int = if (_stmt.step()) {
        _stmt.getLong(0).toInt()
      } else {
        0
      }
      _result
    }
  }

  /**
   * Counts visible title/year groups in the given chats whose title or overview contains
   * searchText. % and _ inside searchText are not escaped and act as wildcards.
   */
  public override suspend fun countSearchByChatIds(chatIds: List<Long>, searchText: String): Int = performSuspending(__db, true, false) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM (SELECT id FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // This is the same visibility filter as in countByLetterAndChatIds, including the topicId != 1
    // test.
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%' AND topicId != 1) OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) AND (title LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' COLLATE NOCASE OR overview LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' COLLATE NOCASE) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, ''))")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // After the n chat ids, slot n+1 takes the title pattern and slot n+2 the overview pattern.
      _argIndex = 1 + _inputSize
      _stmt.bindText(_argIndex, searchText)
      _argIndex++
      _stmt.bindText(_argIndex, searchText)
      val _result: Int = if (_stmt.step()) {
        _stmt.getLong(0).toInt()
      } else {
        0
      }
      _result
    }
  }

  /**
   * Works like countSearchByChatIds, but a row also counts when its topicId appears among the
   * non-deleted rows of the listed chats whose title contains searchText. The other rows of a
   * topic with a matching title are counted along with it.
   */
  public override suspend fun countSearchSeriesByChatIds(chatIds: List<Long>, searchText: String): Int = performSuspending(__db, true, false) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM (SELECT id FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%' AND topicId != 1) OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) AND (title LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' COLLATE NOCASE OR overview LIKE '%' || ")
    _stringBuilder.append("?")
    // This second placeholder block feeds the subquery's chat filter, so the statement takes 2n +
    // 3 arguments in all.
    _stringBuilder.append(" || '%' COLLATE NOCASE OR topicId IN (SELECT topicId FROM channel_media_cache WHERE chatId IN (")
    appendPlaceholders(_stringBuilder, chatIds.size)
    _stringBuilder.append(") AND isDeleted = 0 AND title LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' COLLATE NOCASE)) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, ''))")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _argIndex = 1 + _inputSize
      _stmt.bindText(_argIndex, searchText)
      _argIndex = 2 + _inputSize
      _stmt.bindText(_argIndex, searchText)
      // The chat ids are bound a second time for the topic subquery.
      _argIndex = 3 + _inputSize
      for (_item_1: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item_1)
        _argIndex++
      }
      // Slot 2n + 3 holds the subquery's title pattern. With two chat ids the layout is ids 1-2,
      // text 3-4, ids 5-6 and text 7.
      _argIndex = 3 + _inputSize + _inputSize
      _stmt.bindText(_argIndex, searchText)
      val _result: Int = if (_stmt.step()) {
        _stmt.getLong(0).toInt()
      } else {
        0
      }
      _result
    }
  }

  /**
   * Hard-deletes every row of the chat that has one of the given topicIds, forum and flat rows
   * alike and regardless of isDeleted. deleteTopics limits the same delete to forum rows. An empty
   * topicIds matches nothing.
   */
  public override suspend fun deleteAllByTopics(chatId: Long, topicIds: List<Int>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM channel_media_cache WHERE chatId = ? AND topicId IN (")
    val _inputSize: Int = topicIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      // The topic ids start at slot 2 because slot 1 holds chatId.
      _argIndex = 2
      for (_item: Int in topicIds) {
        _stmt.bindLong(_argIndex, _item.toLong())
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Removes all rows for this chat and message, forum rows included; deleteByMessage keeps forum
   * rows.
   */
  public override suspend fun deleteByChatAndMessageId(chatId: Long, messageId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM channel_media_cache WHERE chatId = ? AND messageId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, messageId)
      _stmt.step()
    }
  }

  /**
   * Removes the whole chat from the cache, soft-deleted rows included.
   */
  public override suspend fun deleteByChatId(chatId: Long) {
    performSuspending(__db, false, true) { _connection ->
      val _sql: String = "DELETE FROM channel_media_cache WHERE chatId = ?"
      _connection.prepare(_sql).use { _stmt ->
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _stmt.step()
      }
    }
  }

  /**
   * Hard delete by key; a missing id deletes nothing.
   */
  public override suspend fun deleteById(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM channel_media_cache WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Only rows still marked isDeleted = 0 are removed. A listed id whose row is already
   * soft-deleted keeps that row. An empty list deletes nothing.
   */
  public override suspend fun deleteByIds(ids: List<String>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM channel_media_cache WHERE id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(") AND isDeleted = 0")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Only flat rows are removed; a forum row with the same chat and message stays.
   */
  public override suspend fun deleteByMessage(chatId: Long, messageId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM channel_media_cache WHERE chatId = ? AND messageId = ? AND isForumTopic = 0"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, messageId)
      _stmt.step()
    }
  }

  /**
   * Removes the chat's rows whose messageId is listed, forum and flat rows alike. An empty list
   * deletes nothing.
   */
  public override suspend fun deleteByMessages(chatId: Long, messageIds: List<Long>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM channel_media_cache WHERE chatId = ? AND messageId IN (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      for (_item: Long in messageIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Removes flat single-part rows of the chat (isForumTopic = 0 and multipartJson NULL). A row is
   * removed when its messageId equals a partMessageId that json_each takes from the multipartJson
   * of a multipart row in the same chat. The multipart rows themselves are kept. chatId fills both
   * slots, one for the outer delete and one for the subquery.
   */
  public override suspend fun deleteContaminatedFlatRows(chatId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM channel_media_cache WHERE chatId = ? AND isForumTopic = 0 AND multipartJson IS NULL AND messageId IN (SELECT DISTINCT partMessageId FROM channel_media_cache, json_each(channel_media_cache.multipartJson, '$') WHERE chatId = ? AND multipartJson IS NOT NULL)"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, chatId)
      _stmt.step()
    }
  }

  /**
   * Works like deleteAllByTopics but only on forum rows, so flat rows with those topicIds survive.
   */
  public override suspend fun deleteTopics(chatId: Long, topicIds: List<Int>): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM channel_media_cache WHERE chatId = ? AND isForumTopic = 1 AND topicId IN (")
    val _inputSize: Int = topicIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
      for (_item: Int in topicIds) {
        _stmt.bindLong(_argIndex, _item.toLong())
        _argIndex++
      }
      _stmt.step()
    }
  }

  /**
   * Turns flat rows into forum rows in chats that already have forum rows, setting topicId to
   * messageId / 1048576. Both operands are integers, so SQLite divides with truncation: messageId
   * 3145728 gives 3 and 3145727 gives 2. Only rows whose quotient differs from the stored topicId
   * are touched. getItemsByChatIds sorts forum rows by topicId * 1048576, the same scale the other
   * way round.
   */
  public override suspend fun fixCorruptedTopicFlags(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE channel_media_cache SET topicId = messageId / 1048576, isForumTopic = 1 WHERE isForumTopic = 0 AND chatId IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1) AND messageId / 1048576 != topicId"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Returns every row of the chat, soft-deleted and hidden ones included, in no defined order.
   */
  public override suspend fun getAllByChatId(chatId: Long): List<ChannelMediaCacheEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_media_cache WHERE chatId = ?"
    _connection.prepare(_sql).use { _stmt ->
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
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the visible rows of the given chats, ordered by title. This filter lacks the topicId
   * != 1 test used by the search and letter counts. It also does not group, so it returns every
   * row, whereas getCountByChatIds counts title/year groups. The list can therefore be longer than
   * that count.
   */
  public override suspend fun getAllByChatIdsNoLimit(chatIds: List<Long>): List<ChannelMediaCacheEntity> = performSuspending(__db, true, false) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Forum rows here only need an id matching '%_topic_%'; topicId 1 is not excluded.
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%') OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) ORDER BY title ASC")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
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
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns all rows of every chat, deleted or not, newest cachedAtTimestamp first.
   */
  public override suspend fun getAllItems(): List<ChannelMediaCacheEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_media_cache ORDER BY cachedAtTimestamp DESC"
    _connection.prepare(_sql).use { _stmt ->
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
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns every row with multipartJson set, across all chats and regardless of isDeleted.
   */
  public override suspend fun getAllMultipartEntities(): List<ChannelMediaCacheEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_media_cache WHERE multipartJson IS NOT NULL"
    _connection.prepare(_sql).use { _stmt ->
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
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns at most one row, and soft-deleted rows can be returned. If several rows share the chat
   * and message, which one comes back is not defined, since the query has no ORDER BY. Returns
   * null when nothing matches.
   */
  public override suspend fun getByChatAndMessageId(chatId: Long, messageId: Long): ChannelMediaCacheEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_media_cache WHERE chatId = ? AND messageId = ?"
    _connection.prepare(_sql).use { _stmt ->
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
        _result = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Looks up by id, the same key the update adapter matches on, so at most one row comes back.
   * Soft-deleted rows are returned too, and null means no row has that id.
   */
  public override suspend fun getById(id: String): ChannelMediaCacheEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_media_cache WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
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
        _result = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
      } else {
        _result = null
      }
      _result
    }
  }

  /**
   * Plain row count for the chat, with soft-deleted and hidden rows included and no grouping. It
   * can therefore differ from getCountByChatIds for the same chat.
   */
  public override suspend fun getCountByChatId(chatId: Long): Int = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT COUNT(*) FROM channel_media_cache WHERE chatId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      val _result: Int
      // COUNT(*) yields one row even for an unknown chat, holding 0.
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    }
  }

  /**
   * Counts visible title/year groups in the given chats. Unlike the search and letter counts, it
   * keeps forum rows with topicId 1.
   */
  public override suspend fun getCountByChatIds(chatIds: List<Long>): Int = performSuspending(__db, true, false) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT COUNT(*) FROM (SELECT id FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // This is the same filter as getAllByChatIdsNoLimit, grouped by title and year key as in the
    // other counts.
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%') OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, ''))")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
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
    }
  }

  /**
   * Returns every chat with any row, including chats whose rows are all soft-deleted; the order is
   * not defined.
   */
  public override suspend fun getDistinctChatIds(): List<Long> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT DISTINCT chatId FROM channel_media_cache"
    _connection.prepare(_sql).use { _stmt ->
      val _result: MutableList<Long> = mutableListOf()
      while (_stmt.step()) {
        val _item: Long
        _item = _stmt.getLong(0)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Picks up to limit rows outside topic 1, regardless of isDeleted. A row qualifies when its
   * sortKey is empty, equals title or overview ignoring ASCII case, or starts with overview
   * followed by a space. A row keeps qualifying until its sortKey is changed to escape all four
   * tests. A loop that calls this repeatedly must therefore update each batch, or it gets the same
   * rows back. Rows come in no defined order, and % or _ inside an overview act as wildcards in
   * the last test.
   */
  public override suspend fun getEntitiesNeedingSortKeyBackfill(limit: Int): List<ChannelMediaCacheEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_media_cache WHERE topicId != 1 AND (sortKey = '' OR LOWER(sortKey) = LOWER(title) OR LOWER(sortKey) = LOWER(overview) OR sortKey LIKE overview || ' %') LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      // A negative limit removes the bound and returns every qualifying row.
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
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the non-deleted rows of one topic in one chat, oldest message first. isForumTopic is
   * not checked, so topicId 0 returns the chat's flat rows.
   */
  public override suspend fun getEpisodesByTopic(chatId: Long, topicId: Int): List<ChannelMediaCacheEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_media_cache WHERE chatId = ? AND topicId = ? AND isDeleted = 0 ORDER BY messageId ASC"
    _connection.prepare(_sql).use { _stmt ->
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
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the newest messages first, up to limit. Only isDeleted is filtered, so both forum and
   * flat rows of the chat appear.
   */
  public override suspend fun getItemsByChatId(chatId: Long, limit: Int): List<ChannelMediaCacheEntity> = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM channel_media_cache WHERE chatId = ? AND isDeleted = 0 ORDER BY messageId DESC LIMIT ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, chatId)
      _argIndex = 2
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
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      _result
    }
  }

  /**
   * Returns the visible rows of the given chats, newest first. A forum row sorts at topicId *
   * 1048576 and a flat row at its messageId. Topic 3 (3145728) therefore sorts above flat message
   * 3000000 and below flat message 3200000. Equal sort values come back in no defined order.
   */
  public override suspend fun getItemsByChatIds(chatIds: List<Long>): List<ChannelMediaCacheEntity> = performSuspending(__db, true, false) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // Forum topics sort by their topic id scaled into the message id range.
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%') OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) ORDER BY CASE WHEN isForumTopic = 1 THEN topicId * 1048576 ELSE messageId END DESC")
    val _sql: String = _stringBuilder.toString()
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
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
        val _item: ChannelMediaCacheEntity = ChannelMediaCacheEntity(_tmpId,_tmpChatId,_tmpMessageId,_tmpTitle,_tmpOverview,_tmpPosterUrl,_tmpBackdropUrl,_tmpReleaseYear,_tmpDurationText,_tmpIsSeries,_tmpChannelName,_tmpVideoStreamUrl,_tmpFileId,_tmpFileSize,_tmpIsForumTopic,_tmpTopicId,_tmpThumbnailFileId,_tmpCachedAtTimestamp,_tmpMultipartJson,_tmpParsedYear,_tmpSortKey,_tmpRawFileName,_tmpIsDeleted,_tmpDeletedAt,_tmpIsUserCorrected)
        _result.add(_item)
      }
      _result
    }
  }
}
