/*
 * Implements the TmdbCacheDao interface on a RoomDatabase, storing TmdbCachedMovie rows in the
 * tmdb_movie_cache table and reading them back. Writes go through a single INSERT OR REPLACE
 * adapter or through UPDATE and DELETE statements. Reads look rows up by searchKey, by a list of
 * searchKeys or by tmdbId, and each rebuilds the entity column by column. Every call runs inside
 * Room's performSuspending on a connection from the shared database. Writes ask for a transaction;
 * reads ask for a read-only connection without one.
 */
package com.melritix.flipegramtv.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Holds only the database handle, so one instance can serve any number of calls; all state lives
 * in the tmdb_movie_cache table.
 */
@Suppress("KotlinRedundantDiagnosticSuppress")
class TmdbCacheDao_Impl(
    private val __db: RoomDatabase,
) : TmdbCacheDao {
  /**
   * Built once per DAO instance and reused by insert, so the SQL text and the binding order are
   * defined in one place.
   */
  private val __insertAdapterOfTmdbCachedMovie: EntityInsertAdapter<TmdbCachedMovie> =
      object : EntityInsertAdapter<TmdbCachedMovie>() {
        // The fifteen column names and the fifteen placeholders must stay in the same order as the
        // bind indexes below. A row that collides on a unique constraint or key is deleted and
        // replaced by the new one rather than raising an error.
        protected override fun createQuery(): String =
            "INSERT OR REPLACE INTO `tmdb_movie_cache` (`searchKey`,`tmdbTitle`,`posterUrl`,`backdropUrl`,`overview`,`rating`,`releaseYear`,`genres`,`director`,`castJson`,`cachedTimestamp`,`tmdbId`,`status`,`expiresAt`,`logoUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Binds each entity field to its 1-based placeholder, in the exact column order of
        // createQuery.
        protected override fun bind(statement: SQLiteStatement, entity: TmdbCachedMovie) {
          statement.bindText(1, entity.searchKey)
          statement.bindText(2, entity.tmdbTitle)
          statement.bindText(3, entity.posterUrl)
          statement.bindText(4, entity.backdropUrl)
          statement.bindText(5, entity.overview)
          statement.bindDouble(6, entity.rating)
          statement.bindText(7, entity.releaseYear)
          statement.bindText(8, entity.genres)
          statement.bindText(9, entity.director)
          statement.bindText(10, entity.castJson)
          statement.bindLong(11, entity.cachedTimestamp)
          // tmdbId is an Int in the entity but SQLite stores integers as 64-bit, so it is widened
          // here and narrowed again with toInt when read.
          statement.bindLong(12, entity.tmdbId.toLong())
          statement.bindText(13, entity.status)
          statement.bindLong(14, entity.expiresAt)
          // logoUrl is the only nullable field, so it is the only one that needs an explicit
          // bindNull branch; every other column is bound without a null check.
          val _tmp: String? = entity.logoUrl
          if (_tmp == null) {
            statement.bindNull(15)
          } else {
            statement.bindText(15, _tmp)
          }
        }
      }

  /**
   * The arguments ask for a writable connection (read-only false) wrapped in a transaction (true).
   * With INSERT OR REPLACE, calling this twice with the same key leaves one row holding the second
   * call's values.
   */
  public override suspend fun insert(movie: TmdbCachedMovie): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfTmdbCachedMovie.insert(_connection, movie)
  }

  /**
   * Returns the row whose searchKey matches exactly, or null when no row matches.
   */
  public override suspend fun getCached(searchKey: String): TmdbCachedMovie? {
    val _sql: String = "SELECT * FROM tmdb_movie_cache WHERE searchKey = ? LIMIT 1"
    // The arguments ask for a read-only connection and no transaction, because this is a single
    // SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, searchKey)
        // Column positions are looked up by name after prepare and before stepping. Each lookup
        // throws if the table lacks that column, so a schema that no longer matches fails here and
        // not with a wrong value.
        val _columnIndexOfSearchKey: Int = getColumnIndexOrThrow(_stmt, "searchKey")
        val _columnIndexOfTmdbTitle: Int = getColumnIndexOrThrow(_stmt, "tmdbTitle")
        val _columnIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
        val _columnIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfDirector: Int = getColumnIndexOrThrow(_stmt, "director")
        val _columnIndexOfCastJson: Int = getColumnIndexOrThrow(_stmt, "castJson")
        val _columnIndexOfCachedTimestamp: Int = getColumnIndexOrThrow(_stmt, "cachedTimestamp")
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
        val _result: TmdbCachedMovie?
        if (_stmt.step()) {
          val _tmpSearchKey: String
          _tmpSearchKey = _stmt.getText(_columnIndexOfSearchKey)
          val _tmpTmdbTitle: String
          _tmpTmdbTitle = _stmt.getText(_columnIndexOfTmdbTitle)
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
          val _tmpBackdropUrl: String
          _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpDirector: String
          _tmpDirector = _stmt.getText(_columnIndexOfDirector)
          val _tmpCastJson: String
          _tmpCastJson = _stmt.getText(_columnIndexOfCastJson)
          val _tmpCachedTimestamp: Long
          _tmpCachedTimestamp = _stmt.getLong(_columnIndexOfCachedTimestamp)
          val _tmpTmdbId: Int
          // Narrowing back to Int restores the value written by insert, since it was an Int when
          // bound.
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          // A NULL logoUrl is checked with isNull before reading, so it becomes a Kotlin null
          // instead of being read as text.
          val _tmpLogoUrl: String?
          if (_stmt.isNull(_columnIndexOfLogoUrl)) {
            _tmpLogoUrl = null
          } else {
            _tmpLogoUrl = _stmt.getText(_columnIndexOfLogoUrl)
          }
          // The constructor arguments are positional, so they must follow the entity's parameter
          // order, which here matches the column order of the insert.
          _result =
              TmdbCachedMovie(_tmpSearchKey,_tmpTmdbTitle,_tmpPosterUrl,_tmpBackdropUrl,_tmpOverview,_tmpRating,_tmpReleaseYear,_tmpGenres,_tmpDirector,_tmpCastJson,_tmpCachedTimestamp,_tmpTmdbId,_tmpStatus,_tmpExpiresAt,_tmpLogoUrl)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Fetches every cached row whose searchKey is in the given list. Keys with no row are simply
   * absent from the result. A key listed twice still yields its row once, because IN tests
   * membership. The result has no ORDER BY, so its order need not follow the order of searchKeys.
   */
  public override suspend fun getCachedBatch(searchKeys: List<String>): List<TmdbCachedMovie> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM tmdb_movie_cache WHERE searchKey IN (")
    // The SQL is built before the connection is taken, because the number of placeholders depends
    // on the list size. For example, three keys give "... IN (?,?,?)".
    val _inputSize: Int = searchKeys.size
    // One bind placeholder per requested key
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholders are 1-based. The loop binds keys in list order, so the second key goes to
        // index 2 and so on, matching the placeholders appended above.
        var _argIndex: Int = 1
        for (_item: String in searchKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfSearchKey: Int = getColumnIndexOrThrow(_stmt, "searchKey")
        val _columnIndexOfTmdbTitle: Int = getColumnIndexOrThrow(_stmt, "tmdbTitle")
        val _columnIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
        val _columnIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfDirector: Int = getColumnIndexOrThrow(_stmt, "director")
        val _columnIndexOfCastJson: Int = getColumnIndexOrThrow(_stmt, "castJson")
        val _columnIndexOfCachedTimestamp: Int = getColumnIndexOrThrow(_stmt, "cachedTimestamp")
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
        // A fresh list is filled row by row; when nothing matches, it is returned empty rather
        // than null.
        val _result: MutableList<TmdbCachedMovie> = mutableListOf()
        // Unlike the single-row lookups, this loops step until it returns false, so every matching
        // row becomes one element.
        while (_stmt.step()) {
          val _item_1: TmdbCachedMovie
          val _tmpSearchKey: String
          _tmpSearchKey = _stmt.getText(_columnIndexOfSearchKey)
          val _tmpTmdbTitle: String
          _tmpTmdbTitle = _stmt.getText(_columnIndexOfTmdbTitle)
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
          val _tmpBackdropUrl: String
          _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpDirector: String
          _tmpDirector = _stmt.getText(_columnIndexOfDirector)
          val _tmpCastJson: String
          _tmpCastJson = _stmt.getText(_columnIndexOfCastJson)
          val _tmpCachedTimestamp: Long
          _tmpCachedTimestamp = _stmt.getLong(_columnIndexOfCachedTimestamp)
          val _tmpTmdbId: Int
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpLogoUrl: String?
          if (_stmt.isNull(_columnIndexOfLogoUrl)) {
            _tmpLogoUrl = null
          } else {
            _tmpLogoUrl = _stmt.getText(_columnIndexOfLogoUrl)
          }
          _item_1 =
              TmdbCachedMovie(_tmpSearchKey,_tmpTmdbTitle,_tmpPosterUrl,_tmpBackdropUrl,_tmpOverview,_tmpRating,_tmpReleaseYear,_tmpGenres,_tmpDirector,_tmpCastJson,_tmpCachedTimestamp,_tmpTmdbId,_tmpStatus,_tmpExpiresAt,_tmpLogoUrl)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks a row up by its numeric tmdbId instead of by searchKey. If several rows share one
   * tmdbId, LIMIT 1 returns one of them and the query does not say which.
   */
  public override suspend fun getByTmdbId(tmdbId: Int): TmdbCachedMovie? {
    val _sql: String = "SELECT * FROM tmdb_movie_cache WHERE tmdbId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bound as a Long, the same way insert stores the column, so the comparison works on the
        // stored integer value.
        _stmt.bindLong(1, tmdbId.toLong())
        val _columnIndexOfSearchKey: Int = getColumnIndexOrThrow(_stmt, "searchKey")
        val _columnIndexOfTmdbTitle: Int = getColumnIndexOrThrow(_stmt, "tmdbTitle")
        val _columnIndexOfPosterUrl: Int = getColumnIndexOrThrow(_stmt, "posterUrl")
        val _columnIndexOfBackdropUrl: Int = getColumnIndexOrThrow(_stmt, "backdropUrl")
        val _columnIndexOfOverview: Int = getColumnIndexOrThrow(_stmt, "overview")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfReleaseYear: Int = getColumnIndexOrThrow(_stmt, "releaseYear")
        val _columnIndexOfGenres: Int = getColumnIndexOrThrow(_stmt, "genres")
        val _columnIndexOfDirector: Int = getColumnIndexOrThrow(_stmt, "director")
        val _columnIndexOfCastJson: Int = getColumnIndexOrThrow(_stmt, "castJson")
        val _columnIndexOfCachedTimestamp: Int = getColumnIndexOrThrow(_stmt, "cachedTimestamp")
        val _columnIndexOfTmdbId: Int = getColumnIndexOrThrow(_stmt, "tmdbId")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfLogoUrl: Int = getColumnIndexOrThrow(_stmt, "logoUrl")
        val _result: TmdbCachedMovie?
        if (_stmt.step()) {
          val _tmpSearchKey: String
          _tmpSearchKey = _stmt.getText(_columnIndexOfSearchKey)
          val _tmpTmdbTitle: String
          _tmpTmdbTitle = _stmt.getText(_columnIndexOfTmdbTitle)
          val _tmpPosterUrl: String
          _tmpPosterUrl = _stmt.getText(_columnIndexOfPosterUrl)
          val _tmpBackdropUrl: String
          _tmpBackdropUrl = _stmt.getText(_columnIndexOfBackdropUrl)
          val _tmpOverview: String
          _tmpOverview = _stmt.getText(_columnIndexOfOverview)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpReleaseYear: String
          _tmpReleaseYear = _stmt.getText(_columnIndexOfReleaseYear)
          val _tmpGenres: String
          _tmpGenres = _stmt.getText(_columnIndexOfGenres)
          val _tmpDirector: String
          _tmpDirector = _stmt.getText(_columnIndexOfDirector)
          val _tmpCastJson: String
          _tmpCastJson = _stmt.getText(_columnIndexOfCastJson)
          val _tmpCachedTimestamp: Long
          _tmpCachedTimestamp = _stmt.getLong(_columnIndexOfCachedTimestamp)
          val _tmpTmdbId: Int
          _tmpTmdbId = _stmt.getLong(_columnIndexOfTmdbId).toInt()
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpLogoUrl: String?
          if (_stmt.isNull(_columnIndexOfLogoUrl)) {
            _tmpLogoUrl = null
          } else {
            _tmpLogoUrl = _stmt.getText(_columnIndexOfLogoUrl)
          }
          _result =
              TmdbCachedMovie(_tmpSearchKey,_tmpTmdbTitle,_tmpPosterUrl,_tmpBackdropUrl,_tmpOverview,_tmpRating,_tmpReleaseYear,_tmpGenres,_tmpDirector,_tmpCastJson,_tmpCachedTimestamp,_tmpTmdbId,_tmpStatus,_tmpExpiresAt,_tmpLogoUrl)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the logoUrl column of the row with this searchKey and leaves the other columns as
   * they are. When no row matches, step changes nothing and no error is raised.
   */
  public override suspend fun updateLogoUrl(searchKey: String, logoUrl: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tmdb_movie_cache SET logoUrl = ? WHERE searchKey = ?"
    // use closes the statement after step, including when step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, logoUrl)
      _argIndex = 2
      _stmt.bindText(_argIndex, searchKey)
      _stmt.step()
    }
    Unit
  }

  /**
   * Same update as updateLogoUrl but keyed on tmdbId, so every row carrying this tmdbId receives
   * the new logoUrl, not just one.
   */
  public override suspend fun updateLogoUrlByTmdbId(tmdbId: Int, logoUrl: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE tmdb_movie_cache SET logoUrl = ? WHERE tmdbId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, logoUrl)
      _argIndex = 2
      _stmt.bindLong(_argIndex, tmdbId.toLong())
      _stmt.step()
    }
    Unit
  }

  /**
   * Deletes every row of the table inside a write transaction; the table itself stays in place, so
   * later inserts work as before.
   */
  public override suspend fun clearCache(): Unit = performSuspending(__db, false, true) { _connection
      ->
    val _sql: String = "DELETE FROM tmdb_movie_cache"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
    Unit
  }

  /**
   * Returns how many rows the cache holds.
   */
  public override suspend fun getCacheCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM tmdb_movie_cache"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even for an empty table (value 0). The else branch only sets 0
        // when step reports no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes back as a 64-bit integer in column 0 and is narrowed to Int for the
          // return type.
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
   * Every column maps straight to text, double or long, so Room needs no type converter classes
   * for this DAO and the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
