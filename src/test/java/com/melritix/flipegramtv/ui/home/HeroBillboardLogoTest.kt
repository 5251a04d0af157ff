package com.melritix.flipegramtv.ui.home

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.db.TmdbCachedMovie
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.data.tmdb.TmdbStandIns
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The hero billboard's loader against the TMDB stand-in, with a cached row lacking the logo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HeroBillboardLogoTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val standIns = TmdbStandIns()
    private val db = WatchProgressDatabase.getDatabase(context)

    @After
    fun stop() {
        standIns.stop()
        db.close()
        WatchProgressDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun missingGenresComeFromCacheAShownRatingStaysAndTheLogoIsFetchedAndCached() {
        val title = "El.Gran.Viaje.1962.mp4"
        val key = TmdbRepository.normalizeSearchKey(TitleParser.cleanMovieTitle(title), "1962")
        runBlocking {
            db.tmdbCacheDao().insert(
                TmdbCachedMovie(key, "El gran viaje", "", "", "", 7.5, "1962", "Aventura, Drama,", tmdbId = 9101, expiresAt = Long.MAX_VALUE)
            )
        }
        val logo = mutableStateOf<String?>(null)
        val rating = mutableStateOf(8.9)
        val genres = mutableStateOf(emptyList<String>())
        val item = MediaItem("-1004010069172_2", title, "", "", "", chatId = -1004010069172L)
        // The loader writes its states on Main, so the main looper runs while it works.
        val job = CoroutineScope(Dispatchers.IO).launch {
            loadHeroBillboardLogo(item, db, TmdbRepository(tmdbCacheDao = db.tmdbCacheDao()), context, logo, rating, genres)
        }
        val end = System.currentTimeMillis() + 15_000
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }

        assertEquals(listOf("Aventura", "Drama"), genres.value)
        assertEquals(8.9, rating.value, 0.0)
        assertTrue(logo.value.orEmpty(), logo.value.orEmpty().endsWith("/el-gran-viaje-logo.png"))
        assertEquals(logo.value, runBlocking { db.tmdbCacheDao().getCached(key)!!.logoUrl })
    }
}
