/*
 * Implements the WatchProgressDatabase schema on Room. It creates, drops, validates and clears
 * five tables: watch_progress, favorite_movies, tmdb_movie_cache, channel_media_cache and
 * tmdb_episodes. It also hands out one lazily built DAO for each accessor. Room drives the
 * delegate returned by createOpenDelegate: createAllTables builds the schema and stores the
 * identity hash, onPreMigrate removes leftover sync triggers, onValidateSchema compares each
 * table's expected shape with the one on disk, and onOpen starts invalidation tracking. The five
 * table names are repeated in dropAllTables, createInvalidationTracker and clearAllTables, so a
 * schema change must be made in the CREATE statements, the TableInfo expectations and each of
 * those lists together.
 */
package com.melritix.flipegramtv.data.db;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WatchProgressDatabase_Impl extends WatchProgressDatabase {
  // Built on the first call to watchProgressDao() and reused afterwards. Kotlin's lazy with no
  // mode argument synchronizes its initializer, so concurrent first calls still yield a single
  // WatchProgressDao_Impl, which is bound to this database instance.
  private final Lazy<WatchProgressDao> _watchProgressDao = kotlin.LazyKt.lazy(new Function0<WatchProgressDao_Impl>() {
    @Override
    public WatchProgressDao_Impl invoke() {
      return new WatchProgressDao_Impl(WatchProgressDatabase_Impl.this);
    }
  });

  // Same lazy, single-instance pattern as the watch-progress DAO, here for favorites.
  private final Lazy<FavoriteDao> _favoriteDao = kotlin.LazyKt.lazy(new Function0<FavoriteDao_Impl>() {
    @Override
    public FavoriteDao_Impl invoke() {
      return new FavoriteDao_Impl(WatchProgressDatabase_Impl.this);
    }
  });

  // Same lazy pattern for the TMDB movie cache DAO.
  private final Lazy<TmdbCacheDao> _tmdbCacheDao = kotlin.LazyKt.lazy(new Function0<TmdbCacheDao_Impl>() {
    @Override
    public TmdbCacheDao_Impl invoke() {
      return new TmdbCacheDao_Impl(WatchProgressDatabase_Impl.this);
    }
  });

  // Same lazy pattern for the channel media cache DAO.
  private final Lazy<ChannelMediaCacheDao> _channelMediaCacheDao = kotlin.LazyKt.lazy(new Function0<ChannelMediaCacheDao_Impl>() {
    @Override
    public ChannelMediaCacheDao_Impl invoke() {
      return new ChannelMediaCacheDao_Impl(WatchProgressDatabase_Impl.this);
    }
  });

  // Same lazy pattern for the TMDB episode DAO.
  private final Lazy<TmdbEpisodeDao> _tmdbEpisodeDao = kotlin.LazyKt.lazy(new Function0<TmdbEpisodeDao_Impl>() {
    @Override
    public TmdbEpisodeDao_Impl invoke() {
      return new TmdbEpisodeDao_Impl(WatchProgressDatabase_Impl.this);
    }
  });

  public static final int $stable = 8;

  public WatchProgressDatabase_Impl() {
  }

  // Builds the delegate that Room calls while opening the file: to create a fresh schema, to
  // prepare for and follow migrations, to validate the result and to finish opening.
  @Override
  public RoomOpenDelegate createOpenDelegate() {
    // The first argument is the schema version, 15. The first hash string must equal the value
    // written into room_master_table below, because that stored hash is what identifies the
    // on-disk schema to Room when the file is opened again.
    RoomOpenDelegate _openDelegate = new RoomOpenDelegate(15, "7de43a430441bf6313900fa1fb9407d8", "dc111f22817abe8e985082adb2037ac6") {
      @Override
      public void createAllTables(SQLiteConnection _connection) {
        // Each CREATE uses IF NOT EXISTS, so running it against a file that already has the table
        // leaves the table unchanged. Column types and NOT NULL flags here must agree exactly with
        // the TableInfo expectations in onValidateSchema, or validation fails.
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `watch_progress` (`mediaId` TEXT NOT NULL, `title` TEXT NOT NULL, `thumbnailPath` TEXT NOT NULL, `lastPositionMs` INTEGER NOT NULL, `totalDurationMs` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `isSeries` INTEGER NOT NULL, `topicId` INTEGER NOT NULL, `chatId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `fileId` INTEGER NOT NULL, `videoStreamUrl` TEXT NOT NULL, `isCompleted` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `favorite_movies` (`mediaId` TEXT NOT NULL, `title` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `backdropUrl` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `fileId` INTEGER NOT NULL, `isSeries` INTEGER NOT NULL, `genre` TEXT NOT NULL, `year` TEXT NOT NULL, `voteAverage` REAL NOT NULL, `overview` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `addedTimestamp` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))");
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `tmdb_movie_cache` (`searchKey` TEXT NOT NULL, `tmdbTitle` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `backdropUrl` TEXT NOT NULL, `overview` TEXT NOT NULL, `rating` REAL NOT NULL, `releaseYear` TEXT NOT NULL, `genres` TEXT NOT NULL, `director` TEXT NOT NULL, `castJson` TEXT NOT NULL, `cachedTimestamp` INTEGER NOT NULL, `tmdbId` INTEGER NOT NULL, `status` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, `logoUrl` TEXT, PRIMARY KEY(`searchKey`))");
        // rawFileName, isDeleted and isUserCorrected carry DEFAULT clauses and deletedAt and
        // multipartJson are nullable. The defaults '' and 0 must be repeated as the default values
        // in the matching TableInfo.Column entries, since validation compares default values as
        // well.
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `channel_media_cache` (`id` TEXT NOT NULL, `chatId` INTEGER NOT NULL, `messageId` INTEGER NOT NULL, `title` TEXT NOT NULL, `overview` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `backdropUrl` TEXT NOT NULL, `releaseYear` TEXT NOT NULL, `durationText` TEXT NOT NULL, `isSeries` INTEGER NOT NULL, `channelName` TEXT NOT NULL, `videoStreamUrl` TEXT NOT NULL, `fileId` INTEGER NOT NULL, `fileSize` INTEGER NOT NULL, `isForumTopic` INTEGER NOT NULL, `topicId` INTEGER NOT NULL, `thumbnailFileId` INTEGER NOT NULL, `cachedAtTimestamp` INTEGER NOT NULL, `multipartJson` TEXT, `parsedYear` TEXT NOT NULL, `sortKey` TEXT NOT NULL, `rawFileName` TEXT NOT NULL DEFAULT '', `isDeleted` INTEGER NOT NULL DEFAULT 0, `deletedAt` INTEGER, `isUserCorrected` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
        // Ten non-unique indexes follow on channel_media_cache, mostly led by chatId so lookups
        // filtered by chat can use them. Each name, column list and column order must match a
        // TableInfo.Index entry in onValidateSchema.
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_chatId` ON `channel_media_cache` (`chatId`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_chatId_messageId` ON `channel_media_cache` (`chatId`, `messageId`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_chatId_topicId` ON `channel_media_cache` (`chatId`, `topicId`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_chatId_cachedAtTimestamp` ON `channel_media_cache` (`chatId`, `cachedAtTimestamp`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_title` ON `channel_media_cache` (`title`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_chatId_sortKey` ON `channel_media_cache` (`chatId`, `sortKey`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_chatId_title` ON `channel_media_cache` (`chatId`, `title`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_chatId_isDeleted` ON `channel_media_cache` (`chatId`, `isDeleted`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_isDeleted_deletedAt` ON `channel_media_cache` (`isDeleted`, `deletedAt`)");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_channel_media_cache_chatId_isUserCorrected` ON `channel_media_cache` (`chatId`, `isUserCorrected`)");
        // tmdb_episodes has a three-column composite primary key, so one row exists per series,
        // season and episode triple. Its index covers the first two key columns for per-season
        // lookups.
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS `tmdb_episodes` (`seriesId` INTEGER NOT NULL, `seasonNumber` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `overview` TEXT, `stillPath` TEXT, `durationMinutes` INTEGER, PRIMARY KEY(`seriesId`, `seasonNumber`, `episodeNumber`))");
        SQLite.execSQL(_connection, "CREATE INDEX IF NOT EXISTS `index_tmdb_episodes_seriesId_seasonNumber` ON `tmdb_episodes` (`seriesId`, `seasonNumber`)");
        // The master table holds the schema identity, separate from the app tables, and
        // dropAllTables does not remove it.
        SQLite.execSQL(_connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a constant primary key keeps exactly one row, so re-running
        // creation overwrites the stored hash instead of adding a second row.
        SQLite.execSQL(_connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7de43a430441bf6313900fa1fb9407d8')");
      }

      // Drops only the five app tables. In SQLite, dropping a table also drops its indexes, so the
      // channel_media_cache and tmdb_episodes indexes go with their tables.
      @Override
      public void dropAllTables(SQLiteConnection _connection) {
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `watch_progress`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `favorite_movies`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `tmdb_movie_cache`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `channel_media_cache`");
        SQLite.execSQL(_connection, "DROP TABLE IF EXISTS `tmdb_episodes`");
      }

      // Intentionally empty: no extra work runs after a fresh creation beyond createAllTables.
      @Override
      public void onCreate(SQLiteConnection _connection) {
      }

      // Runs on every open, whether the database was just created, migrated or already current.
      @Override
      public void onOpen(SQLiteConnection _connection) {
        // Connects the invalidation tracker to this connection so queries observing the five
        // tracked tables are notified after writes.
        WatchProgressDatabase_Impl.this.internalInitInvalidationTracker(_connection);
      }

      @Override
      public void onPreMigrate(SQLiteConnection _connection) {
        // Drop leftover FTS content sync triggers before migrating
        List<String> _triggers = new ArrayList<>();
        // Trigger names are all read into a list, and the statement is closed by
        // try-with-resources, before any DROP runs. This way the schema is not changed while the
        // query over sqlite_master is still stepping.
        try (SQLiteStatement _statement = _connection.prepare("SELECT name FROM sqlite_master WHERE type = 'trigger'")) {
          while (_statement.step()) {
            _triggers.add(_statement.getText(0));
          }
        }
        for (String _trigger : _triggers) {
          // Only triggers with this exact prefix are dropped and every other trigger is left in
          // place. For example, a trigger named room_fts_content_sync_x_BEFORE_UPDATE would be
          // removed. The name is spliced into the SQL as-is, without quoting.
          if (_trigger.startsWith("room_fts_content_sync_")) {
            SQLite.execSQL(_connection, "DROP TRIGGER IF EXISTS ".concat(_trigger));
          }
        }
      }

      // Intentionally empty: nothing runs after a migration here, and the schema check happens in
      // onValidateSchema.
      @Override
      public void onPostMigrate(SQLiteConnection _connection) {
      }

      // Checks the five tables in a fixed order and returns a failure for the first one whose
      // on-disk shape differs, so later tables are not checked in that case. A success result is
      // returned only after all five match.
      @Override
      public RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection _connection) {
        Map<String, TableInfo.Column> _columnsWatchProgress = new LinkedHashMap<>();
        // Column arguments are name, SQL type, not-null flag, primary-key position, default value
        // and origin. Position 1 marks mediaId as the sole key column, and 0 means the column is
        // not part of the key.
        _columnsWatchProgress.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 1, null, 1));
        _columnsWatchProgress.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsWatchProgress.put("thumbnailPath", new TableInfo.Column("thumbnailPath", "TEXT", true, 0, null, 1));
        _columnsWatchProgress.put("lastPositionMs", new TableInfo.Column("lastPositionMs", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("totalDurationMs", new TableInfo.Column("totalDurationMs", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("isSeries", new TableInfo.Column("isSeries", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("topicId", new TableInfo.Column("topicId", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("messageId", new TableInfo.Column("messageId", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("fileId", new TableInfo.Column("fileId", "INTEGER", true, 0, null, 1));
        _columnsWatchProgress.put("videoStreamUrl", new TableInfo.Column("videoStreamUrl", "TEXT", true, 0, null, 1));
        _columnsWatchProgress.put("isCompleted", new TableInfo.Column("isCompleted", "INTEGER", true, 0, null, 1));
        // watch_progress declares no foreign keys and no indexes, so both expected sets stay
        // empty. Any index added to the file would then make validation fail.
        Set<TableInfo.ForeignKey> _foreignKeysWatchProgress = new LinkedHashSet<>();
        Set<TableInfo.Index> _indicesWatchProgress = new LinkedHashSet<>();
        TableInfo _infoWatchProgress = new TableInfo("watch_progress", _columnsWatchProgress, _foreignKeysWatchProgress, _indicesWatchProgress);
        // Reads the live table's columns, foreign keys and indexes through the same connection, so
        // the comparison reflects the file exactly as it is now.
        TableInfo _existingWatchProgress = TableInfo.Companion.read(_connection, "watch_progress");
        // TableInfo equality covers columns, foreign keys and indexes, so a changed type,
        // nullability, key position, default or index on any of them counts as a mismatch.
        if (!_infoWatchProgress.equals(_existingWatchProgress)) {
          // The failure message names the table and its entity class, then prints the expected and
          // found descriptions so the difference can be read directly.
          return new RoomOpenDelegate.ValidationResult(false, ("watch_progress(com.melritix.flipegramtv.data.db.WatchProgressEntity).\n"
                  + " Expected:\n" + _infoWatchProgress + "\n"
                  + " Found:\n" + _existingWatchProgress));
        }
        Map<String, TableInfo.Column> _columnsFavoriteMovies = new LinkedHashMap<>();
        _columnsFavoriteMovies.put("mediaId", new TableInfo.Column("mediaId", "TEXT", true, 1, null, 1));
        _columnsFavoriteMovies.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsFavoriteMovies.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
        _columnsFavoriteMovies.put("backdropUrl", new TableInfo.Column("backdropUrl", "TEXT", true, 0, null, 1));
        _columnsFavoriteMovies.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 0, null, 1));
        _columnsFavoriteMovies.put("messageId", new TableInfo.Column("messageId", "INTEGER", true, 0, null, 1));
        _columnsFavoriteMovies.put("fileId", new TableInfo.Column("fileId", "INTEGER", true, 0, null, 1));
        _columnsFavoriteMovies.put("isSeries", new TableInfo.Column("isSeries", "INTEGER", true, 0, null, 1));
        _columnsFavoriteMovies.put("genre", new TableInfo.Column("genre", "TEXT", true, 0, null, 1));
        _columnsFavoriteMovies.put("year", new TableInfo.Column("year", "TEXT", true, 0, null, 1));
        _columnsFavoriteMovies.put("voteAverage", new TableInfo.Column("voteAverage", "REAL", true, 0, null, 1));
        _columnsFavoriteMovies.put("overview", new TableInfo.Column("overview", "TEXT", true, 0, null, 1));
        _columnsFavoriteMovies.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", true, 0, null, 1));
        _columnsFavoriteMovies.put("addedTimestamp", new TableInfo.Column("addedTimestamp", "INTEGER", true, 0, null, 1));
        Set<TableInfo.ForeignKey> _foreignKeysFavoriteMovies = new LinkedHashSet<>();
        Set<TableInfo.Index> _indicesFavoriteMovies = new LinkedHashSet<>();
        TableInfo _infoFavoriteMovies = new TableInfo("favorite_movies", _columnsFavoriteMovies, _foreignKeysFavoriteMovies, _indicesFavoriteMovies);
        TableInfo _existingFavoriteMovies = TableInfo.Companion.read(_connection, "favorite_movies");
        if (!_infoFavoriteMovies.equals(_existingFavoriteMovies)) {
          return new RoomOpenDelegate.ValidationResult(false, ("favorite_movies(com.melritix.flipegramtv.data.db.FavoriteMovieEntity).\n"
                  + " Expected:\n" + _infoFavoriteMovies + "\n"
                  + " Found:\n" + _existingFavoriteMovies));
        }
        Map<String, TableInfo.Column> _columnsTmdbMovieCache = new LinkedHashMap<>();
        _columnsTmdbMovieCache.put("searchKey", new TableInfo.Column("searchKey", "TEXT", true, 1, null, 1));
        _columnsTmdbMovieCache.put("tmdbTitle", new TableInfo.Column("tmdbTitle", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("backdropUrl", new TableInfo.Column("backdropUrl", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("overview", new TableInfo.Column("overview", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("rating", new TableInfo.Column("rating", "REAL", true, 0, null, 1));
        _columnsTmdbMovieCache.put("releaseYear", new TableInfo.Column("releaseYear", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("genres", new TableInfo.Column("genres", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("director", new TableInfo.Column("director", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("castJson", new TableInfo.Column("castJson", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("cachedTimestamp", new TableInfo.Column("cachedTimestamp", "INTEGER", true, 0, null, 1));
        _columnsTmdbMovieCache.put("tmdbId", new TableInfo.Column("tmdbId", "INTEGER", true, 0, null, 1));
        _columnsTmdbMovieCache.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
        _columnsTmdbMovieCache.put("expiresAt", new TableInfo.Column("expiresAt", "INTEGER", true, 0, null, 1));
        // logoUrl is the one nullable column in tmdb_movie_cache, matching the lack of NOT NULL on
        // it in the CREATE statement.
        _columnsTmdbMovieCache.put("logoUrl", new TableInfo.Column("logoUrl", "TEXT", false, 0, null, 1));
        Set<TableInfo.ForeignKey> _foreignKeysTmdbMovieCache = new LinkedHashSet<>();
        Set<TableInfo.Index> _indicesTmdbMovieCache = new LinkedHashSet<>();
        TableInfo _infoTmdbMovieCache = new TableInfo("tmdb_movie_cache", _columnsTmdbMovieCache, _foreignKeysTmdbMovieCache, _indicesTmdbMovieCache);
        TableInfo _existingTmdbMovieCache = TableInfo.Companion.read(_connection, "tmdb_movie_cache");
        if (!_infoTmdbMovieCache.equals(_existingTmdbMovieCache)) {
          return new RoomOpenDelegate.ValidationResult(false, ("tmdb_movie_cache(com.melritix.flipegramtv.data.db.TmdbCachedMovie).\n"
                  + " Expected:\n" + _infoTmdbMovieCache + "\n"
                  + " Found:\n" + _existingTmdbMovieCache));
        }
        Map<String, TableInfo.Column> _columnsChannelMediaCache = new LinkedHashMap<>();
        // id is the single primary-key column (position 1) of channel_media_cache, and every other
        // column uses position 0.
        _columnsChannelMediaCache.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
        _columnsChannelMediaCache.put("chatId", new TableInfo.Column("chatId", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("messageId", new TableInfo.Column("messageId", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("overview", new TableInfo.Column("overview", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("backdropUrl", new TableInfo.Column("backdropUrl", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("releaseYear", new TableInfo.Column("releaseYear", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("durationText", new TableInfo.Column("durationText", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("isSeries", new TableInfo.Column("isSeries", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("channelName", new TableInfo.Column("channelName", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("videoStreamUrl", new TableInfo.Column("videoStreamUrl", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("fileId", new TableInfo.Column("fileId", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("fileSize", new TableInfo.Column("fileSize", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("isForumTopic", new TableInfo.Column("isForumTopic", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("topicId", new TableInfo.Column("topicId", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("thumbnailFileId", new TableInfo.Column("thumbnailFileId", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("cachedAtTimestamp", new TableInfo.Column("cachedAtTimestamp", "INTEGER", true, 0, null, 1));
        _columnsChannelMediaCache.put("multipartJson", new TableInfo.Column("multipartJson", "TEXT", false, 0, null, 1));
        _columnsChannelMediaCache.put("parsedYear", new TableInfo.Column("parsedYear", "TEXT", true, 0, null, 1));
        _columnsChannelMediaCache.put("sortKey", new TableInfo.Column("sortKey", "TEXT", true, 0, null, 1));
        // The default is given as the SQL text '' with its quotes, the same literal as in the
        // DEFAULT clause of the CREATE statement.
        _columnsChannelMediaCache.put("rawFileName", new TableInfo.Column("rawFileName", "TEXT", true, 0, "''", 1));
        // Both isDeleted here and isUserCorrected below expect the default 0, matching DEFAULT 0
        // in the CREATE statement. The nullable deletedAt between them has no default.
        _columnsChannelMediaCache.put("isDeleted", new TableInfo.Column("isDeleted", "INTEGER", true, 0, "0", 1));
        _columnsChannelMediaCache.put("deletedAt", new TableInfo.Column("deletedAt", "INTEGER", false, 0, null, 1));
        _columnsChannelMediaCache.put("isUserCorrected", new TableInfo.Column("isUserCorrected", "INTEGER", true, 0, "0", 1));
        Set<TableInfo.ForeignKey> _foreignKeysChannelMediaCache = new LinkedHashSet<>();
        Set<TableInfo.Index> _indicesChannelMediaCache = new LinkedHashSet<>();
        // Each index entry lists its name, whether it is unique (false for all of them), its
        // columns in order and one sort order per column. For example, chatId_messageId expects
        // the columns chatId then messageId with ASC and ASC, just as CREATE INDEX declares them.
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_chatId", false, CollectionsKt.listOf("chatId"), CollectionsKt.listOf("ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_chatId_messageId", false, CollectionsKt.listOf("chatId", "messageId"), CollectionsKt.listOf("ASC", "ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_chatId_topicId", false, CollectionsKt.listOf("chatId", "topicId"), CollectionsKt.listOf("ASC", "ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_chatId_cachedAtTimestamp", false, CollectionsKt.listOf("chatId", "cachedAtTimestamp"), CollectionsKt.listOf("ASC", "ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_title", false, CollectionsKt.listOf("title"), CollectionsKt.listOf("ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_chatId_sortKey", false, CollectionsKt.listOf("chatId", "sortKey"), CollectionsKt.listOf("ASC", "ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_chatId_title", false, CollectionsKt.listOf("chatId", "title"), CollectionsKt.listOf("ASC", "ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_chatId_isDeleted", false, CollectionsKt.listOf("chatId", "isDeleted"), CollectionsKt.listOf("ASC", "ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_isDeleted_deletedAt", false, CollectionsKt.listOf("isDeleted", "deletedAt"), CollectionsKt.listOf("ASC", "ASC")));
        _indicesChannelMediaCache.add(new TableInfo.Index("index_channel_media_cache_chatId_isUserCorrected", false, CollectionsKt.listOf("chatId", "isUserCorrected"), CollectionsKt.listOf("ASC", "ASC")));
        TableInfo _infoChannelMediaCache = new TableInfo("channel_media_cache", _columnsChannelMediaCache, _foreignKeysChannelMediaCache, _indicesChannelMediaCache);
        TableInfo _existingChannelMediaCache = TableInfo.Companion.read(_connection, "channel_media_cache");
        if (!_infoChannelMediaCache.equals(_existingChannelMediaCache)) {
          return new RoomOpenDelegate.ValidationResult(false, ("channel_media_cache(com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity).\n"
                  + " Expected:\n" + _infoChannelMediaCache + "\n"
                  + " Found:\n" + _existingChannelMediaCache));
        }
        Map<String, TableInfo.Column> _columnsTmdbEpisodes = new LinkedHashMap<>();
        // Key positions 1, 2 and 3 on seriesId, seasonNumber and episodeNumber follow the order in
        // PRIMARY KEY(seriesId, seasonNumber, episodeNumber). Swapping two positions would make
        // validation fail even with the same columns.
        _columnsTmdbEpisodes.put("seriesId", new TableInfo.Column("seriesId", "INTEGER", true, 1, null, 1));
        _columnsTmdbEpisodes.put("seasonNumber", new TableInfo.Column("seasonNumber", "INTEGER", true, 2, null, 1));
        _columnsTmdbEpisodes.put("episodeNumber", new TableInfo.Column("episodeNumber", "INTEGER", true, 3, null, 1));
        _columnsTmdbEpisodes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        // overview, stillPath and durationMinutes are nullable here and in the CREATE statement,
        // while title is not.
        _columnsTmdbEpisodes.put("overview", new TableInfo.Column("overview", "TEXT", false, 0, null, 1));
        _columnsTmdbEpisodes.put("stillPath", new TableInfo.Column("stillPath", "TEXT", false, 0, null, 1));
        _columnsTmdbEpisodes.put("durationMinutes", new TableInfo.Column("durationMinutes", "INTEGER", false, 0, null, 1));
        Set<TableInfo.ForeignKey> _foreignKeysTmdbEpisodes = new LinkedHashSet<>();
        Set<TableInfo.Index> _indicesTmdbEpisodes = new LinkedHashSet<>();
        _indicesTmdbEpisodes.add(new TableInfo.Index("index_tmdb_episodes_seriesId_seasonNumber", false, CollectionsKt.listOf("seriesId", "seasonNumber"), CollectionsKt.listOf("ASC", "ASC")));
        TableInfo _infoTmdbEpisodes = new TableInfo("tmdb_episodes", _columnsTmdbEpisodes, _foreignKeysTmdbEpisodes, _indicesTmdbEpisodes);
        TableInfo _existingTmdbEpisodes = TableInfo.Companion.read(_connection, "tmdb_episodes");
        if (!_infoTmdbEpisodes.equals(_existingTmdbEpisodes)) {
          return new RoomOpenDelegate.ValidationResult(false, ("tmdb_episodes(com.melritix.flipegramtv.data.db.TmdbEpisodeEntity).\n"
                  + " Expected:\n" + _infoTmdbEpisodes + "\n"
                  + " Found:\n" + _existingTmdbEpisodes));
        }
        // Reached only when all five tables matched.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    // Both maps stay empty because the schema declares no full-text shadow tables and no views, so
    // the tracker watches only the named tables directly.
    Map<String, String> shadowTablesMap = new LinkedHashMap<>();
    Map<String, Set<String>> viewTables = new LinkedHashMap<>();
    // The tracked table list must name every table that DAO queries observe. A table missing from
    // it would never trigger change notifications.
    return new InvalidationTracker(this, shadowTablesMap, viewTables, "watch_progress", "favorite_movies", "tmdb_movie_cache", "channel_media_cache", "tmdb_episodes");
  }

  @Override
  public void clearAllTables() {
    // Empties all five app tables and leaves their structure in place. The list matches the one in
    // dropAllTables and the tracker.
    performClear(false, "watch_progress", "favorite_movies", "tmdb_movie_cache", "channel_media_cache", "tmdb_episodes");
  }

  // Maps each DAO interface to the converter classes its implementation reports as required. Room
  // can use this map to check that every needed converter has been supplied.
  @Override
  public Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
    Map<KClass<?>, List<KClass<?>>> _typeConvertersMap = new LinkedHashMap<>();
    _typeConvertersMap.put(Reflection.getOrCreateKotlinClass(WatchProgressDao.class), WatchProgressDao_Impl.Companion.getRequiredConverters());
    _typeConvertersMap.put(Reflection.getOrCreateKotlinClass(FavoriteDao.class), FavoriteDao_Impl.Companion.getRequiredConverters());
    _typeConvertersMap.put(Reflection.getOrCreateKotlinClass(TmdbCacheDao.class), TmdbCacheDao_Impl.Companion.getRequiredConverters());
    _typeConvertersMap.put(Reflection.getOrCreateKotlinClass(ChannelMediaCacheDao.class), ChannelMediaCacheDao_Impl.Companion.getRequiredConverters());
    _typeConvertersMap.put(Reflection.getOrCreateKotlinClass(TmdbEpisodeDao.class), TmdbEpisodeDao_Impl.Companion.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are required, so an empty set is returned.
  @Override
  public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
    Set<KClass<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new LinkedHashSet<>();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations are built, so the returned list is empty whatever specs are passed in.
  @Override
  public List<Migration> createAutoMigrations(
      Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
    List<Migration> _autoMigrations = new ArrayList<>();
    return _autoMigrations;
  }

  // Returns the single lazily created watch-progress DAO. The first call constructs it, and every
  // later call returns the same object.
  @Override
  public WatchProgressDao watchProgressDao() {
    return _watchProgressDao.getValue();
  }

  // Same lazy instance behaviour as watchProgressDao, for the favorites DAO.
  @Override
  public FavoriteDao favoriteDao() {
    return _favoriteDao.getValue();
  }

  // Same lazy instance behaviour, for the TMDB movie cache DAO.
  @Override
  public TmdbCacheDao tmdbCacheDao() {
    return _tmdbCacheDao.getValue();
  }

  // Same lazy instance behaviour, for the channel media cache DAO.
  @Override
  public ChannelMediaCacheDao channelMediaCacheDao() {
    return _channelMediaCacheDao.getValue();
  }

  // Same lazy instance behaviour, for the TMDB episode DAO.
  @Override
  public TmdbEpisodeDao tmdbEpisodeDao() {
    return _tmdbEpisodeDao.getValue();
  }
}
