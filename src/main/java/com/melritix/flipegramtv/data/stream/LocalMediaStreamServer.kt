/*
 * Streams a TDLib file over a loopback HTTP server while the file is still downloading. serve
 * takes the numeric file id from the last path segment and starts the download. It then collects
 * the expected size and local path from the service's cached map and from a GetFile reply, and
 * waits for the file to reach 512 KB on disk. It answers with a full or byte-range response whose
 * body is a ProgressiveFileInputStream. That stream blocks each read until the requested position
 * lies inside the run TDLib has downloaded, and it asks the service to prioritize that position.
 */
package com.melritix.flipegramtv.data.stream

import android.util.Log
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import org.drinkless.tdlib.TdApi

class LocalMediaStreamServer(
    port: Int = 8899,
    private val telegramService: RealTelegramService
) : NanoHTTPD("127.0.0.1", port) {

    private val TAG = "TeveFlipeStream"

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri
        // For a path like /stream/42 this gives 42. A non-numeric last segment gives null and a
        // 404.
        val fileId = uri.substringAfterLast("/").toIntOrNull()

        if (fileId == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "File ID inválido")
        }

        Log.d(TAG, "Petición de streaming para fileId: $fileId")

        // The download starts before the size and path lookups, so TDLib can assign a local path
        // while the code below waits.
        telegramService.startFileDownload(fileId)

        // Obtención esperada de tamaño total y ruta de disco
        var totalSizeExpected: Long = 0
        var localFilePath: String? = null

        val cachedFile = telegramService.fileDownloadMap[fileId]
        if (cachedFile != null) {
            // size is used when it is positive; otherwise expectedSize is used. A non-positive
            // result leaves totalSizeExpected at 0, meaning unknown.
            val size = if (cachedFile.size > 0) cachedFile.size.toLong() else cachedFile.expectedSize.toLong()
            if (size > 0) totalSizeExpected = size
            if (cachedFile.local.path.isNotEmpty()) {
                localFilePath = cachedFile.local.path
            }
        }

        // Esperar al menos a obtener su información básica rápidamente
        val latch = CountDownLatch(1)
        var replySize: Long = 0
        var replyPath: String? = null
        // replySize and replyPath are written on the callback thread and read only after await
        // returns true. If client is null, no callback runs and the await times out after 2 s,
        // keeping the cached values.
        telegramService.client?.send(TdApi.GetFile(fileId)) { res ->
            if (res is TdApi.File) {
                replySize = if (res.size > 0) res.size.toLong() else res.expectedSize.toLong()
                if (res.local.path.isNotEmpty()) {
                    replyPath = res.local.path
                }
            }
            latch.countDown()
        }
        if (latch.await(2, TimeUnit.SECONDS)) {
            // The larger of the cached and replied sizes wins, and the replied path replaces the
            // cached one.
            if (replySize > totalSizeExpected) totalSizeExpected = replySize
            if (replyPath != null) localFilePath = replyPath
        }

        // Si aún no tenemos ruta de disco, esperar un poco más pasivamente
        if (localFilePath == null) {
            localFilePath = telegramService.getLocalFilePath(fileId)
        }

        var retries = 0
        // Polls 25 times at 150 ms, about 3.75 s more, before answering 404.
        while (localFilePath == null && retries < 25) {
            Thread.sleep(150)
            localFilePath = telegramService.getLocalFilePath(fileId)
            retries++
        }

        if (localFilePath == null) {
            Log.e(TAG, "Telegram no asignó ruta local para fileId: $fileId")
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No se pudo obtener archivo")
        }

        val file = File(localFilePath!!)

        // Esperar un fragmento mínimo de descarga base (512KB) antes de servir el reproductor
        var minRequiredWaitRetries = 0
        // Waits up to 40 × 150 ms, or 6 s. A finished file smaller than 512 KB still waits the
        // full 6 s before it is served.
        while ((!file.exists() || file.length() < 512 * 1024L) && minRequiredWaitRetries < 40) {
            Thread.sleep(150)
            minRequiredWaitRetries++
        }

        // Recalcular con el valor actual en disco por si TDLib no reportó el peso final
        val currentOnDiskSize = if (file.exists()) file.length() else 0L
        // If TDLib reported no size (0) and 700000 bytes are on disk, the headers announce 700000
        // bytes.
        val totalLength = max(totalSizeExpected, currentOnDiskSize)

        Log.d(TAG, "Ruta: $localFilePath, en disco: $currentOnDiskSize bytes, totalReal: $totalSizeExpected, header: $totalLength")

        // A 503 means the path exists but holds no bytes yet.
        if (!file.exists() || currentOnDiskSize == 0L) {
            return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_PLAINTEXT, "Buffering...")
        }

        val rangeHeader = session.headers["range"]
        // The type comes from the .mkv extension alone; any other file is labelled MP4.
        val mime = if (localFilePath!!.endsWith(".mkv")) "video/x-matroska" else "video/mp4"

        try {
            if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                // "bytes=100-199" splits into ["100","199"]. "bytes=100-" gives ["100",""], so the
                // end becomes the last byte.
                val parts = rangeHeader.substring(6).split("-")
                // "bytes=-500" asks for the last 500 bytes.
                val suffix = parts[0].isEmpty() && parts.size > 1 && parts[1].isNotEmpty()
                // With totalLength 1000, "bytes=-500" gives start 500 and end 999, which is 500
                // bytes.
                val start = if (suffix) max(0L, totalLength - (parts[1].toLongOrNull() ?: 0L)) else parts[0].toLongOrNull() ?: 0L
                // The end is clamped to totalLength - 1. An unparseable end falls back to the last
                // byte.
                val end = min(totalLength - 1, if (!suffix && parts.size > 1 && parts[1].isNotEmpty()) {
                    parts[1].toLongOrNull() ?: (totalLength - 1)
                } else {
                    totalLength - 1
                })

                val rangeLength = end - start + 1
                // A start beyond end makes rangeLength negative, so it is clamped to 0.
                val contentLength = max(0L, rangeLength)

                // The supplier reads the service map on each call, so the stream sees completion
                // as soon as the map records it.
                val inputStream = ProgressiveFileInputStream(
                    file = file,
                    startPos = start,
                    endPos = end,
                    isCompletedSupplier = {
                        val f = telegramService.fileDownloadMap[fileId]
                        f?.local?.isDownloadingCompleted == true
                    },
                    fileId = fileId,
                    telegramService = telegramService
                )

                val response = newFixedLengthResponse(
                    Response.Status.PARTIAL_CONTENT,
                    mime,
                    inputStream,
                    contentLength
                )
                // totalLength here may be the on-disk size when TDLib reported no size.
                response.addHeader("Content-Range", "bytes $start-$end/$totalLength")
                response.addHeader("Content-Length", contentLength.toString())
                response.addHeader("Accept-Ranges", "bytes")

                return response
            } else {
                // With no Range header, or a unit other than bytes, the whole file is sent from
                // offset 0.
                val start = 0L
                val end = totalLength - 1

                val inputStream = ProgressiveFileInputStream(
                    file = file,
                    startPos = start,
                    endPos = end,
                    isCompletedSupplier = {
                        val f = telegramService.fileDownloadMap[fileId]
                        f?.local?.isDownloadingCompleted == true
                    },
                    fileId = fileId,
                    telegramService = telegramService
                )

                val response = newFixedLengthResponse(
                    Response.Status.OK,
                    mime,
                    inputStream,
                    totalLength
                )
                response.addHeader("Content-Length", totalLength.toString())
                response.addHeader("Accept-Ranges", "bytes")

                return response
            }
        } catch (e: Exception) {
            // Errors while building the stream end up here, such as RandomAccessFile failing to
            // open the file. They return a 500 carrying the message.
            Log.e(TAG, "Error sirviendo stream: ${e.message}")
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.message ?: "Error de stream")
        }
    }

    /**
     * Reads the inclusive range startPos..endPos from a file TDLib is still writing. currentPos
     * advances only by the bytes actually read.
     */
    class ProgressiveFileInputStream(
        private val file: File,
        private val startPos: Long,
        private val endPos: Long,
        private val isCompletedSupplier: () -> Boolean,
        private val fileId: Int,
        private val telegramService: RealTelegramService
    ) : InputStream() {
        /**
         * The file is opened in the constructor, so a failure to open it throws inside serve.
         */
        private val raf: RandomAccessFile = RandomAccessFile(file, "r")
        private var currentPos: Long = startPos
        private val totalToRead: Long = endPos - startPos + 1

        override fun read(): Int {
            val b = ByteArray(1)
            val bytesRead = read(b, 0, 1)
            // Masking to 0..255 keeps a 0xFF byte from being returned as -1, which means end of
            // stream.
            return if (bytesRead > 0) b[0].toInt() and 0xFF else -1
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (currentPos > endPos) return -1

            val totalRemaining = endPos - currentPos + 1
            // With endPos 999, currentPos 990 and len 8192, only 10 bytes are requested.
            val readLength = min(totalRemaining, len.toLong()).toInt()

            val initialFile = telegramService.fileDownloadMap[fileId]
            var downloadOffset = initialFile?.local?.downloadOffset ?: 0L
            // downloadedEnd is exclusive. An offset of 1000 and a prefix of 500 make bytes
            // 1000..1499 readable.
            var downloadedEnd = downloadOffset + (initialFile?.local?.downloadedPrefixSize ?: 0L)

            // Esperar a que TDLib descargue los bytes pedidos, priorizando la posición actual
            var waitCycles = 0
            // The readable data is the run TDLib has on disk from its download offset, so this
            // waits while currentPos is outside it. The cap is 600 × 100 ms, about 60 s.
            while ((currentPos < downloadOffset || currentPos >= downloadedEnd) && !isCompletedSupplier() && waitCycles < 600) {
                if (waitCycles == 0 || waitCycles % 20 == 0) {
                    // Reprioritizes on the first cycle and then every 20 cycles, about every 2 s.
                    telegramService.prioritizeDownload(fileId, currentPos)
                }
                
                Thread.sleep(100)
                val f = telegramService.fileDownloadMap[fileId]
                downloadOffset = f?.local?.downloadOffset ?: 0L
                downloadedEnd = downloadOffset + (f?.local?.downloadedPrefixSize ?: 0L)
                waitCycles++
            }

            // Once the download is complete, the read can reach endPos. Before that, it stops at
            // the end of the downloaded run.
            val maxCanRead = if (isCompletedSupplier()) {
                (endPos - currentPos + 1)
            } else if (currentPos >= downloadOffset) {
                // In the example above, a read at currentPos 1200 may take up to 300 bytes.
                downloadedEnd - currentPos
            } else {
                0L
            }

            // If the download is incomplete and nothing is readable after the wait, the read
            // throws, which cuts the HTTP body short.
            if (maxCanRead <= 0) {
                if (isCompletedSupplier()) {
                    return -1
                } else {
                    throw IOException("Telegram download buffer underflow en pos ${currentPos} de ${endPos}")
                }
            }

            val amountToRead = min(readLength.toLong(), maxCanRead).toInt()

            // Seek and read run together under the lock. The file position is set from currentPos
            // on every call rather than kept by raf.
            return synchronized(raf) {
                raf.seek(currentPos)
                val bytesRead = raf.read(b, off, amountToRead)
                if (bytesRead > 0) {
                    currentPos += bytesRead
                }
                bytesRead
            }
        }

        /**
         * Errors from closing the file are ignored.
         */
        override fun close() {
            try {
                raf.close()
            } catch (e: Exception) {}
        }
    }
}
