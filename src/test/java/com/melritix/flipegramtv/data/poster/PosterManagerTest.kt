package com.melritix.flipegramtv.data.poster

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.flipegramtv.data.tmdb.TmdbStandIns
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PosterManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val standIns = TmdbStandIns()

    @After
    fun stop() = standIns.stop()

    private fun film(id: Int, fileName: String) = MediaItem("-1004010069172_$id", fileName, "", "", "", chatId = -1004010069172L)

    private suspend fun PosterManager.await(item: MediaItem, status: PosterStatus) =
        withTimeout(10_000) { getPosterState(item).first { it.status == status } }

    @Test
    fun aMatchedTitleGetsItsPosterAndOneWithNoMatchIsCachedAsNotFound() = runBlocking<Unit> {
        val posters = PosterManager.getInstance(context)
        val ready = posters.await(film(4, "Ojos.De.Verano.1971.mp4"), PosterStatus.TMDB_READY)
        assertEquals("${standIns.tmdb.imageBase}/w500/ojos-de-verano-poster.png", ready.remotePosterUrl)
        assertEquals("Ojos de verano", ready.title)

        val unknown = film(5, "Rio.De.Plata.1949.mp4")
        posters.await(unknown, PosterStatus.TMDB_NOT_FOUND)
        val dao = WatchProgressDatabase.getDatabase(context).tmdbCacheDao()
        val key = TmdbRepository.normalizeSearchKey("Rio De Plata", "1949")
        val row = withTimeout(5_000) { while (dao.getCached(key) == null) delay(20); dao.getCached(key)!! }
        assertEquals("NOT_FOUND", row.status)
        assertTrue(row.expiresAt > System.currentTimeMillis())

        // Until it expires, the title is not searched again: the answer comes from Room.
        standIns.tmdb.stop()
        standIns.forgetManagers()
        PosterManager.getInstance(context).await(unknown, PosterStatus.TMDB_NOT_FOUND)
    }
}
