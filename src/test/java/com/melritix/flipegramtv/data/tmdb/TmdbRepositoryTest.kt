package com.melritix.flipegramtv.data.tmdb

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.toCacheEntity
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.poster.PosterManager
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * TmdbRepository against the TMDB stand-in, with titles of the Telegram stand-in's catalogue.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TmdbRepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val standIns = TmdbStandIns()
    private val db = WatchProgressDatabase.getDatabase(context)
    private val repository = TmdbRepository(tmdbCacheDao = db.tmdbCacheDao(), tmdbEpisodeDao = db.tmdbEpisodeDao())

    @After
    fun stop() = standIns.stop()

    private fun film(id: Int, fileName: String) = MediaItem("-1004010069172_$id", fileName, "", "", "", chatId = -1004010069172L)

    @Test
    fun aCatalogueFilmIsMatchedEnrichedAndCachedInRoom() = runBlocking {
        // The year in the file name picks the 1962 film, not the 2008 one of the same title.
        val enriched = repository.enrichMediaItem(film(2, "El.Gran.Viaje.1962.mp4"))!!
        val poster = "${standIns.tmdb.imageBase}/w500/el-gran-viaje-poster.png"
        assertEquals(poster, enriched.posterUrl)
        assertEquals(listOf("Aventura", "Drama"), enriched.genres)
        assertEquals("1962", enriched.releaseYear)
        assertEquals("Lucía Ferrer", enriched.director)

        val cached = db.tmdbCacheDao().getCached(TmdbRepository.normalizeSearchKey("El gran viaje", "1962"))!!
        assertEquals(9101, cached.tmdbId)
        assertEquals(poster, cached.posterUrl)
        assertEquals("Aventura, Drama", cached.genres)
        assertEquals("1962", cached.releaseYear)
        repository.client.newCall(Request.Builder().url(poster).build()).execute().use {
            assertEquals("image/png", it.header("Content-Type"))
        }
    }

    @Test
    fun aSeriesGetsTheEpisodesOfItsSeasonsAndKeepsThem() = runBlocking {
        val series = MediaItem("-1004457839581_t2", "Los Vecinos (2021)", "", "", "", isSeries = true, isForumTopic = true, topicId = 2)
        val tmdbId = repository.resolveTmdbIdForItem(series, context)!!
        assertEquals(9201, tmdbId)

        val first = repository.getSeasonEpisodes(tmdbId, 1)
        assertEquals(listOf("La junta", "El ascensor", "La fiesta"), first.map { it.title })
        assertEquals("${standIns.tmdb.imageBase}/w780/los-vecinos-s1e1-still.png", first[0].stillPath)
        assertEquals(24, first[0].durationMinutes)
        assertEquals(listOf(1), repository.getSeasonEpisodes(tmdbId, 2).map { it.episodeNumber })

        // Seasons already fetched come from Room once TMDB is gone.
        standIns.tmdb.stop()
        assertEquals(3, repository.getSeasonEpisodes(tmdbId, 1).size)
        assertTrue(repository.getSeasonEpisodes(tmdbId, 3).isEmpty())
    }

    @Test
    fun aManualPosterAndAManualCorrectionPersistAndWinOverTmdb() = runBlocking {
        ManualPosterManager.init(context)
        ManualMetadataManager.init(context)
        val duel = film(7, "Duelo.Al.Amanecer.1968.mp4")
        val station = film(3, "La.Ultima.Estacion.1965.mkv")
        val manualPoster = "${standIns.tmdb.imageBase}/w500/el-gran-viaje-alt1-poster.png"
        PosterManager.getInstance(context).updatePosterManually(duel, manualPoster)
        val silence = repository.searchMovieMultiple("Silencio").single()
        assertEquals("Silencio", repository.applyCorrection(station, silence)!!.title)

        // After a restart (which initialises the managers again) only what was stored remains.
        standIns.forgetManagers()
        ManualPosterManager.init(context)
        ManualMetadataManager.init(context)
        val duelAgain = repository.enrichMediaItem(duel)!!
        assertEquals(manualPoster, duelAgain.posterUrl)
        assertEquals("Tomás Berrocal", duelAgain.director)
        val stationAgain = repository.enrichMediaItem(station)!!
        assertEquals("Silencio", stationAgain.title)
        assertEquals("${standIns.tmdb.imageBase}/w500/silencio-poster.png", stationAgain.posterUrl)
        assertEquals(listOf("Drama"), stationAgain.genres)
        assertEquals(listOf("Carmen Ruiz"), stationAgain.cast)
        assertEquals(9113, repository.resolveTmdbIdForItem(station, context))
    }

    @Test
    fun aTitleFarFromTmdbsYearIsNotMatched() = runBlocking {
        // Only "El cometa" (2025) exists: the 2019 file is no match for it.
        assertNull(repository.enrichMediaItem(film(24, "El.Cometa.2019.mp4")))
        assertEquals("2025", repository.enrichMediaItem(film(24, "El.Cometa.2025.mp4"))!!.releaseYear)
    }

    @Test
    fun catalogueImagesAreStoredAsTmdbPathsAndShownOnTheImageBase() {
        val item = film(1, "Ojos de verano").copy(
            posterUrl = "https://image.tmdb.org/t/p/w185/ojos-de-verano-poster.png",
            backdropUrl = "https://img.example/ojos.jpg"
        )
        val stored = item.toCacheEntity()
        assertEquals("/ojos-de-verano-poster.png", stored.posterUrl)
        assertEquals("${standIns.tmdb.imageBase}/w500/ojos-de-verano-poster.png", stored.toMediaItem().posterUrl)
        assertEquals("https://img.example/ojos.jpg", stored.toMediaItem().backdropUrl)
    }
}
