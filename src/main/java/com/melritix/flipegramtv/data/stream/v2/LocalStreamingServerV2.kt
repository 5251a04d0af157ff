/*
 * Serves Telegram-hosted video to a local player over HTTP, either as a multipart manifest stream
 * handed to MultipartHttpHandler with storage-guard callbacks, or as a single file streamed by
 * byte range. For a single file, serve calls handleServe, which finds the file size, parses the
 * Range header, reuses or creates one StreamingSession per fileId in a shared map, and returns a
 * SegmentedInputStream that pulls segments from that session as NanoHTTPD writes the body. The
 * companion flags record external playback and the time of the last byte read, and closeSession
 * and closeAllSessions do nothing while either shows playback is live. The purge paths cancel
 * TDLib downloads, ask TDLib to delete the file and remove local copies when free space is low or
 * a manifest is closed.
 */
package com.melritix.flipegramtv.data.stream.v2

import android.content.Context
import android.os.StatFs
import android.util.Log

import com.melritix.flipegramtv.data.storage.StorageUtils
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartHttpHandler
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartSessionRegistry
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartTdlibGuard
import com.melritix.flipegramtv.data.stream.v2.multipart.TelegramPartRangeFetcher
import com.melritix.flipegramtv.data.stream.v2.multipart.VirtualBinaryPart
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.PlaybackStartupProfiler

import fi.iki.elonen.NanoHTTPD

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.SocketException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

import org.drinkless.tdlib.TdApi

class LocalStreamingServerV2(
    private val context: Context,
    private val clientManager: TelegramClientManager,
    port: Int = 8081
) : NanoHTTPD("127.0.0.1", port) {
    companion object {
        private const val TAG = "LocalStreamingServerV2"

        /**
         * Volatile so that a value set on another thread is seen by request threads. When true,
         * closeSession and closeAllSessions return without closing anything. It is held in the
         * companion, so every server instance shares it.
         */
        @Volatile
        var isExternalPlaybackActive = false

        /**
         * Set by every successful SegmentedInputStream read. It starts at 0, so before the first
         * read the elapsed time in the close methods is huge and closing goes ahead.
         */
        @Volatile
        var lastStreamReadTimeMs = 0L
    }

    // Caché de segmentos en disco
    val segmentCache = BoundedSegmentCache(
        context,
        StreamingConfig.getMaxDiskCacheBytes(context),
        48L * 1024 * 1024
    )

    // Registro de sesiones FileId -> Session
    private val sessions = ConcurrentHashMap<Int, StreamingSession>()

    /**
     * Receives the DeleteFile result sent by closeMultipartSession. It only logs the result, so a
     * failed deletion is not retried.
     */
    private fun logDeleteFileResult(part: VirtualBinaryPart, result: TdApi.Object) {
        Log.d(TAG, "DeleteFile para multipart fileId=${part.fileId}: $result")
    }

    /**
     * Tries three tiers in order and returns the first match: an exact suffix, then an extension
     * anywhere in the name, then header bytes from the cache. Matroska is the fallback. For
     * example, "clip.avi.part" fails every suffix test and matches contains(".avi").
     * "clip.mov.part" has no substring rule, so it falls through to the header check.
     */
    private fun detectMimeType(fileName: String, fileId: Int? = null): String {
        val lowerName = fileName.lowercase(Locale.ROOT)
        
        // 1. Extensiones clásicas de video
        if (lowerName.endsWith(".mp4") || lowerName.endsWith(".m4v")) return "video/mp4"
        if (lowerName.endsWith(".mkv")) return "video/x-matroska"
        if (lowerName.endsWith(".avi")) return "video/x-msvideo"
        if (lowerName.endsWith(".webm")) return "video/webm"
        if (lowerName.endsWith(".mov")) return "video/quicktime"
        if (lowerName.endsWith(".ts") || lowerName.endsWith(".m2ts")) return "video/mp2t"
        if (lowerName.endsWith(".flv")) return "video/x-flv"
        if (lowerName.endsWith(".wmv")) return "video/x-ms-wmv"
        
        // 2. Extensión contenida en cualquier parte del nombre
        if (lowerName.contains(".avi")) return "video/x-msvideo"
        if (lowerName.contains(".mkv")) return "video/x-matroska"
        if (lowerName.contains(".mp4")) return "video/mp4"
        if (lowerName.contains(".webm")) return "video/webm"
        if (lowerName.contains(".ts")) return "video/mp2t"

        // 3. Inspección de cabecera (Magic Bytes) si tenemos el fileId
        if (fileId != null) {
            try {
                // Only the cached entry at offset 0 for this fileId is examined. A null result or
                // a short one skips straight to the default.
                val headerBytes = segmentCache.get(fileId, 0L)
                // Twelve bytes are needed because the AVI test reads indexes 8 to 11.
                if (headerBytes != null && headerBytes.size >= 12) {
                    // AVI: "RIFF" en offset 0 y "AVI " en offset 8
                    if (headerBytes[0] == 'R'.code.toByte() && headerBytes[1] == 'I'.code.toByte() && 
                        headerBytes[2] == 'F'.code.toByte() && headerBytes[3] == 'F'.code.toByte()) {
                        if (headerBytes[8] == 'A'.code.toByte() && headerBytes[9] == 'V'.code.toByte() && 
                            headerBytes[10] == 'I'.code.toByte() && headerBytes[11] == ' '.code.toByte()) {
                            return "video/x-msvideo"
                        }
                    }
                    
                    // MKV / WebM: 0x1A 0x45 0xDF 0xA3
                    if (headerBytes[0] == 0x1A.toByte() && headerBytes[1] == 0x45.toByte() && 
                        headerBytes[2] == 0xDF.toByte() && headerBytes[3] == 0xA3.toByte()) {
                        return "video/x-matroska"
                    }
                    
                    // MP4: "ftyp" en bytes 4-7
                    if (headerBytes[4] == 'f'.code.toByte() && headerBytes[5] == 't'.code.toByte() && 
                        headerBytes[6] == 'y'.code.toByte() && headerBytes[7] == 'p'.code.toByte()) {
                        return "video/mp4"
                    }
                    
                    // MPEG-TS: 0x47 en offset 0
                    if (headerBytes[0] == 0x47.toByte()) {
                        return "video/mp2t"
                    }
                    
                    // FLV: "FLV" en bytes 0-2
                    if (headerBytes[0] == 'F'.code.toByte() && headerBytes[1] == 'L'.code.toByte() && 
                        headerBytes[2] == 'V'.code.toByte()) {
                        return "video/x-flv"
                    }
                }
            } catch (e: Exception) {
                // An exception during the cache lookup gives the same Matroska default as finding
                // no match.
                return "video/x-matroska"
            }
        }

        return "video/x-matroska" // MKV por defecto
    }

    /**
     * Routes by URI prefix. The multipart prefixes are tested first because "/stream_multipart"
     * also starts with "/stream" and would otherwise be parsed as a single-file request. Anything
     * that matches neither branch gets 404.
     */
    private fun handleServe(session: IHTTPSession): Response {
        val uri: String = session.uri
        
        if (uri.startsWith("/stream_multipart") || uri.startsWith("/stream/multipart")) {
            return MultipartHttpHandler.handleServe(
                session,
                context,
                onPartAdvance = { previousPartIndex, nextPartIndex ->
                    var freeBytes = Long.MAX_VALUE
                    try {
                        // If StatFs throws, freeBytes stays at Long.MAX_VALUE, so no purge runs.
                        freeBytes = StatFs(context.filesDir.absolutePath).availableBytes
                    } catch (e: Exception) {
                    }
                    // Menos de 700 MB libres: se purga la parte anterior
                    if (freeBytes < 700L * 1024 * 1024) {
                        Log.w(
                            TAG,
                            "[V2_STORAGE_GUARD] Espacio libre bajo (${freeBytes / (1024L * 1024L)} MB < 700MB) al avanzar a parte $nextPartIndex. Purgando parte previa $previousPartIndex en TDLib..."
                        )
                        // If manifest_id is missing, the manifest is unknown or the index is out
                        // of range, nothing is purged.
                        val manifestId = session.parameters["manifest_id"]?.firstOrNull()
                        val manifest = if (manifestId != null) MultipartSessionRegistry.getManifest(manifestId) else null
                        val previousPart = manifest?.parts?.getOrNull(previousPartIndex)
                        if (previousPart != null) {
                            try {
                                // Cancels the download first, then sends DeleteFile with no result
                                // handler, then removes local leftovers. Errors are swallowed so
                                // that advancing to the next part is not interrupted.
                                clientManager.cancelDownload(previousPart.fileId)
                                clientManager.client?.send(TdApi.DeleteFile(previousPart.fileId), null)
                                purgeLocalFileIfPresent(previousPart.fileId)
                            } catch (e: Exception) {
                            }
                        }
                    }
                },
                onPartProgress = { partFileId, partIndex ->
                    var freeBytes = Long.MAX_VALUE
                    try {
                        freeBytes = StatFs(context.filesDir.absolutePath).availableBytes
                    } catch (e: Exception) {
                    }
                    // Menos de 500 MB libres: se evalúa la purga rodante
                    if (freeBytes < 500L * 1024 * 1024) {
                        // Falls back to 0 when the part is absent from fileDownloadMap.
                        // MultipartTdlibGuard decides whether a purge happens and which fileId it
                        // hands to the lambda.
                        val downloadedSize = clientManager.fileDownloadMap[partFileId]?.local?.downloadedSize ?: 0L
                        MultipartTdlibGuard.checkAndExecuteRollingPurge(
                            partFileId,
                            partIndex,
                            freeBytes,
                            downloadedSize
                        ) { purgeFileId ->
                            try {
                                // This path deletes through clientManager.deleteFile, while the
                                // part-advance callback sends TdApi.DeleteFile directly.
                                clientManager.cancelDownload(purgeFileId)
                                clientManager.deleteFile(purgeFileId)
                                purgeLocalFileIfPresent(purgeFileId)
                                Log.i(TAG, "[V2_STORAGE_GUARD] Purga rodante ejecutada con éxito para fileId=$purgeFileId (parte $partIndex)")
                            } catch (e: Exception) {
                                Log.w(TAG, "[V2_STORAGE_GUARD] Error en purga rodante para fileId=$purgeFileId: ${e.message}")
                            }
                        }
                    }
                },
                fetcherFactory = { _ ->
                    val reader = TelegramRangeReader(clientManager)
                    object : TelegramPartRangeFetcher {
                        // Each fetcher from the factory owns its own TelegramRangeReader.
                        // localOffset is passed through as the offset inside that part's file, and
                        // a null read result is returned unchanged.
                        override suspend fun fetchRange(fileId: Int, localOffset: Long, length: Long, priority: Int): ByteArray? {
                            return reader.readSegment(
                                fileId,
                                offset = localOffset,
                                length = length,
                                priority = priority
                            )
                        }
                    }
                }
            )
        }

        if (uri.startsWith("/stream") || uri.startsWith("/video")) {
            val params = session.parameters
            val fileIdParam = params["file_id"]?.firstOrNull()
            // The query parameter file_id wins, and the last path segment is the fallback.
            // "/stream/12345" gives 12345. "/stream?file_id=abc" fails both, since the last
            // segment is "stream", and gets 400.
            val fileId = fileIdParam?.toIntOrNull() ?: uri.substringAfterLast("/").toIntOrNull()
            
            if (fileId == null || fileId == 0) {
                return newFixedLengthResponse(
                    Response.Status.BAD_REQUEST,
                    MIME_PLAINTEXT,
                    "Parámetro 'file_id' faltante o inválido"
                )
            }

            val sizeStr = params["size"]?.firstOrNull()
            // A missing or unparsable size becomes 0, which triggers the lookups below.
            val videoSize = sizeStr?.toLongOrNull() ?: 0L
            // The default name ends in ".mkv", so the suffix rule labels such requests Matroska.
            val fileName = params["name"]?.firstOrNull() ?: "video.mkv"

            var remoteSize = videoSize
            if (remoteSize <= 0) {
                val file = clientManager.fileDownloadMap[fileId]
                if (file != null) {
                    // Uses the known size when it is positive, otherwise TDLib's expected size.
                    remoteSize = if (file.size > 0) file.size.toLong() else file.expectedSize.toLong()
                }
            }

            if (remoteSize <= 0) {
                // Blocks the request thread for up to 2 seconds. If client is null, no callback
                // runs, the latch is never released and the wait always lasts the full 2 seconds.
                val latch = CountDownLatch(1)
                var fetchedSize = 0L
                clientManager.client?.send(TdApi.GetFile(fileId)) { result ->
                    if (result is TdApi.File) {
                        fetchedSize = if (result.size > 0) result.size.toLong() else result.expectedSize.toLong()
                    }
                    latch.countDown()
                }
                try {
                    // The answer only raises remoteSize, so it never lowers a size already known,
                    // and one that comes after the wait is not read.
                    if (latch.await(2, TimeUnit.SECONDS) && fetchedSize > remoteSize) {
                        remoteSize = fetchedSize
                    }
                } catch (e: Exception) {
                }
            }

            // Reached only when the query, the download map and GetFile all failed to give a
            // positive size.
            if (remoteSize <= 0) {
                Log.e(TAG, "No se pudo determinar remoteSize para fileId $fileId (archivo no encontrado o eliminado en Telegram)")
                return newFixedLengthResponse(
                    Response.Status.NOT_FOUND,
                    MIME_PLAINTEXT,
                    "Archivo de video no encontrado en Telegram (404)"
                )
            }

            val mimeType = detectMimeType(fileName, fileId)
            val rangeHeader = session.headers["range"]
            var start = 0L
            var end = remoteSize - 1
            // Worked with remoteSize 1000: "bytes=-200" gives 800–999, "bytes=500-" gives 500–999,
            // "bytes=900-2000" clamps to 900–999, and "bytes=1000-" is answered with 416. Without
            // a Range header, the range stays 0 to remoteSize−1.
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                val rangeValue = rangeHeader.substring("bytes=".length).trim()
                if (rangeValue.startsWith("-")) {
                    val suffixLength = rangeValue.substring(1).trim().toLongOrNull() ?: -1L
                    if (suffixLength <= 0) {
                        val response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                        response.addHeader("Content-Range", "bytes */$remoteSize")
                        response.addHeader("Accept-Ranges", "bytes")
                        return response
                    }
                    // A suffix longer than the file clamps the start to 0, so "bytes=-5000" on
                    // 1000 bytes gives 0–999.
                    start = maxOf(0L, remoteSize - suffixLength)
                    end = remoteSize - 1
                } else {
                    val rangeParts = rangeValue.split("-")
                    // An unparsable start becomes 0 and an unparsable end becomes the last byte.
                    start = rangeParts[0].trim().toLongOrNull() ?: 0L
                    end = if (rangeParts.size > 1 && rangeParts[1].trim().isNotEmpty()) {
                        rangeParts[1].trim().toLongOrNull() ?: (remoteSize - 1)
                    } else {
                        remoteSize - 1
                    }
                }
                if (end >= remoteSize) end = remoteSize - 1
                // After the end is clamped, a start past the file, past the end or below zero gets
                // 416.
                if (start >= remoteSize || start > end || start < 0) {
                    val response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "")
                    response.addHeader("Content-Range", "bytes */$remoteSize")
                    response.addHeader("Accept-Ranges", "bytes")
                    return response
                }
            }

            // Without a Range header this equals remoteSize, because start is 0 and end is
            // remoteSize−1.
            val contentLength = end - start + 1
            val requestMethod = session.method
            val totalMb = remoteSize / (1024L * 1024L)
            Log.d(
                TAG,
                "Petición V2 ${requestMethod} Range: bytes=$start-$end (${contentLength} bytes) | Total: ${totalMb} MB | fileId: $fileId"
            )

            // Si el player ha enviado un HEAD request, simplemente retornamos metadatos sin iniciar ninguna sesión
            if (session.method == Method.HEAD) {
                // HEAD returns the same status and headers as GET with an empty body and the
                // declared length. It returns before the session map is touched, so no
                // StreamingSession is created.
                val dummyStream = ByteArrayInputStream(ByteArray(0))
                val response = if (rangeHeader != null) {
                    val res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, dummyStream, contentLength)
                    res.addHeader("Content-Range", "bytes $start-$end/${remoteSize}")
                    res.addHeader("Accept-Ranges", "bytes")
                    res.addHeader("Connection", "keep-alive")
                    res
                } else {
                    val res = newFixedLengthResponse(Response.Status.OK, mimeType, dummyStream, remoteSize)
                    res.addHeader("Accept-Ranges", "bytes")
                    res.addHeader("Connection", "keep-alive")
                    res
                }
                return response
            }

            // Resto de métodos: procedemos a crear o reutilizar la sesión activa
            val currentSession = sessions.compute(fileId) { _, existing ->
                if (existing != null && !existing.isClosed) {
                    // An open session is reused across range requests for the same fileId.
                    // ConcurrentHashMap.compute runs this block atomically per key, so concurrent
                    // requests for the same file get one instance.
                    existing
                } else {
                    // A closed or absent session is replaced by a fresh one with new metrics.
                    val metrics = StreamingMetrics(fileId, remoteSize)
                    StreamingSession(fileId, remoteSize, fileName, segmentCache, clientManager, metrics)
                }
            }!!.apply {
                // Gives a reused session the size when it had none recorded.
                if (remoteSizeBytes <= 0 && remoteSize > 0) {
                    remoteSizeBytes = remoteSize
                }
            }

            val timingRange = rangeHeader ?: "bytes=0-"
            PlaybackStartupProfiler.markT4(timingRange)
            // True only for files over 32 MiB whose requested start falls in the last 16 MiB. For
            // a 100 MiB file, a start at 90 MiB qualifies (90 ≥ 84), while files of 32 MiB or less
            // never do.
            val isMoovProbe = remoteSize > 32L * 1024 * 1024 && start >= remoteSize - 16L * 1024 * 1024
            // During startup, a tail request switches probing on at its start, and the next
            // non-tail request switches it off. Once startup is over, each request marks playback
            // as started.
            if (currentSession.isStartupPhase()) {
                if (isMoovProbe) {
                    currentSession.activateStartupProbing(start)
                } else if (currentSession.isStartupProbingActive && !isMoovProbe) {
                    currentSession.finishStartupProbing("Petición de reproducción normal recibida en bytes=$start-$end")
                }
            } else {
                currentSession.markPlaybackStarted()
            }
            // Called for every non-HEAD request, after the startup state has been updated.
            currentSession.onSeek(start)

            // The stream is read lazily by NanoHTTPD while it writes the body, after this method
            // has returned.
            val stream = SegmentedInputStream(currentSession, start, end)
            val response = if (rangeHeader != null) {
                val res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, stream, contentLength)
                res.addHeader("Content-Range", "bytes $start-$end/${remoteSize}")
                res.addHeader("Accept-Ranges", "bytes")
                res.addHeader("Connection", "keep-alive")
                res
            } else {
                // Without a Range header the full file is sent as 200 with remoteSize as its
                // length.
                val res = newFixedLengthResponse(Response.Status.OK, mimeType, stream, remoteSize)
                res.addHeader("Accept-Ranges", "bytes")
                res.addHeader("Connection", "keep-alive")
                res
            }
            return response
        }
        
        // Any path other than the stream and video prefixes ends here.
        return newFixedLengthResponse(
            Response.Status.NOT_FOUND,
            MIME_PLAINTEXT,
            "Endpoint desconocido V2: $uri"
        )
    }

    /**
     * InputStream que enlaza la sesión dinámica de streaming segmentada con el consumidor de NanoHTTPD.
     */
    inner class SegmentedInputStream(
        val session: StreamingSession,
        private val startPos: Long,
        private val endPos: Long
    ) : InputStream() {

        /**
         * currentPos is an absolute file offset. The last fetched segment is kept so that reads
         * inside the same segment do not call getSegment again.
         */
        private var currentPos = startPos
        private var currentSegmentData: ByteArray? = null
        private var currentSegmentIndex: Long = -1L
        private val singleByteBuf = ByteArray(1)

        /**
         * Goes through the buffered read and masks the byte, so the value 0xFF comes back as 255
         * rather than being confused with end of stream (-1).
         */
        override fun read(): Int {
            val bytesRead = read(singleByteBuf, 0, 1)
            return if (bytesRead > 0) {
                singleByteBuf[0].toInt() and 0xFF
            } else {
                -1
            }
        }

        /**
         * Returns at most up to the end of the current segment, so a read that crosses a segment
         * boundary returns a short count and the caller reads again.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (currentPos > endPos) {
                return -1
            }
            // A session closed mid-transfer raises an IOException, which ends the body that
            // NanoHTTPD is writing.
            if (session.isClosed) {
                throw IOException("Sesión de streaming cerrada")
            }

            val maxRead = len
            val remaining = endPos - currentPos + 1
            // Limits the read to what is left of the range. With endPos 999, currentPos 990 and
            // len 8192, it reads 10 bytes.
            val actualReadLen = (if (remaining > maxRead) maxRead.toLong() else remaining).toInt()
            
            if (actualReadLen <= 0) return -1

            // With 1,048,576-byte segments, position 2,621,440 gives index 2 and offset 524,288.
            val index = currentPos / session.segmentSizeBytes
            val offsetInSeg = (currentPos % session.segmentSizeBytes).toInt()

            // Cargar el segmento si cambia el índice o no hay datos
            var segmentData = currentSegmentData
            if (currentSegmentIndex != index || segmentData == null) {
                PlaybackStartupProfiler.markT5(index)
                // runBlocking lets the suspending getSegment run on NanoHTTPD's blocking writer
                // thread. A null result, whether from the 22-second timeout or from getSegment
                // itself, aborts the body with an IOException.
                val seg = runBlocking {
                    withTimeoutOrNull(22_000L) {
                        session.getSegment(index)
                    }
                }
                if (seg == null) {
                    throw IOException("Segmento $index no disponible tras timeout de espera (22s)")
                }
                currentSegmentData = seg
                currentSegmentIndex = index
                segmentData = seg
            }

            // A segment shorter than the computed offset raises an error instead of returning zero
            // bytes.
            val availableInSeg = segmentData.size - offsetInSeg

            if (availableInSeg <= 0) {
                throw IOException("Segmento $index truncado o menor de lo esperado ($offsetInSeg >= ${segmentData.size})")
            }

            // Copies no more than the request allows and no more than the segment holds.
            val copyLen = minOf(actualReadLen, availableInSeg)

            // Copia de datos mediante System.arraycopy
            System.arraycopy(segmentData, offsetInSeg, b, off, copyLen)

            currentPos += copyLen
            // Updated on every copied chunk, which keeps the close methods from closing anything
            // for 20 seconds after the last read.
            lastStreamReadTimeMs = System.currentTimeMillis()
            // Informa a la sesión del nuevo offset de lectura
            session.updateReadOffset(currentPos)
            PlaybackStartupProfiler.markT6(copyLen)
            return copyLen
        }

        /**
         * Drops only the cached segment. The session stays in the map for later requests.
         */
        override fun close() {
            currentSegmentData = null
        }
    }

    /**
     * Every failure becomes a 500 with an empty body; only the log level differs. Exceptions
     * thrown later, while NanoHTTPD copies a SegmentedInputStream body, happen after this method
     * has returned, so these handlers cover only work done inside handleServe.
     */
    override fun serve(session: IHTTPSession): Response {
        return try {
            handleServe(session)
        } catch (e: SocketException) {
            Log.d(TAG, "SocketException esperado en V2 (ExoPlayer canceló por seek): ${e.message}")
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "")
        } catch (e: IOException) {
            val msg = e.message ?: ""
            // The match ignores case. Only these three messages are logged at debug level, and any
            // other IOException is logged as a warning.
            if (msg.contains("Broken pipe", true) || msg.contains("Connection reset", true) || msg.contains("Socket closed", true)) {
                Log.d(TAG, "Conexión de stream cerrada normalmente por ExoPlayer: $msg")
            } else {
                Log.w(TAG, "IOException en V2: $msg")
            }
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "")
        } catch (e: Exception) {
            Log.e(TAG, "Error general en serve V2: ${e.message}", e)
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "")
        }
    }

    /**
     * Deletes the path TDLib reports, then scans six directories for names starting with
     * "<fileId>.". For fileId 42 this removes "42.mp4" but not "420.mp4", because the dot is part
     * of the prefix. Failures and the results of delete are ignored.
     */
    private fun purgeLocalFileIfPresent(fileId: Int) {
        try {
            val localPath = clientManager.getLocalFilePath(fileId)
            if (localPath != null) {
                val file = File(localPath)
                if (file.exists()) {
                    file.delete()
                }
            }

            val tdlibRoot = StorageUtils.getBestMediaDirectory(context)
            val suspiciousDirs = listOf(
                File(context.filesDir, "tdlib/temp"),
                File(context.filesDir, "tdlib/documents"),
                File(context.cacheDir, "tdlib_media/temp"),
                File(context.cacheDir, "tdlib_media/documents"),
                File(tdlibRoot, "temp"),
                File(tdlibRoot, "documents")
            )

            for (dir in suspiciousDirs) {
                if (!dir.exists()) continue
                dir.listFiles { _, name -> name.startsWith("$fileId.") }
                    ?.forEach { file ->
                        file.delete()
                    }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Cierra la sesión activa de un fileId.
     */
    fun closeSession(fileId: Int) {
        // The timestamp is shared by all streams, so a read on any file in the last 20 seconds,
        // such as one 5 seconds ago, keeps this call from closing a session.
        val timeSinceLastRead = System.currentTimeMillis() - lastStreamReadTimeMs
        val isRecentRead = timeSinceLastRead < 20_000L
        if (isExternalPlaybackActive || isRecentRead) {
            Log.i(TAG, "closeSession($fileId) ignorado: reproducción externa (VLC) o streaming activo hace ${timeSinceLastRead}ms")
            return
        }

        // Al cerrar explícitamente una sesión, cerramos también su canal del pool
        TelegramFileChannelPool.closeChannel(fileId)
        // The channel is closed before the session is removed and closed. A later request for this
        // fileId creates a new session.
        sessions.remove(fileId)?.close()
    }

    /**
     * Cierra todas las sesiones activas de V2.
     */
    fun closeAllSessions() {
        // Same guard as closeSession. When it passes, sessions are closed, the map is cleared,
        // pool channels are closed and then every manifest is torn down.
        val timeSinceLastRead = System.currentTimeMillis() - lastStreamReadTimeMs
        val isRecentRead = timeSinceLastRead < 20_000L
        if (isExternalPlaybackActive || isRecentRead) {
            Log.i(TAG, "closeAllSessions ignorado: reproducción externa (VLC) o streaming activo hace ${timeSinceLastRead}ms")
            return
        }

        sessions.values.forEach { it.close() }
        sessions.clear()
        TelegramFileChannelPool.closeAll()
        // Each manifest goes through closeMultipartSession, so its parts are also deleted from
        // TDLib and from disk.
        MultipartSessionRegistry.getAllManifestIds().forEach { closeMultipartSession(it) }
    }

    /**
     * Cancela y elimina las partes de telegram asociadas a un manifiesto multi-part.
     */
    fun closeMultipartSession(manifestId: String) {
        // Has no playback guard, so a direct call always tears down. An unknown manifest skips
        // part cleanup but is still closed in the registry.
        val manifest = MultipartSessionRegistry.getManifest(manifestId)
        if (manifest != null) {
            Log.i(TAG, "closeMultipartSession($manifestId): cancelando y eliminando ${manifest.parts.size} partes en TDLib")
            for (part in manifest.parts) {
                try {
                    TelegramFileChannelPool.closeChannel(part.fileId)
                    clientManager.cancelDownload(part.fileId)
                    // The DeleteFile result is only logged, and an exception on one part does not
                    // stop cleanup of the others.
                    clientManager.client?.send(TdApi.DeleteFile(part.fileId)) { result ->
                        logDeleteFileResult(part, result)
                    }
                    purgeLocalFileIfPresent(part.fileId)
                } catch (e: Exception) {
                }
            }
        }
        // Runs whether or not the manifest was found.
        MultipartSessionRegistry.closeSession(manifestId)
    }

    /**
     * Recupera una sesión activa por fileId.
     */
    fun getSession(fileId: Int): StreamingSession? = sessions[fileId]
}
