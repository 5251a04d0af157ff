package com.melritix.flipegramtv.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TmdbEpisodeDao_Impl(
  __db: RoomDatabase,
) : TmdbEpisodeDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTmdbEpisodeEntity: EntityInsertAdapter<TmdbEpisodeEntity>
  init {
    this.__db = __db
    // A season fetched again replaces the stored rows that share its composite key.
    this.__insertAdapterOfTmdbEpisodeEntity = object : EntityInsertAdapter<TmdbEpisodeEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `tmdb_episodes` (`seriesId`,`seasonNumber`,`episodeNumber`,`title`,`overview`,`stillPath`,`durationMinutes`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TmdbEpisodeEntity) {
        statement.bindLong(1, entity.seriesId.toLong())
        statement.bindLong(2, entity.seasonNumber.toLong())
        statement.bindLong(3, entity.episodeNumber.toLong())
        statement.bindText(4, entity.title)
        val _tmpOverview: String? = entity.overview
        if (_tmpOverview == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpOverview)
        }
        val _tmpStillPath: String? = entity.stillPath
        if (_tmpStillPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpStillPath)
        }
        val _tmpDurationMinutes: Int? = entity.durationMinutes
        if (_tmpDurationMinutes == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDurationMinutes.toLong())
        }
      }
    }
  }

  public override suspend fun insertAll(episodes: List<TmdbEpisodeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTmdbEpisodeEntity.insert(_connection, episodes)
  }

  public override suspend fun getSeasonEpisodes(seriesId: Int, seasonNumber: Int): List<TmdbEpisodeEntity> {
    val _sql: String = "SELECT * FROM tmdb_episodes WHERE seriesId = ? AND seasonNumber = ? ORDER BY episodeNumber ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seriesId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, seasonNumber.toLong())
        val _result: MutableList<TmdbEpisodeEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(__readTmdbEpisodeEntity(_stmt))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getEpisode(seriesId: Int, seasonNumber: Int, episodeNumber: Int): TmdbEpisodeEntity? {
    val _sql: String = "SELECT * FROM tmdb_episodes WHERE seriesId = ? AND seasonNumber = ? AND episodeNumber = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seriesId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, seasonNumber.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, episodeNumber.toLong())
        val _result: TmdbEpisodeEntity?
        if (_stmt.step()) {
          _result = __readTmdbEpisodeEntity(_stmt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteBySeriesId(seriesId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM tmdb_episodes WHERE seriesId = ?"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.bindLong(1, seriesId.toLong())
      _stmt.step()
    }
    Unit
  }

  // overview, stillPath and durationMinutes are the nullable columns, so only they are checked
  // with isNull before reading.
  private fun __readTmdbEpisodeEntity(_stmt: SQLiteStatement): TmdbEpisodeEntity {
    val _columnIndexOfSeriesId: Int = getColumnIndexOrThrow(_stmt, "seriesId")
    val _columnIndexOfSeasonNumber: Int = getColumnIndexOrThrow(_stmt, "seasonNumber")
    val _columnIndexOfEpisodeNumber: Int = getColumnIndexOrThrow(_stmt, "episodeNumber")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
    val _columnIndexOfStillPath: Int = getColumnIndexOrThrow(_stmt, "stillPath")
    val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
    val _tmpOverview: String? = if (_stmt.isNull(_columnIndexOfOverview)) null else _stmt.getText(_columnIndexOfOverview)
    val _tmpStillPath: String? = if (_stmt.isNull(_columnIndexOfStillPath)) null else _stmt.getText(_columnIndexOfStillPath)
    val _tmpDurationMinutes: Int? = if (_stmt.isNull(_columnIndexOfDurationMinutes)) null else _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
    return TmdbEpisodeEntity(_stmt.getLong(_columnIndexOfSeriesId).toInt(),_stmt.getLong(_columnIndexOfSeasonNumber).toInt(),_stmt.getLong(_columnIndexOfEpisodeNumber).toInt(),_stmt.getText(_columnIndexOfTitle),_tmpOverview,_tmpStillPath,_tmpDurationMinutes)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
