package com.melritix.flipegramtv.data.telegram

import android.app.Application
import com.melritix.flipegramtv.data.stream.SAGAS_CHAT_ID
import com.melritix.flipegramtv.data.stream.signedInManager
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A channel's videos and a forum topic's episodes, fetched from the TDLib stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TelegramCatalogFetchTest {

    private lateinit var manager: TelegramClientManager

    @Before
    fun signIn() {
        manager = signedInManager()
    }

    @After
    fun stop() {
        manager.scope.cancel()
        manager.closeClient()
    }

    @Test
    fun channelVideosArePagedWithTheirPartsGrouped() = runBlocking {
        val cursors = mutableListOf<Long>()
        // Two messages a page: the five messages of TeveFlipe Sagas come in three pages.
        val videos = manager.getChannelVideosFast(SAGAS_CHAT_ID, 50, chunkSize = 2, onCursorConfirmed = { cursor, _ -> cursors += cursor })
        assertTrue(cursors.toString(), cursors.size >= 3)
        assertEquals(listOf("El.Regreso.2020.mkv", "La.Travesia.2019.mkv", "Galaxia.Perdida.2023.1080p.mp4"), videos.map { it.fileName })
        val travesia = videos[1]
        assertEquals(listOf(8, 9), MultipartGrouper.deserializeParts(travesia.multipartJson).map { it.fileId })
        assertEquals(6820L + 6818L, travesia.fileSize)
    }

    @Test
    fun forumTopicEpisodesComeInEpisodeOrder() = runBlocking {
        val episodes = manager.getTopicEpisodes(-1004457839581L, 2, 100, null)
        assertEquals(listOf("Los.Vecinos.S01E01.mp4", "Los.Vecinos.S01E02.mp4", "Los.Vecinos.S01E03.mp4"), episodes.map { it.fileName })
        assertEquals(listOf(1, 2, 3), episodes.map { it.episodeNumber })
        assertEquals(listOf(13, 14, 15), episodes.map { it.fileId })
    }
}
