package com.melritix.flipegramtv.data.stream.v3

import android.app.Application
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.stream.SAGAS_CHAT_ID
import com.melritix.flipegramtv.data.stream.signedInManager
import com.melritix.flipegramtv.data.stream.standInMedia
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.stream.v2.multipart.detector.ModularInspectionOutcome
import com.melritix.flipegramtv.data.stream.v2.multipart.detector.MultipartFormatDetector
import com.melritix.flipegramtv.data.stream.v2.multipart.detector.SevenZipInspector
import com.melritix.flipegramtv.data.stream.v2.multipart.detector.SevenZipResult
import com.melritix.flipegramtv.data.stream.v3.catalog.ChatMediaFetcher
import com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The built-in player's sources: tdfile:// reads one Telegram file as TDLib downloads it, and
 * tdjoin:// reads a multipart set of the catalogue as the file it was cut from.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TdDataSourceTest {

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

    private fun readAll(source: DataSource, uri: Uri, position: Long = 0L): ByteArray {
        val out = ByteArrayOutputStream()
        source.open(DataSpec.Builder().setUri(uri).setPosition(position).build())
        val buffer = ByteArray(3000)
        while (true) {
            val read = source.read(buffer, 0, buffer.size)
            if (read == C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, read)
        }
        source.close()
        return out.toByteArray()
    }

    @Test
    fun tdfileUriReadsTheFileAsItDownloads() {
        val expected = standInMedia("ojos-de-verano.mp4")
        assertArrayEquals(expected, readAll(TdDataSource(manager.client!!), tdFileUri(4, "video/mp4")))
        // A second open further on reads from there.
        assertArrayEquals(expected.copyOfRange(7000, expected.size), readAll(TdDataSource(manager.client!!), tdFileUri(4), 7000L))
    }

    @Test
    fun splitAndSevenZipSetsFoldIntoOneItemAndPlayAsTheOriginalFile() = runBlocking {
        val page = ChatMediaFetcher.fetchChatMediaPage(manager.client!!, SAGAS_CHAT_ID, channelName = "TeveFlipe Sagas")
        val folded = TeVeMultipartGrouper.foldMultipartItems(page.items)
        assertEquals(5, page.items.size)
        assertEquals(listOf(1, 2, 2), folded.map { MultipartGrouper.getPartCount(it.multipartJson).coerceAtLeast(1) }.sorted())
        // A part delivered again is listed twice; the sets still fold the same way.
        val again = TeVeMultipartGrouper.foldMultipartItems(page.items + page.items.single { it.rawFileName == "La.Travesia.2019.mkv.002" })
        assertEquals(listOf(1, 2, 2), again.map { MultipartGrouper.getPartCount(it.multipartJson).coerceAtLeast(1) }.sorted())

        val travesia = standInMedia("La.Travesia.2019.mkv.001") + standInMedia("La.Travesia.2019.mkv.002")
        // 7z keeps the stored file after its 32-byte start header, up to the archive's own header.
        val regreso = (standInMedia("El.Regreso.2020.7z.001") + standInMedia("El.Regreso.2020.7z.002")).copyOfRange(32, 32 + 11603)
        val factory = TeVeJoinedDataSourceFactory({ manager.client }, DefaultDataSource.Factory(ApplicationProvider.getApplicationContext()))
        for ((name, expected) in listOf("La.Travesia" to travesia, "El.Regreso" to regreso)) {
            val item = folded.single { it.rawFileName.startsWith(name) }
            val parts = MultipartGrouper.deserializeParts(item.multipartJson)
            val outcome = MultipartFormatDetector.inspectMultipartSet(manager, item, parts)
            val manifest = (outcome as ModularInspectionOutcome.Success).manifest
            assertArrayEquals(name, expected, readAll(factory.createDataSource(), buildTeVeJoinedUri(manifest, "video/x-matroska")))
        }

        // With a small file stored ahead of the video in the same 7z, the set still yields just the video.
        val note = "Subido por TeveFlipe\n".toByteArray()
        val first = standInMedia("El.Regreso.2020.7z.001")
        val withNote = first.copyOf(32) + note + first.copyOfRange(32, first.size)
        ByteBuffer.wrap(withNote).order(ByteOrder.LITTLE_ENDIAN).putLong(12, regreso.size + note.size.toLong())
        val parts = MultipartGrouper.deserializeParts(folded.single { it.rawFileName.startsWith("El.Regreso") }.multipartJson)
        val inspected = SevenZipInspector.inspect(listOf(parts[0].copy(fileSize = withNote.size.toLong()), parts[1]), withNote) as SevenZipResult.Valid
        assertEquals(regreso.size.toLong(), inspected.rawParts.sumOf { it.partSizeBytes - it.startSkipBytes - it.endTrimBytes })
    }
}
