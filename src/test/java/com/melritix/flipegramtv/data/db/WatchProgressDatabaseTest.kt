package com.melritix.flipegramtv.data.db

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WatchProgressDatabaseTest {

    private val db = WatchProgressDatabase.getDatabase(ApplicationProvider.getApplicationContext())

    @After
    fun closeDatabase() {
        // getDatabase keeps one instance per process; each test gets a fresh application.
        val instance = WatchProgressDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as WatchProgressDatabase?)?.close()
        instance.set(null, null)
    }

    private fun media(id: String, messageId: Long, title: String, chatId: Long = 100L) =
        ChannelMediaCacheEntity(
            id = id, chatId = chatId, messageId = messageId, title = title, overview = "Vídeo desde Telegram.",
            sortKey = computeSortKey(title), rawFileName = "$title.mkv", fileSize = messageId * 1000
        )

    @Test
    fun watchProgressKeepsTheResumePointAndTheCompletedMark() = runBlocking {
        val dao = db.watchProgressDao()
        dao.saveProgress(WatchProgressEntity("100_7", "Dune", lastPositionMs = 95_000L, totalDurationMs = 9_000_000L, updatedAt = 1L))
        dao.saveProgress(WatchProgressEntity("100_8", "Alien", lastPositionMs = 5_000L, updatedAt = 2L))
        assertEquals(95_000L, dao.getProgress("100_7")!!.lastPositionMs)

        dao.saveProgress(dao.getProgress("100_7")!!.copy(lastPositionMs = 9_000_000L, isCompleted = true, updatedAt = 3L))
        val all = dao.getAllProgress().first()
        assertEquals(listOf("100_7", "100_8"), all.map { it.mediaId })
        assertTrue(all[0].isCompleted)
        assertEquals(1, dao.deleteProgress("100_8"))
        assertNull(dao.getProgress("100_8"))
    }

    @Test
    fun togglingAFavoriteIsSeenByItsFlow() = runBlocking {
        val dao = db.favoriteDao()
        // Message 3000 of a channel: Telegram's id is past Int's range.
        val item = MediaItem("100_9", "Arrival", "", "poster", "", isSeries = false, messageId = 3_145_728_000L, fileId = 4, durationMs = 90_500L)
        val seen = Channel<Boolean>(Channel.UNLIMITED)
        val watcher = launch(Dispatchers.IO) { dao.isFavorite(item.id).collect { seen.send(it) } }
        suspend fun awaitState(value: Boolean) = withTimeout(5_000) { while (seen.receive() != value) Unit }

        awaitState(false)
        dao.insertFavorite(FavoriteMovieEntity.fromMediaItem(item))
        awaitState(true)
        assertEquals(90L, dao.getAllFavorites().first().single().durationSeconds)
        assertEquals(item.messageId, dao.getFavorite(item.id)!!.messageId)
        dao.deleteFavorite(item.id)
        awaitState(false)
        watcher.cancel()
    }

    @Test
    fun channelMediaPagesSearchesSoftDeletesAndPurges() = runBlocking {
        val dao = db.channelMediaCacheDao()
        dao.insertItems(listOf(media("100_1", 1, "The Matrix"), media("100_2", 2, "Matrix Reloaded"), media("100_3", 3, "Canción de cuna")))

        assertEquals(listOf("100_3", "100_2"), dao.getPagedByChatId(100L, 2, 0).map { it.id })
        // A title that starts with the text ranks above one that only contains it.
        assertEquals(listOf("100_2", "100_1"), dao.searchPagedByChatIds(listOf(100L), "matrix", 25, 0).map { it.id })
        assertEquals(2, dao.countSearchByChatIds(listOf(100L), "matrix"))
        assertEquals(listOf("100_3"), dao.searchByKeywords(listOf(100L), "cancion").map { it.id })

        assertEquals(1, dao.markMessagesDeleted(100L, listOf(2L), deletedAt = 1_000L))
        assertEquals(listOf("100_3", "100_1"), dao.getPagedByChatId(100L, 25, 0).map { it.id })
        assertEquals(listOf("100_3", "100_1"), dao.getPagedByChatIds(listOf(100L), 25, 0).map { it.id })
        assertEquals(listOf("100_3", "100_1"), dao.getPagedByLetterAndChatIds(listOf(100L), "#", 25, 0).map { it.id })
        assertEquals(2, dao.getCountByChatIds(listOf(100L)))
        assertEquals(0, dao.purgeExpiredDeleted(cutoff = 500L))
        assertEquals(1, dao.purgeExpiredDeleted(cutoff = 2_000L))
        assertNull(dao.getById("100_2"))
        assertEquals(2, dao.getAllItems().size)
    }

    @Test
    fun resyncKeepsTheUserCorrectionAndRevivesASoftDeletedRow() = runBlocking {
        val dao = db.channelMediaCacheDao()
        dao.insertItems(listOf(media("100_5", 5, "Matrx 1999 1080p")))
        dao.updateUserMetadata("100_5", "The Matrix", "Neo", "/p.jpg", "", "1999", computeSortKey("The Matrix"))
        dao.markMessagesDeleted(100L, listOf(5L))

        dao.insertItems(listOf(media("100_5", 5, "Matrx 1999 1080p").copy(fileSize = 42L)))
        val row = dao.getById("100_5")!!
        assertEquals("The Matrix", row.title)
        assertEquals("THE MATRIX", row.sortKey)
        assertEquals(42L, row.fileSize)
        assertTrue(row.isUserCorrected)
        assertFalse(row.isDeleted)
    }

    @Test
    fun anOlderFileIsPatchedOrMigratedOnOpen() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        db.openHelper.writableDatabase
        for (version in listOf(15, 14)) {
            closeDatabase()
            SQLiteDatabase.openDatabase(context.getDatabasePath("watch_progress_db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
                it.execSQL("DROP INDEX index_channel_media_cache_chatId_isUserCorrected")
                it.execSQL("ALTER TABLE channel_media_cache DROP COLUMN isUserCorrected")
                it.version = version
            }
            val reopened = WatchProgressDatabase.getDatabase(context)
            runBlocking { reopened.channelMediaCacheDao().insertItems(listOf(media("100_$version", 1, "Alien").copy(isUserCorrected = true))) }
            assertTrue(runBlocking { reopened.channelMediaCacheDao().getById("100_$version")!!.isUserCorrected })
        }

        // A v14 file written before the trash columns gets them on open and then migrates.
        closeDatabase()
        SQLiteDatabase.openDatabase(context.getDatabasePath("watch_progress_db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            listOf("chatId_isDeleted", "isDeleted_deletedAt", "chatId_isUserCorrected").forEach { index -> it.execSQL("DROP INDEX index_channel_media_cache_$index") }
            listOf("isDeleted", "deletedAt", "isUserCorrected").forEach { column -> it.execSQL("ALTER TABLE channel_media_cache DROP COLUMN $column") }
            it.version = 14
        }
        val patched = WatchProgressDatabase.getDatabase(context).channelMediaCacheDao()
        assertEquals(2, runBlocking { patched.markMessagesDeleted(100L, listOf(1L)) })
        assertEquals(0, runBlocking { patched.getCountByChatIds(listOf(100L)) })
    }

    @Test
    fun tmdbCacheHitsMissesAndRefreshesAnExpiredEntry() = runBlocking {
        val dao = db.tmdbCacheDao()
        val expired = TmdbCachedMovie("dune|2021|movie", "Dune", "/p.jpg", "/b.jpg", "", 8.1, "2021", "Ciencia ficción", tmdbId = 438631, expiresAt = 1L)
        dao.insert(expired)
        assertEquals("Dune", dao.getCached("dune|2021|movie")!!.tmdbTitle)
        assertNull(dao.getCached("dune|1984|movie"))
        assertTrue(dao.getByTmdbId(438631)!!.expiresAt < System.currentTimeMillis())

        dao.insert(expired.copy(posterUrl = "/new.jpg", expiresAt = System.currentTimeMillis() + 60_000L))
        dao.updateLogoUrlByTmdbId(438631, "/logo.png")
        val fresh = dao.getCachedBatch(listOf("dune|2021|movie", "missing")).single()
        assertEquals("/new.jpg", fresh.posterUrl)
        assertEquals("/logo.png", fresh.logoUrl)
        assertEquals(1, dao.getCacheCount())

        val episodes = db.tmdbEpisodeDao()
        episodes.insertAll(listOf(TmdbEpisodeEntity(1399, 1, 2, "El camino real"), TmdbEpisodeEntity(1399, 1, 1, "Se acerca el invierno", durationMinutes = 62)))
        assertEquals(listOf(1, 2), episodes.getSeasonEpisodes(1399, 1).map { it.episodeNumber })
        assertEquals(62, episodes.getEpisode(1399, 1, 1)!!.durationMinutes)
        assertNull(episodes.getEpisode(1399, 2, 1))
    }
}
