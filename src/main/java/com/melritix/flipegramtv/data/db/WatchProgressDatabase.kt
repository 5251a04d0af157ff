/*
 * Provides one Room database that holds watch progress, cached TMDb movies and episodes, the
 * channel media cache and favorites, with one DAO accessor per area. getDatabase builds it lazily
 * under a lock and stores it in INSTANCE, so every caller shares one object. Before building, it
 * repairs an existing file through the platform SQLite API. It then hands Room the migration chain
 * from version 6 to 15 and a single-thread transaction executor. The repair step and the
 * migrations add the same channel_media_cache columns, so their types and defaults must stay
 * identical, or Room's schema check fails when the database opens.
 */
package com.melritix.flipegramtv.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.concurrent.Executors

/**
 * Version 15 must equal the end version of the last migration passed to addMigrations. Raising it
 * needs a new Migration in that list and matching handling in the pre-check.
 */
@Database(
    entities = [
        WatchProgressEntity::class,
        TmdbCachedMovie::class,
        ChannelMediaCacheEntity::class,
        FavoriteMovieEntity::class,
        TmdbEpisodeEntity::class
    ],
    version = 15,
    exportSchema = false
)
/**
 * Room generates the concrete subclass, and that generated code implements the abstract DAO
 * accessors below.
 */
abstract class WatchProgressDatabase : RoomDatabase() {
    abstract fun watchProgressDao(): WatchProgressDao
    abstract fun tmdbCacheDao(): TmdbCacheDao
    abstract fun channelMediaCacheDao(): ChannelMediaCacheDao
    abstract fun favoriteDao(): FavoriteDao
    abstract fun tmdbEpisodeDao(): TmdbEpisodeDao

    companion object {
        /**
         * Volatile makes a write made under the lock visible to the unlocked first read in
         * getDatabase.
         */
        @Volatile
        private var INSTANCE: WatchProgressDatabase? = null

        // Migración de v6 a v7: Añade campos de identificador, estado y caducidad
        val MIGRATION_6_7 = object : Migration(6, 7) {
            // SQLite needs a non-null default when ALTER TABLE adds a NOT NULL column. Existing
            // rows therefore get tmdbId 0, status 'READY' and expiresAt 0.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE tmdb_movie_cache ADD COLUMN tmdbId INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE tmdb_movie_cache ADD COLUMN status TEXT NOT NULL DEFAULT 'READY'")
                database.execSQL("ALTER TABLE tmdb_movie_cache ADD COLUMN expiresAt INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Migración de v7 a v8: Añade campo logoUrl
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column is nullable, so rows cached before version 8 read logoUrl as null.
                database.execSQL("ALTER TABLE tmdb_movie_cache ADD COLUMN logoUrl TEXT DEFAULT NULL")
            }
        }

        // Migración de v8 a v9: Tabla de temporadas y números de episodios desde TMDb (tmdb_episodes)
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS keeps this from failing when the table is already there. The
                // three-column primary key allows one row per series, season and episode.
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS tmdb_episodes (
                       seriesId INTEGER NOT NULL,
                       seasonNumber INTEGER NOT NULL,
                       episodeNumber INTEGER NOT NULL,
                       title TEXT NOT NULL,
                       overview TEXT,
                       stillPath TEXT,
                       durationMinutes INTEGER,
                       PRIMARY KEY(seriesId, seasonNumber, episodeNumber)
                    )
                """.trimIndent())
                // This index covers lookups by series and season without the episode number.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_tmdb_episodes_seriesId_seasonNumber ON tmdb_episodes(seriesId, seasonNumber)")
            }
        }

        val MIGRATION_9_10 = object : Migration(9, 10) {
            // Only indexes are added here, and no row data changes.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_chatId_cachedAtTimestamp ON channel_media_cache(chatId, cachedAtTimestamp)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_title ON channel_media_cache(title)")
            }
        }

        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The column is nullable, so rows from before version 11 hold null.
                database.execSQL("ALTER TABLE channel_media_cache ADD COLUMN multipartJson TEXT DEFAULT NULL")
            }
        }

        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Every existing row starts with an empty parsedYear and an empty sortKey.
                database.execSQL("ALTER TABLE channel_media_cache ADD COLUMN parsedYear TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE channel_media_cache ADD COLUMN sortKey TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_chatId_sortKey ON channel_media_cache(chatId, sortKey)")
                // This runs after the ADD COLUMN so that each empty sortKey is filled from the
                // title. For example, a row titled 'matrix' gets sortKey 'MATRIX'.
                database.execSQL("UPDATE channel_media_cache SET sortKey = UPPER(title) WHERE sortKey = '' OR sortKey IS NULL")
            }
        }

        // Migración de v12 a v13: Almacena el nombre crudo del archivo y añade índice (chatId, title)
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows cached before version 13 get an empty rawFileName.
                database.execSQL("ALTER TABLE channel_media_cache ADD COLUMN rawFileName TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_chatId_title ON channel_media_cache(chatId, title)")
            }
        }

        // Migración de v13 a v14: Papelera (marca de borrado y fecha de borrado)
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows start out of the trash, with isDeleted 0 and deletedAt null.
                database.execSQL("ALTER TABLE channel_media_cache ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0")
                database.execSQL("ALTER TABLE channel_media_cache ADD COLUMN deletedAt INTEGER DEFAULT NULL")
                // Both indexes lead with a column filtered on deletion state, one by chat and one
                // by deletion time.
                database.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_chatId_isDeleted ON channel_media_cache(chatId, isDeleted)")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_isDeleted_deletedAt ON channel_media_cache(isDeleted, deletedAt)")
            }
        }

        // Migración de v14 a v15: Marca de corrección manual del usuario
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Every existing row is marked as not corrected by the user.
                database.execSQL("ALTER TABLE channel_media_cache ADD COLUMN isUserCorrected INTEGER NOT NULL DEFAULT 0")
                database.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_chatId_isUserCorrected ON channel_media_cache(chatId, isUserCorrected)")
            }
        }

        // 🔒 Hilo dedicado, con prioridad algo inferior a la normal, para transacciones de Room.
        private val transactionExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "room-single-tx-writer").apply {
                // The executor has one worker, so Room transactions submitted through it run one
                // after another in submission order.
                priority = 4
            }
        }

        /**
         * The context passed in is used directly only to locate the file. The builder receives the
         * application context.
         */
        fun getDatabase(context: Context): WatchProgressDatabase {
            // The lock is the companion object, so building and pre-checking never run on two
            // threads at once.
            return INSTANCE ?: synchronized(this) {
                // A caller that waited for the lock takes the instance built meanwhile, so the
                // process never holds two databases on the same file.
                INSTANCE?.let { return it }
                // 🛡️ PRE-CHECK DEFENSIVO DE COLUMNAS SQL SQLITE
                // Añade las columnas que falten en una base existente antes de abrirla con Room
                try {
                    // The name must match the one given to Room.databaseBuilder below, or the
                    // pre-check inspects a different file.
                    val dbFile = context.getDatabasePath("watch_progress_db")
                    // On a fresh install no file exists yet, so the pre-check is skipped and Room
                    // creates the full schema.
                    if (dbFile.exists()) {
                        // The file is opened outside Room, and use closes it before Room opens the
                        // same file.
                        SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READWRITE).use { db ->
                            if (db.version >= 13) {
                                // db.version reads user_version, which Room sets to the schema
                                // version. Below 13 nothing here runs, and the migrations handle
                                // the whole upgrade.
                                var hasRawFileName = false
                                var isDeletedFound = false
                                var deletedAtFound = false
                                // table_info returns one row per column, with the column's name in
                                // "name". If the table is missing there are no rows, so the ALTER
                                // statements below fail and the catch handles it.
                                db.rawQuery("PRAGMA table_info(channel_media_cache)", null).use { cursor ->
                                    val nameColIdx = cursor.getColumnIndex("name")
                                    // getColumnIndex returns -1 when the column is absent, which
                                    // the check on the next line guards against.
                                    while (cursor.moveToNext()) {
                                        if (nameColIdx >= 0) {
                                            when (cursor.getString(nameColIdx)) {
                                                "rawFileName" -> hasRawFileName = true
                                                "isDeleted" -> isDeletedFound = true
                                                "deletedAt" -> deletedAtFound = true
                                            }
                                        }
                                    }
                                }
                                
                                // Example: a file at version 13 lacking rawFileName gets the
                                // column here. Its version stays 13, so Room then runs only 13→14
                                // and 14→15, and MIGRATION_12_13 never adds it.
                                if (!hasRawFileName) {
                                    db.execSQL("ALTER TABLE channel_media_cache ADD COLUMN rawFileName TEXT NOT NULL DEFAULT ''")
                                    android.util.Log.i("WatchProgressDatabase", "Columna rawFileName añadida preventivamente a SQLite v13 existente.")
                                }
                                
                                // Below version 14, MIGRATION_13_14 adds these columns. Adding
                                // them here as well would make that migration fail with a
                                // duplicate column.
                                if (db.version >= 14) {
                                    if (!isDeletedFound) {
                                        db.execSQL("ALTER TABLE channel_media_cache ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0")
                                        android.util.Log.i("WatchProgressDatabase", "Columna isDeleted añadida preventivamente a SQLite v14 existente.")
                                    }
                                    if (!deletedAtFound) {
                                        db.execSQL("ALTER TABLE channel_media_cache ADD COLUMN deletedAt INTEGER DEFAULT NULL")
                                        android.util.Log.i("WatchProgressDatabase", "Columna deletedAt añadida preventivamente a SQLite v14 existente.")
                                    }
                                    // IF NOT EXISTS lets these index statements run every time
                                    // without error.
                                    db.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_chatId_isDeleted ON channel_media_cache(chatId, isDeleted)")
                                    db.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_isDeleted_deletedAt ON channel_media_cache(isDeleted, deletedAt)")
                                }
                                
                                if (db.version >= 15) {
                                    var isUserCorrectedFound = false
                                    // A second scan is needed because the first one tracked only
                                    // three column names.
                                    db.rawQuery("PRAGMA table_info(channel_media_cache)", null).use { cursor ->
                                        val nameColIdx = cursor.getColumnIndex("name")
                                        while (cursor.moveToNext()) {
                                            if (nameColIdx >= 0 && cursor.getString(nameColIdx) == "isUserCorrected") {
                                                isUserCorrectedFound = true
                                            }
                                        }
                                    }
                                    // The index is created only together with the missing column.
                                    // At version 15 with the column present, no index is created
                                    // here.
                                    if (!isUserCorrectedFound) {
                                        db.execSQL("ALTER TABLE channel_media_cache ADD COLUMN isUserCorrected INTEGER NOT NULL DEFAULT 0")
                                        db.execSQL("CREATE INDEX IF NOT EXISTS index_channel_media_cache_chatId_isUserCorrected ON channel_media_cache(chatId, isUserCorrected)")
                                        android.util.Log.i("WatchProgressDatabase", "Columna isUserCorrected añadida preventivamente a SQLite v15 existente.")
                                    }
                                }
                                
                                // 🛡️ MAPEO MANUAL DE HASH ROOM
                                // Registra el identity_hash de Room para el esquema actual
                                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                                // Room compares this stored identity hash with the one it
                                // generates for the entities when it opens the file. This literal
                                // must stay equal to that value, and it is written even when the
                                // file is at 13 or 14 and still awaits migrations.
                                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7de43a430441bf6313900fa1fb9407d8')")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Any failure is only logged, and getDatabase continues to build the Room
                    // instance either way.
                    android.util.Log.w("WatchProgressDatabase", "Aviso en pre-check defensivo SQLite: ${e.message}")
                }

                // build does not open the file. Room opens it on first use, and that is when the
                // migrations from the stored version run.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    WatchProgressDatabase::class.java,
                    "watch_progress_db"
                )
                .setJournalMode(RoomDatabase.JournalMode.WRITE_AHEAD_LOGGING)
                .setTransactionExecutor(transactionExecutor)
                .addMigrations(MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15)
                .build()
                // The instance is published while the lock is still held, so a waiting thread
                // finds it at the INSTANCE check inside the lock.
                INSTANCE = instance
                instance
            }
        }
    }
}
