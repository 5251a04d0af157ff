package com.melritix.flipegramtv.data.stream

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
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
    }
}
