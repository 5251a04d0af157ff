package com.melritix.flipegramtv.data.stream

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The 8899 media server answers a byte range of a downloaded Telegram file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalMediaStreamServerTest {

    private lateinit var manager: TelegramClientManager
    private lateinit var server: LocalMediaStreamServer

    @Before
    fun start() {
        manager = signedInManager()
        forgetInstance(RealTelegramService::class.java)
        server = LocalMediaStreamServer(0, RealTelegramService.getInstance(ApplicationProvider.getApplicationContext()))
        server.start(30_000, false)
    }

    @After
    fun stop() {
        server.stop()
        manager.scope.cancel()
        manager.closeClient()
    }

    @Test
    fun readsARangeOfADownloadedFile() {
        manager.downloadChunk(4, 0L, 0L, 32)
        waitFor("descarga completa") { manager.isFileDownloadCompleted(4) }

        val (status, body) = getRange(server.listeningPort, "/video/4", "bytes=100-1099")
        assertEquals(206, status)
        assertArrayEquals(standInMedia("ojos-de-verano.mp4").copyOfRange(100, 1100), body)

        // A range that runs past the end gets the bytes the file has, and no more are promised.
        val whole = standInMedia("ojos-de-verano.mp4")
        val connection = URL("http://127.0.0.1:${server.listeningPort}/video/4").openConnection() as HttpURLConnection
        connection.setRequestProperty("Range", "bytes=0-999999999")
        assertEquals(206, connection.responseCode)
        assertEquals("bytes 0-${whole.size - 1}/${whole.size}", connection.getHeaderField("Content-Range"))
        assertEquals(whole.size.toLong(), connection.contentLengthLong)
        assertArrayEquals(whole, connection.inputStream.use { it.readBytes() })
        connection.disconnect()
    }

    @Test
    fun aReadBeforeTheRunTelegramHoldsWaitsForItsOwnBytes() {
        // TDLib holds only bytes 5000..5999, downloaded for a seek further on.
        manager.downloadChunk(4, 5_000L, 1_000L, 32)
        waitFor("trozo del medio") { (manager.getFileDownloadMap()[4]?.local?.downloadedPrefixSize ?: 0L) >= 1_000L }
        val path = manager.getFileDownloadMap()[4]!!.local.path
        val stream = LocalMediaStreamServer.ProgressiveFileInputStream(
            File(path), 0L, 99L, { manager.isFileDownloadCompleted(4) }, 4,
            RealTelegramService.getInstance(ApplicationProvider.getApplicationContext())
        )
        assertArrayEquals(standInMedia("ojos-de-verano.mp4").copyOfRange(0, 100), stream.use { it.readNBytes(100) })
    }
}
