package com.melritix.flipegramtv.ui.player

import android.app.Application
import android.os.Looper
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.stream.LocalStreamingServer
import com.melritix.flipegramtv.data.stream.signedInManager
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.ui.player.format.DolbyVisionBaseLayer
import java.io.EOFException
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Failures of real playback against the stand-in, and the Telegram/decoder texts, get the right class. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaybackErrorClassifierTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** Plays [url] as the players do (progressive source over HTTP) until it fails. */
    private fun failureOf(url: String): PlaybackException {
        val player = ExoPlayer.Builder(context).build()
        var failure: PlaybackException? = null
        player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { failure = error }
        })
        player.setMediaSource(
            ProgressiveMediaSource.Factory(DefaultDataSource.Factory(context, DefaultHttpDataSource.Factory()),
                DolbyVisionBaseLayer(context, DefaultExtractorsFactory())).createMediaSource(MediaItem.fromUri(url))
        )
        player.prepare()
        val end = System.currentTimeMillis() + 20_000
        // The player's retry timers run on Robolectric's clock, so it is moved on while waiting.
        while (failure == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        player.release()
        return failure ?: throw AssertionError("Sin error para $url")
    }

    @Test
    fun standInFailuresThroughThePlayer() {
        val manager = signedInManager()
        val segments = LocalStreamingServerV2(context, manager, 0).apply { start(30_000, false) }
        val legacy = LocalStreamingServer(0, manager).apply { start(30_000, false) }
        try {
            // A file Telegram no longer has: the 8081 server answers 404, and the item is gone for good.
            val gone = PlaybackErrorClassifier.classify(
                failureOf("http://127.0.0.1:${segments.listeningPort}/stream?file_id=999&size=0&name=Borrada.mp4"), "Borrada.mp4")
            assertEquals(PlaybackErrorType.BROKEN_LINK, gone.type)
            assertFalse(gone.canOpenInExternalPlayer)

            // A 7z store volume is no container the player reads: VLC is offered.
            val volume = PlaybackErrorClassifier.classify(
                failureOf("http://127.0.0.1:${legacy.listeningPort}/stream?file_id=10&size=0&name=El.Regreso.2020.7z.001"), "El.Regreso.2020.7z.001")
            assertEquals(PlaybackErrorType.FORMAT_INCOMPATIBLE, volume.type)
            assertTrue(volume.canOpenInExternalPlayer)

            // No server on the port: a recoverable network failure.
            legacy.stop()
            val down = PlaybackErrorClassifier.classify(
                failureOf("http://127.0.0.1:${legacy.listeningPort}/stream?file_id=1&size=0"), "El.Gran.Viaje.mp4")
            assertEquals(PlaybackErrorType.NETWORK_ERROR, down.type)
        } finally {
            segments.stop()
            legacy.stop()
            manager.scope.cancel()
            manager.closeClient()
        }
    }

    @Test
    fun telegramStorageAndDecoderFailures() {
        fun sourceFailure(cause: IOException) = PlaybackErrorClassifier.classify(
            ExoPlaybackException.createForSource(DataSourceException(cause, PlaybackException.ERROR_CODE_IO_UNSPECIFIED),
                PlaybackException.ERROR_CODE_IO_UNSPECIFIED), "Serie.S01E01.mkv")

        assertEquals(PlaybackErrorType.BROKEN_LINK, sourceFailure(IOException("TDLib download error: FILE_REFERENCE_EXPIRED")).type)
        val full = sourceFailure(IOException("write failed: ENOSPC (No space left on device)"))
        assertEquals(PlaybackErrorType.STORAGE_FULL, full.type)
        assertFalse(full.canOpenInExternalPlayer)
        assertEquals("PrematureEOF", sourceFailure(EOFException("Short read at 4096 of file 16")).rootCauseSummary)

        val hevc = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).build()
        val decoder = PlaybackErrorClassifier.classify(
            ExoPlaybackException.createForRenderer(
                IllegalStateException("Decoder init failed: c2.android.hevc.decoder, Format(hvc1.2.4.L153.B0)"),
                "MediaCodecVideoRenderer", 0, hevc, 4, null, false, PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            ), "Serie.S01E01.mkv")
        assertEquals(PlaybackErrorType.FORMAT_INCOMPATIBLE, decoder.type)
        assertEquals("DecoderOrCodecError", decoder.rootCauseSummary)
        assertTrue(decoder.canOpenInExternalPlayer)
        // A frame at line 404 of the trace is no HTTP 404.
        val atLine404 = IllegalStateException("Decoder init failed: c2.android.hevc.decoder").apply {
            stackTrace = arrayOf(StackTraceElement("androidx.media3.exoplayer.mediacodec.MediaCodecRenderer", "initCodec", "MediaCodecRenderer.java", 404))
        }
        val decoderAt404 = PlaybackErrorClassifier.classify(
            ExoPlaybackException.createForRenderer(atLine404, "MediaCodecVideoRenderer", 0, hevc, 4, null, false,
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED), "Serie.S01E01.mkv")
        assertEquals(PlaybackErrorType.FORMAT_INCOMPATIBLE, decoderAt404.type)
        assertTrue(decoderAt404.canOpenInExternalPlayer)
    }
}
