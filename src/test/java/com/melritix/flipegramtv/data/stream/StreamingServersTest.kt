package com.melritix.flipegramtv.data.stream

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartManifest
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartSessionRegistry
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartValidationResult
import com.melritix.flipegramtv.data.stream.v2.multipart.RawPartInput
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The local HTTP servers answer byte ranges of files of the TDLib stand-in. Every server listens
 * on a port of its own that the system picks, so tests never collide.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamingServersTest {

    private lateinit var manager: TelegramClientManager
    private val servers = mutableListOf<NanoHTTPD>()

    @Before
    fun signIn() {
        manager = signedInManager()
    }

    @After
    fun stop() {
        servers.forEach { it.stop() }
        manager.scope.cancel()
        manager.closeClient()
    }

    private fun started(server: NanoHTTPD): Int {
        server.start(30_000, false)
        servers += server
        return server.listeningPort
    }

    @Test
    fun legacyServerReadsRangesWhileTelegramDownloads() {
        val port = started(LocalStreamingServer(0, manager))
        val galaxia = standInMedia("estreno-galaxia.mp4")

        // Nothing of file 6 is on disk yet: the server has the bytes downloaded first.
        val (status, body) = getRange(port, "/stream?file_id=6&size=${galaxia.size}&name=Galaxia.mp4", "bytes=40000-40999")
        assertEquals(206, status)
        assertArrayEquals(galaxia.copyOfRange(40000, 41000), body)

        // A suffix range asks for the end of the file, where players look for the index.
        val (tailStatus, tail) = getRange(port, "/stream?file_id=6&size=${galaxia.size}&name=Galaxia.mp4", "bytes=-1000")
        assertEquals(206, tailStatus)
        assertArrayEquals(galaxia.copyOfRange(galaxia.size - 1000, galaxia.size), tail)

        assertEquals(416, getRange(port, "/video/6", "bytes=${galaxia.size}-").first)
    }

    @Test
    fun segmentServerServesFilesAndJoinedSets() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val port = started(LocalStreamingServerV2(context, manager, 0))
        val viaje = standInMedia("el-gran-viaje.mp4")

        val (status, body) = getRange(port, "/stream?file_id=1&size=${viaje.size}&name=El.Gran.Viaje.mp4", "bytes=10000-10999")
        assertEquals(206, status)
        assertArrayEquals(viaje.copyOfRange(10000, 11000), body)
        assertEquals(416, getRange(port, "/stream?file_id=1&size=${viaje.size}", "bytes=${viaje.size}-").first)

        // The two volumes of "La travesía" as one file; the range crosses from one into the other.
        val parts = listOf("La.Travesia.2019.mkv.001" to 8, "La.Travesia.2019.mkv.002" to 9)
        val joined = parts.map { standInMedia(it.first) }.reduce { a, b -> a + b }
        val inputs = parts.mapIndexed { index, (name, fileId) -> RawPartInput(index, fileId, name, standInMedia(name).size.toLong()) }
        val manifest = (MultipartManifest.buildAndValidate("travesia", "La.Travesia.2019.mkv", inputs) as MultipartValidationResult.Valid).manifest
        MultipartSessionRegistry.registerManifest(manifest)
        val (joinedStatus, joinedBody) = getRange(port, "/stream_multipart?manifest_id=travesia", "bytes=6000-7999")
        assertEquals(206, joinedStatus)
        assertArrayEquals(joined.copyOfRange(6000, 8000), joinedBody)
        assertEquals(416, getRange(port, "/stream_multipart?manifest_id=travesia", "bytes=${joined.size}-").first)
    }
}
