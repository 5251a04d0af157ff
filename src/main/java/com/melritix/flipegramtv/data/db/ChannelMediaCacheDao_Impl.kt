package com.melritix.flipegramtv.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteQuery
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of ChannelMediaCacheDao over the channel_media_cache table. Reads call
 * performSuspending with isReadOnly true and no transaction. Writes pass isReadOnly false and
 * inTransaction true, so each write runs in its own transaction. Every statement is prepared per
 * call and closed by use, even when binding or stepping throws.
 */
@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ChannelMediaCacheDao_Impl(
  __db: RoomDatabase,
) : ChannelMediaCacheDao {
  private val __db: RoomDatabase

  /**
   * This adapter is used only by insertIgnoreItems.
   */
  private val __insertAdapterOfChannelMediaCacheEntity: EntityInsertAdapter<ChannelMediaCacheEntity>

  /**
   * One adapter instance serves every entity passed to updateItemsOnConnection; it is built once
   * in init.
   */
  private val __updateAdapterOfChannelMediaCacheEntity: EntityDeleteOrUpdateAdapter<ChannelMediaCacheEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfChannelMediaCacheEntity = object : EntityInsertAdapter<ChannelMediaCacheEntity>() {
      /**
       * OR IGNORE skips a row that breaks a constraint, such as a duplicate key, without an error
       * and without replacing the stored row.
       */
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `channel_media_cache` (`id`,`chatId`,`messageId`,`title`,`overview`,`posterUrl`,`backdropUrl`,`releaseYear`,`durationText`,`isSeries`,`channelName`,`videoStreamUrl`,`fileId`,`fileSize`,`isForumTopic`,`topicId`,`thumbnailFileId`,`cachedAtTimestamp`,`multipartJson`,`parsedYear`,`sortKey`,`rawFileName`,`isDeleted`,`deletedAt`,`isUserCorrected`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      /**
       * Indexes are 1-based and must follow the column list in the query. Moving a column means
       * renumbering every later bind, and the update adapter must change to match.
       */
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
        statement.bindLong(16, entity.topicId.toLong())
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

  private fun fixCorruptedTopicFlagsBlock(__query: String, _connection: SQLiteConnection): Int {
    val _stmt: SQLiteStatement = _connection.prepare(__query)
    try {
      _stmt.step()
      return getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Binds each string id as text to its own placeholder. The SQL must contain exactly ids.size
   * placeholders, starting at ?1.
   */
  private fun getItemsByIdsQuery(
    sql: String,
    ids: List<String>,
    connection: SQLiteConnection,
  ): List<ChannelMediaCacheEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      // Ids are bound in list order, one position per element, and duplicates each take their own
      // position. An empty list binds nothing.
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // Column lookups run once, before stepping, and throw if the query does not project every
      // entity column.
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _cursorIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
      val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
      val _cursorIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
      val _cursorIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
      val _cursorIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
      val _cursorIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
      val _cursorIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
      val _cursorIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
      val _cursorIndexOfVideoStreamUrl: Int = getColumnIndexOrThrow(_stmt, "videoStreamUrl")
      val _cursorIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
      val _cursorIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
      val _cursorIndexOfIsForumTopic: Int = getColumnIndexOrThrow(_stmt, "isForumTopic")
      val _cursorIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
      val _cursorIndexOfThumbnailFileId: Int = getColumnIndexOrThrow(_stmt, "thumbnailFileId")
      val _cursorIndexOfCachedAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
      val _cursorIndexOfMultipartJson: Int = getColumnIndexOrThrow(_stmt, "multipartJson")
      val _cursorIndexOfParsedYear: Int = getColumnIndexOrThrow(_stmt, "parsedYear")
      val _cursorIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
      val _cursorIndexOfRawFileName: Int = getColumnIndexOrThrow(_stmt, "rawFileName")
      val _cursorIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
      val _cursorIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _cursorIndexOfIsUserCorrected: Int = getColumnIndexOrThrow(_stmt, "isUserCorrected")
      // With no matching ids, the result is an empty list.
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf<ChannelMediaCacheEntity>()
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
        // Stored integers map to Boolean by comparison with 0.
        _tmp = _stmt.getLong(_cursorIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_cursorIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_cursorIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // This value must fit in Int; the Long read is narrowed to its low 32 bits.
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
        // Checked for NULL because SQLite would otherwise read NULL as 0.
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
        _result.add(_item_1)
      }
      // Rows come back in query order, which need not match the order of ids.
      return _result
    } finally {
      // The statement is released on every path out of the try block.
      _stmt.close()
    }
  }

  /**
   * Binds the chat ids to positions 1 through chatIds.size, then binds value at position argCount
   * + 1. argCount must equal chatIds.size for the positions to line up. For example, chatIds [10,
   * 20, 30] with argCount 3 fills ?1 to ?3 with the ids and ?4 with value.
   */
  private fun getLatestCategoryEntitiesQuery(
    sql: String,
    chatIds: List<Long>,
    argCount: Int,
    value: Int,
    connection: SQLiteConnection,
  ): List<ChannelMediaCacheEntity> {
    // A prepare failure throws here before the try block; every later failure still reaches the
    // close below.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      var _argIndex: Int = 1
      // The chat ids fill the leading placeholders in list order. An empty list binds none, and
      // argCount must then be 0 so that value lands at ?1.
      for (_item: Long in chatIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // The index for value is computed from argCount rather than taken from the loop counter, so
      // it depends on argCount matching the number of ids bound above.
      _argIndex = argCount + 1
      // The Int value is widened to Long, so the bound number always equals the argument.
      _stmt.bindLong(_argIndex, value.toLong())
      // Column lookups throw if the query omits any entity column, and this happens before any row
      // is read.
      val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _cursorIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _cursorIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
      val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _cursorIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
      val _cursorIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
      val _cursorIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
      val _cursorIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
      val _cursorIndexOfDurationText: Int = getColumnIndexOrThrow(_stmt, "durationText")
      val _cursorIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
      val _cursorIndexOfChannelName: Int = getColumnIndexOrThrow(_stmt, "channelName")
      val _cursorIndexOfVideoStreamUrl: Int = getColumnIndexOrThrow(_stmt, "videoStreamUrl")
      val _cursorIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
      val _cursorIndexOfFileSize: Int = getColumnIndexOrThrow(_stmt, "fileSize")
      val _cursorIndexOfIsForumTopic: Int = getColumnIndexOrThrow(_stmt, "isForumTopic")
      val _cursorIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
      val _cursorIndexOfThumbnailFileId: Int = getColumnIndexOrThrow(_stmt, "thumbnailFileId")
      val _cursorIndexOfCachedAtTimestamp: Int = getColumnIndexOrThrow(_stmt, "cachedAtTimestamp")
      val _cursorIndexOfMultipartJson: Int = getColumnIndexOrThrow(_stmt, "multipartJson")
      val _cursorIndexOfParsedYear: Int = getColumnIndexOrThrow(_stmt, "parsedYear")
      val _cursorIndexOfSortKey: Int = getColumnIndexOrThrow(_stmt, "sortKey")
      val _cursorIndexOfRawFileName: Int = getColumnIndexOrThrow(_stmt, "rawFileName")
      val _cursorIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
      val _cursorIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _cursorIndexOfIsUserCorrected: Int = getColumnIndexOrThrow(_stmt, "isUserCorrected")
      // The result is an empty list, not null, when nothing matches.
      val _result: MutableList<ChannelMediaCacheEntity> = mutableListOf<ChannelMediaCacheEntity>()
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
        // Any non-zero stored integer maps to true.
        _tmp = _stmt.getLong(_cursorIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpChannelName: String
        _tmpChannelName = _stmt.getText(_cursorIndexOfChannelName)
        val _tmpVideoStreamUrl: String
        _tmpVideoStreamUrl = _stmt.getText(_cursorIndexOfVideoStreamUrl)
        val _tmpFileId: Int
        // The Long is narrowed to Int, keeping the low 32 bits, so stored values must stay within
        // Int range.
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
        // Checked for NULL because SQLite would otherwise read NULL as 0.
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
        _result.add(_item_1)
      }
      // Rows keep the query's order; any sorting must come from the SQL itself.
      return _result
    } finally {
      // The statement is closed on every path out of the try block.
      _stmt.close()
    }
  }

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
  public override suspend fun cleanupSecondaryMultipartParts(chatId: Long): Int = performInTransactionSuspending(__db) {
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
   * Hard-deletes the chat's flat rows (isForumTopic = 0 and topicId 0) and returns how many went.
   */
  public override suspend fun deleteContaminatedFlatRows(chatId: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM channel_media_cache WHERE chatId = ? AND isForumTopic = 0 AND topicId = 0"
    deleteContaminatedFlatRowsBlock(_sql, chatId, _connection)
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
  public override suspend fun fixCorruptedTopicFlags(): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE channel_media_cache SET topicId = messageId / 1048576, isForumTopic = 1 WHERE isForumTopic = 0 AND chatId IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1) AND messageId / 1048576 != topicId"
    fixCorruptedTopicFlagsBlock(_sql, _connection)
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

  public override suspend fun getItemsByIds(ids: List<String>): List<ChannelMediaCacheEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM channel_media_cache WHERE id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(") AND isDeleted = 0")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getItemsByIdsQuery(_sql, ids, _connection)
    }
  }

  /**
   * Newest visible title/year groups of the given chats, with the visibility filter of
   * getItemsByChatIds.
   */
  public override suspend fun getLatestCategoryEntities(chatIds: List<Long>, limit: Int): List<ChannelMediaCacheEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%') OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') ORDER BY messageId DESC LIMIT ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getLatestCategoryEntitiesQuery(_sql, chatIds, _inputSize, limit, _connection)
    }
  }

  /**
   * Visible rows of the given chats that already have a sortKey, newest message first.
   */
  public override suspend fun getLatestPagedByChatIds(chatIds: List<Long>, limit: Int, offset: Int): List<ChannelMediaCacheEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%') OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) AND sortKey != '' ORDER BY messageId DESC LIMIT ? OFFSET ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getLatestPagedByChatIdsQuery(_sql, chatIds, _inputSize, limit, offset, _connection)
    }
  }

  /**
   * ?2 stands twice, so topicId also leaves out the topic's own opening message.
   */
  public override suspend fun getLiveEpisodeCountForTopic(chatId: Long, topicId: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM channel_media_cache WHERE chatId = ?1 AND topicId = ?2 AND isDeleted = 0 AND messageId != ?2"
    return performSuspending(__db, true, false) { _connection ->
      getLiveEpisodeCountForTopicQuery(_sql, chatId, topicId, _connection)
    }
  }

  public override suspend fun getLiveMessageIdsForChat(chatId: Long): List<Long> {
    val _sql: String = "SELECT messageId FROM channel_media_cache WHERE chatId = ? AND isDeleted = 0 AND messageId != 0"
    return performSuspending(__db, true, false) { _connection ->
      getLiveMessageIdsForChatQuery(_sql, chatId, _connection)
    }
  }

  /**
   * Live rows that stand for a Telegram file: a multipart row or a row with its raw file name.
   */
  public override suspend fun getLiveRawRowsCountForChat(chatId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM channel_media_cache WHERE chatId = ? AND isDeleted = 0 AND (multipartJson IS NOT NULL OR rawFileName != '')"
    return performSuspending(__db, true, false) { _connection ->
      getLiveRawRowsCountForChatQuery(_sql, chatId, _connection)
    }
  }

  public override suspend fun getLiveTopicIdsForChat(chatId: Long): List<Int> {
    val _sql: String = "SELECT DISTINCT topicId FROM channel_media_cache WHERE chatId = ? AND isDeleted = 0 AND topicId != 0"
    return performSuspending(__db, true, false) { _connection ->
      getLiveTopicIdsForChatQuery(_sql, chatId, _connection)
    }
  }

  /**
   * The table keeps no quality column, so a 4K copy is told by its raw file name. year fills
   * slots 3 and 4.
   */
  public override suspend fun getNon4kAlternative(chatId: Long, title: String, year: String): ChannelMediaCacheEntity? {
    val _sql: String = "SELECT * FROM channel_media_cache WHERE chatId = ? AND sortKey = ? AND (releaseYear = ? OR ? = '') AND isDeleted = 0 AND rawFileName NOT LIKE '%2160p%' AND rawFileName NOT LIKE '%4k%' ORDER BY fileSize DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      getNon4kAlternativeQuery(_sql, chatId, title, year, _connection)
    }
  }

  public override suspend fun getPagedByChatId(chatId: Long, limit: Int, offset: Int): List<ChannelMediaCacheEntity> {
    val _sql: String = "SELECT * FROM channel_media_cache WHERE chatId = ? AND isDeleted = 0 ORDER BY messageId DESC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      getPagedByChatIdQuery(_sql, chatId, limit, offset, _connection)
    }
  }

  public override suspend fun insertItems(items: List<ChannelMediaCacheEntity>) {
    super@ChannelMediaCacheDao_Impl.insertItems(items)
  }

  public override fun observeLatestItemsByChatIds(chatIds: List<Long>, limit: Int): Flow<List<ChannelMediaCacheEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%') OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') ORDER BY messageId DESC LIMIT ?")
    val _sql: String = _stringBuilder.toString()
    return createFlow(__db, false, arrayOf("channel_media_cache")) { _connection ->
      observeLatestItemsByChatIdsLambda(_connection, _sql, chatIds, _inputSize, limit)
    }
  }

  public override suspend fun purgeAllContaminatedFlatRows(): Int {
    val _sql: String = "DELETE FROM channel_media_cache WHERE isForumTopic = 0 AND topicId = 0 AND chatId IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)"
    return performSuspending(__db, false, true) { _connection ->
      purgeAllContaminatedFlatRowsLambda(_connection, _sql)
    }
  }

  /**
   * Hard-deletes soft-deleted rows whose deletedAt is older than cutoff.
   */
  public override suspend fun purgeExpiredDeleted(cutoff: Long): Int {
    val _sql: String = "DELETE FROM channel_media_cache WHERE isDeleted = 1 AND deletedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      purgeExpiredDeletedLambda(_connection, _sql, cutoff)
    }
  }

  public override suspend fun searchDynamic(query: SupportSQLiteQuery): List<ChannelMediaCacheEntity> {
    val _rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
    val _sql: String = _rawQuery.sql
    return performSuspending(__db, true, false) { _connection ->
      searchDynamicLambda(_connection, _sql, _rawQuery)
    }
  }

  public override suspend fun searchPagedByChatId(chatId: Long, query: String, limit: Int, offset: Int): List<ChannelMediaCacheEntity> {
    val _sql: String = "SELECT * FROM channel_media_cache WHERE chatId = ? AND isDeleted = 0 AND (title LIKE '%' || ? || '%' OR overview LIKE '%' || ? || '%') ORDER BY messageId DESC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      searchPagedByChatIdLambda(_connection, _sql, chatId, query, limit, offset)
    }
  }

  /**
   * Pages the groups that countSearchByChatIds counts. The ranking reuses the title pattern's slot
   * n+1 by number, so limit and offset stay in slots n+3 and n+4.
   */
  public override suspend fun searchPagedByChatIds(chatIds: List<Long>, query: String, limit: Int, offset: Int): List<ChannelMediaCacheEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%' AND topicId != 1) OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) AND (title LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' COLLATE NOCASE OR overview LIKE '%' || ")
    _stringBuilder.append("?")
    val _queryArg: String = "?" + (_inputSize + 1)
    _stringBuilder.append(" || '%' COLLATE NOCASE) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') ORDER BY CASE WHEN lower(title) = lower($_queryArg) THEN 0 WHEN lower(title) LIKE lower($_queryArg) || '%' THEN 1 WHEN lower(title) LIKE '%' || lower($_queryArg) || '%' THEN 2 ELSE 3 END, messageId DESC LIMIT ? OFFSET ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      searchPagedByChatIdsLambda(_connection, _sql, chatIds, _inputSize, query, limit, offset)
    }
  }

  /**
   * Pages the groups that countSearchSeriesByChatIds counts, in sortKey order.
   */
  public override suspend fun searchSeriesPagedByChatIds(chatIds: List<Long>, query: String, limit: Int, offset: Int): List<ChannelMediaCacheEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM channel_media_cache WHERE chatId IN (")
    val _inputSize: Int = chatIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND ((isForumTopic = 1 AND id LIKE '%_topic_%' AND topicId != 1) OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1))) AND (title LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' COLLATE NOCASE OR overview LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' COLLATE NOCASE OR topicId IN (SELECT topicId FROM channel_media_cache WHERE chatId IN (")
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND isDeleted = 0 AND title LIKE '%' || ")
    _stringBuilder.append("?")
    _stringBuilder.append(" || '%' COLLATE NOCASE)) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') ORDER BY sortKey ASC LIMIT ? OFFSET ?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      searchSeriesPagedByChatIdsOnConnection(_sql, chatIds, _inputSize, query, limit, offset, _connection)
    }
  }

  public override suspend fun updateItems(items: List<ChannelMediaCacheEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    updateItemsOnConnection(items, _connection)
  }

  /**
   * Stores the user's correction with its new sortKey and marks the row as corrected.
   */
  public override suspend fun updateUserMetadata(
    id: String,
    title: String,
    overview: String,
    posterUrl: String,
    backdropUrl: String,
    releaseYear: String,
    sortKey: String,
  ) {
    val _sql: String = "UPDATE channel_media_cache SET title = ?, overview = ?, posterUrl = ?, backdropUrl = ?, releaseYear = ?, sortKey = ?, isUserCorrected = 1 WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      updateUserMetadataOnConnection(_sql, title, overview, posterUrl, backdropUrl, releaseYear, sortKey, id, _connection)
    }
  }

  public override suspend fun upsertPreservingMetadata(items: List<ChannelMediaCacheEntity>): Unit = performInTransactionSuspending(__db) {
    super@ChannelMediaCacheDao_Impl.upsertPreservingMetadata(items)
  }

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
      // This filter tests isDeleted, so soft-deleted rows are neither returned nor counted by
      // the offset, as in the count and latest queries.
      append("        WHERE chatId IN (")
      val _inputSize: Int = chatIds.size
      appendPlaceholders(this, _inputSize)
      append(") AND isDeleted = 0\n")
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
      // This filter tests isDeleted, so soft-deleted rows are neither returned nor counted by
      // the offset.
      append("        WHERE chatId IN (")
      val _inputSize: Int = chatIds.size
      appendPlaceholders(this, _inputSize)
      // Operator precedence makes this sortKey LIKE (? || '%'), so the prefix becomes a
      // starts-with pattern. Passing '#' makes the whole letter test true and returns every
      // non-deleted row of the chats. SQLite's LIKE ignores ASCII case, so "a" and "A" match the
      // same keys. Any '%' or '_' inside the prefix acts as a wildcard.
      append(") AND isDeleted = 0 AND (? = '#' OR sortKey LIKE ? || '%')\n")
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
    messageIds: List<Long>,
    deletedAt: Long,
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
    topicId: Int,
    deletedAt: Long,
  ): Int {
    // This is a soft delete: rows stay in the table with isDeleted = 1 and deletedAt set. The
    // count, latest and paged queries then stop returning them. Rows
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
    topicIds: List<Int>,
    deletedAt: Long,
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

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
