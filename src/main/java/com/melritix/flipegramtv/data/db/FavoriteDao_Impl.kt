package com.melritix.flipegramtv.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FavoriteDao_Impl(
  __db: RoomDatabase,
) : FavoriteDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFavoriteMovieEntity: EntityInsertAdapter<FavoriteMovieEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFavoriteMovieEntity = object : EntityInsertAdapter<FavoriteMovieEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `favorite_movies` (`mediaId`,`title`,`posterUrl`,`backdropUrl`,`chatId`,`messageId`,`fileId`,`isSeries`,`genre`,`year`,`voteAverage`,`overview`,`durationSeconds`,`addedTimestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FavoriteMovieEntity) {
        statement.bindText(1, entity.mediaId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.posterUrl)
        statement.bindText(4, entity.backdropUrl)
        statement.bindLong(5, entity.chatId)
        statement.bindLong(6, entity.messageId)
        statement.bindLong(7, entity.fileId)
        val _tmp: Int = if (entity.isSeries) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        statement.bindText(9, entity.genre)
        statement.bindText(10, entity.year)
        statement.bindDouble(11, entity.voteAverage)
        statement.bindText(12, entity.overview)
        statement.bindLong(13, entity.durationSeconds)
        statement.bindLong(14, entity.addedTimestamp)
      }
    }
  }

  public override suspend fun insertFavorite(favorite: FavoriteMovieEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFavoriteMovieEntity.insertAndReturnId(_connection, favorite)
    _result
  }

  public override suspend fun deleteFavorite(mediaId: String): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM favorite_movies WHERE mediaId = ?"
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

  public override suspend fun clearAllFavorites(): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM favorite_movies"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override fun getAllFavorites(): Flow<List<FavoriteMovieEntity>> {
    val _sql: String = "SELECT * FROM favorite_movies ORDER BY addedTimestamp DESC"
    return createFlow(__db, false, arrayOf("favorite_movies")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
        val _columnIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
        val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
        val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
        val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
        val _columnIndexOfVoteAverage: Int = getColumnIndexOrThrow(_stmt, "voteAverage")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfAddedTimestamp: Int = getColumnIndexOrThrow(_stmt, "addedTimestamp")
        val _result: MutableList<FavoriteMovieEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FavoriteMovieEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
          val _tmpBackdropUrl: String
          _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
          val _tmpChatId: Long
          _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
          val _tmpMessageId: Long
          _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpIsSeries: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
          _tmpIsSeries = _tmp != 0
          val _tmpGenre: String
          _tmpGenre = _stmt.getText(_columnIndexOfGenre)
          val _tmpYear: String
          _tmpYear = _stmt.getText(_columnIndexOfYear)
          val _tmpVoteAverage: Double
          _tmpVoteAverage = _stmt.getDouble(_columnIndexOfVoteAverage)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpDurationSeconds: Long
          _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
          val _tmpAddedTimestamp: Long
          _tmpAddedTimestamp = _stmt.getLong(_columnIndexOfAddedTimestamp)
          _item = FavoriteMovieEntity(_tmpMediaId,_tmpTitle,_tmpPosterUrl,_tmpBackdropUrl,_tmpChatId,_tmpMessageId,_tmpFileId,_tmpIsSeries,_tmpGenre,_tmpYear,_tmpVoteAverage,_tmpOverview,_tmpDurationSeconds,_tmpAddedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFavorite(mediaId: String): FavoriteMovieEntity? = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM favorite_movies WHERE mediaId = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, mediaId)
      val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
      val _columnIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
      val _columnIndexOfChatId: Int = getColumnIndexOrThrow(_stmt, "chatId")
      val _columnIndexOfMessageId: Int = getColumnIndexOrThrow(_stmt, "messageId")
      val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
      val _columnIndexOfIsSeries: Int = getColumnIndexOrThrow(_stmt, "isSeries")
      val _columnIndexOfGenre: Int = getColumnIndexOrThrow(_stmt, "genre")
      val _columnIndexOfYear: Int = getColumnIndexOrThrow(_stmt, "year")
      val _columnIndexOfVoteAverage: Int = getColumnIndexOrThrow(_stmt, "voteAverage")
      val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
      val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
      val _columnIndexOfAddedTimestamp: Int = getColumnIndexOrThrow(_stmt, "addedTimestamp")
      val _result: FavoriteMovieEntity?
      if (_stmt.step()) {
        val _tmpMediaId: String
        _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpPosterUrl: String
        _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
        val _tmpBackdropUrl: String
        _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
        val _tmpChatId: Long
        _tmpChatId = _stmt.getLong(_columnIndexOfChatId)
        val _tmpMessageId: Long
        _tmpMessageId = _stmt.getLong(_columnIndexOfMessageId)
        val _tmpFileId: Long
        _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
        val _tmpIsSeries: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsSeries).toInt()
        _tmpIsSeries = _tmp != 0
        val _tmpGenre: String
        _tmpGenre = _stmt.getText(_columnIndexOfGenre)
        val _tmpYear: String
        _tmpYear = _stmt.getText(_columnIndexOfYear)
        val _tmpVoteAverage: Double
        _tmpVoteAverage = _stmt.getDouble(_columnIndexOfVoteAverage)
        val _tmpOverview: String
        _tmpOverview = _stmt.getText(_columnIndexOfOverview)
        val _tmpDurationSeconds: Long
        _tmpDurationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds)
        val _tmpAddedTimestamp: Long
        _tmpAddedTimestamp = _stmt.getLong(_columnIndexOfAddedTimestamp)
        _result = FavoriteMovieEntity(_tmpMediaId,_tmpTitle,_tmpPosterUrl,_tmpBackdropUrl,_tmpChatId,_tmpMessageId,_tmpFileId,_tmpIsSeries,_tmpGenre,_tmpYear,_tmpVoteAverage,_tmpOverview,_tmpDurationSeconds,_tmpAddedTimestamp)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteFavorites(mediaIds: List<String>): Int = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM favorite_movies WHERE mediaId IN (")
    val _inputSize: Int = mediaIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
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

  public override suspend fun deleteFavoritesByMessages(chatId: Long, messageIds: List<Long>): Int = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM favorite_movies WHERE chatId = ? AND messageId IN (")
    val _inputSize: Int = messageIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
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

  public override fun isFavorite(mediaId: String): Flow<Boolean> {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorite_movies WHERE mediaId = ? LIMIT 1)"
    return createFlow(__db, false, arrayOf("favorite_movies")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isFavoriteDirect(mediaId: String): Boolean = performSuspending(__db, true, false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM favorite_movies WHERE mediaId = ? LIMIT 1)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, mediaId)
      val _result: Boolean
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
