/*
 * Exposes a TDLib file, while it may still be downloading, as a Media3 data source, and builds the
 * tdfile URIs it reads. open takes the file id from the URI authority and points the TdByteWindow
 * at it. It then blocks on lookUp for the size, clamps the requested range to that size and asks
 * for the starting bytes unless they are already on disk. read blocks until bytes exist at the
 * current position, copies at most that many, advances position and bytesRemaining, then nudges
 * the window. close always closes the window but calls transferEnded only after a successful open.
 */
package com.melritix.flipegramtv.data.stream.v3

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.FileTypes
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceException
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.IOException
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.drinkless.tdlib.Client

private const val TYPE_PARAM = "type"

fun tdFileUri(fileId: Int, streamType: String? = null): Uri =
    Uri.Builder().scheme("tdfile").authority(fileId.toString()).apply {
        if (streamType != null) appendQueryParameter(TYPE_PARAM, streamType)
    }.build()

/**
 * A MIME type that Media3 recognises is returned unchanged; otherwise the lowercase extension
 * decides, so a blank MIME type with "clip.MKV" gives video/x-matroska, while no extension or an
 * unlisted one gives null.
 */
fun streamType(mimeType: String, fileName: String): String? {
    if (mimeType.isNotBlank() && FileTypes.inferFileTypeFromMimeType(mimeType) != FileTypes.UNKNOWN) {
        return mimeType
    }
    return when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "ts", "mts", "m2ts" -> "video/mp2t"
        "webm" -> "video/webm"
        "flv" -> "video/x-flv"
        "mkv", "mka", "mk3d" -> "video/x-matroska"
        "avi" -> "video/x-msvideo"
        "mp4", "m4v", "3gp", "mov" -> "video/mp4"
        else -> null
    }
}

/**
 * Media3 source for tdfile://<fileId> URIs: reads the TDLib file while it downloads, through a
 * [TdByteWindow] that asks TDLib for the bytes the player reaches.
 */
class TdDataSource(private val client: Client) : BaseDataSource(/* isNetwork= */ true) {

    class Factory(private val client: Client) : DataSource.Factory {
        override fun createDataSource(): DataSource = TdDataSource(client)
    }

    private val window = TdByteWindow(client)
    private var uri: Uri? = null
    private var opened = false
    private var position = 0L
    private var bytesRemaining = 0L

    /** Download speed of the open file in MB/s. */
    val downloadSpeed: StateFlow<Float> get() = window.downloadSpeed

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // A missing or non-integer authority fails as file-not-found before the window is touched.
        val fileId = dataSpec.uri.authority?.toIntOrNull()
            ?: throw DataSourceException(PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        uri = dataSpec.uri
        window.watch(fileId)
        val size = try {
            // runBlocking holds the loading thread until the size is known, and an IOException
            // from the lookup is reported as file-not-found.
            runBlocking { window.lookUp() }
        } catch (e: IOException) {
            throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
        }
        // A position equal to the size is allowed; it leaves zero bytes remaining, so the first
        // read returns end of input.
        if (dataSpec.position > size) {
            throw DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }
        position = dataSpec.position
        // A set length is clamped to what is left in the file: with size 100, position 40 and
        // length 100, bytesRemaining becomes 60.
        bytesRemaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) {
            min(dataSpec.length, size - position)
        } else {
            size - position
        }
        // The window is asked for bytes only when the range is non-empty.
        if (bytesRemaining > 0L) {
            try {
                runBlocking { window.requestUnlessOnDisk(position) }
            } catch (e: IOException) {
                throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            }
        }
        // Set only after every check passes, so a failed open never reports transferEnded in
        // close.
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val wanted = min(length.toLong(), bytesRemaining)
        val read = try {
            readAt(buffer, offset, wanted)
        } catch (e: IOException) {
            throw DataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
        position += read
        bytesRemaining -= read
        bytesTransferred(read)
        // The advanced position lets the window request more bytes ahead of the reader.
        window.checkHeadroomAndNudge(position)
        return read
    }

    /** Waits for bytes at [position] and reads them; a window that moved away is waited for once more. */
    private fun readAt(buffer: ByteArray, offset: Int, wanted: Long): Int {
        var retried = false
        while (true) {
            // Each read copies no more than the bytes the window reports at position, so it can
            // return fewer than requested.
            val available = runBlocking { window.awaitBytesAt(position) }
            try {
                return window.read(position, buffer, offset, min(wanted, available).toInt())
            } catch (e: EOFException) {
                if (retried) throw e
                retried = true
            }
        }
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        window.close()
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
