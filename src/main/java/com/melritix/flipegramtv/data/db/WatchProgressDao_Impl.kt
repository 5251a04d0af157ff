package com.melritix.flipegramtv.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Generated("androidx.room.RoomProcessor")
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class WatchProgressDao_Impl(
  __db: RoomDatabase,
) : WatchProgressDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfWatchProgressEntity: EntityInsertAdapter<WatchProgressEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfWatchProgressEntity = object : EntityInsertAdapter<WatchProgressEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `watch_progress` (`mediaId`,`title`,`thumbnailPath`,`lastPositionMs`,`totalDurationMs`,`updatedAt`,`isSeries`,`topicId`,`chatId`,`messageId`,`fileId`,`videoStreamUrl`,`isCompleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WatchProgressEntity) {
        statement.bindText(1, entity.mediaId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.thumbnailPath)
        statement.bindLong(4, entity.lastPositionMs)
        statement.bindLong(5, entity.totalDurationMs)
        statement.bindLong(6, entity.updatedAt)
        val _tmp: Int = if (entity.isSeries) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.topicId.toLong())
        statement.bindLong(9, entity.chatId)
        statement.bindLong(10, entity.messageId)
        statement.bindLong(11, entity.fileId.toLong())
        statement.bindText(12, entity.videoStreamUrl)
        val _tmp_1: Int = if (entity.isCompleted) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
      }
    }
  }

  public override suspend fun saveProgress(entity: WatchProgressEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfWatchProgressEntity.insertAndReturnId(_connection, entity)
    _result
  }

  public override fun getAllProgress(): Flow<List<WatchProgressEntity>> {
    val _sql: String = "SELECT * FROM watch_progress ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("watch_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfLastPositionMs: Int = getColumnIndexOrThrow(_stmt, "lastPositionMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfVideoStreamUrl: Int = getColumnIndexOrThrow(_stmt, "videoStreamUrl")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _result: MutableList<WatchProgressEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: WatchProgressEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpThumbnailPath: String
          _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
          val _tmpLastPositionMs: Long
          _tmpLastPositionMs = _stmt.getLong(_columnIndexOfLastPositionMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsSeries: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
          _tmpIsSeries = _tmp != 0
          val _tmpTopicId: Int
          _tmpTopicId = _stmt.getLong(_columnIndexOfTopicId).toInt()
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Long
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          val _tmpFileId: Int
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId).toInt()
          val _tmpVideoStreamUrl: String
          _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
          val _tmpIsCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_1 != 0
          _item = WatchProgressEntity(_tmpMediaId,_tmpTitle,_tmpThumbnailPath,_tmpLastPositionMs,_tmpTotalDurationMs,_tmpUpdatedAt,_tmpIsSeries,_tmpTopicId,_tmpChatId,_tmpMessageId,_tmpFileId,_tmpVideoStreamUrl,_tmpIsCompleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getProgress(mediaId: String): WatchProgressEntity? {
    val _sql: String = "SELECT * FROM watch_progress WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
        val _columnIndexOfLastPositionMs: Int = getColumnIndexOrThrow(_stmt, "lastPositionMs")
        val _columnIndexOfTotalDurationMs: Int = getColumnIndexOrThrow(_stmt, "totalDurationMs")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
        val _columnIndexOfTopicId: Int = getColumnIndexOrThrow(_stmt, "topicId")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfVideoStreamUrl: Int = getColumnIndexOrThrow(_stmt, "videoStreamUrl")
        val _columnIndexOfIsCompleted: Int = getColumnIndexOrThrow(_stmt, "isCompleted")
        val _result: WatchProgressEntity?
        if (_stmt.step()) {
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpThumbnailPath: String
          _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
          val _tmpLastPositionMs: Long
          _tmpLastPositionMs = _stmt.getLong(_columnIndexOfLastPositionMs)
          val _tmpTotalDurationMs: Long
          _tmpTotalDurationMs = _stmt.getLong(_columnIndexOfTotalDurationMs)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsSeries: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
          _tmpIsSeries = _tmp != 0
          val _tmpTopicId: Int
          _tmpTopicId = _stmt.getLong(_columnIndexOfTopicId).toInt()
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Long
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          val _tmpFileId: Int
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId).toInt()
          val _tmpVideoStreamUrl: String
          _tmpVideoStreamUrl = _stmt.getText(_columnIndexOfVideoStreamUrl)
          val _tmpIsCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsCompleted).toInt()
          _tmpIsCompleted = _tmp_1 != 0
          _result = WatchProgressEntity(_tmpMediaId,_tmpTitle,_tmpThumbnailPath,_tmpLastPositionMs,_tmpTotalDurationMs,_tmpUpdatedAt,_tmpIsSeries,_tmpTopicId,_tmpChatId,_tmpMessageId,_tmpFileId,_tmpVideoStreamUrl,_tmpIsCompleted)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteProgress(mediaId: String): Int {
    val _sql: String = "DELETE FROM watch_progress WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteProgresses(mediaIds: List<String>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM watch_progress WHERE mediaId IN (")
    val _inputSize: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in mediaIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteSeriesProgress(topicId: Int): Int {
    val _sql: String = "DELETE FROM watch_progress WHERE isSeries = 1 AND topicId = ? AND topicId != 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, topicId.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByTopics(chatId: Long, topicIds: List<Int>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM watch_progress WHERE chatId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND isSeries = 1 AND topicId IN (")
    val _inputSize: Int = topicIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        for (_item: Int in topicIds) {
          _stmt.bindLong(_argIndex, _item.toLong())
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByMessages(chatId: Long, messageIds: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM watch_progress WHERE chatId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND messageId IN (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, chatId)
        _argIndex = 2
        for (_item: Long in messageIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Int {
    val _sql: String = "DELETE FROM watch_progress"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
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
