/*
 * Reads a byte range of a TDLib file into a new buffer by asking TDLib to download that range and
 * then polling until the downloaded prefix covers it. On each poll, available bytes are copied
 * from the local file through TelegramFileChannelPool, with a path resync on a short read, and any
 * gap is filled with ReadFilePart chunks. cancel sets a shared flag and cancels the Job of the
 * latest readSegment; the flag is never cleared in this class, so later reads on the same instance
 * return null at once. StreamingMetrics, when given, receives timings, fallbacks, resyncs and
 * cancellations.
 */
package com.melritix.flipegramtv.data.stream.v2

import android.util.Log
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.TdApi

/**
 * Lector de rangos de archivos de Telegram (TDLib).
 * Usa lecturas locales vía [TelegramFileChannelPool] y, como respaldo, ReadFilePart.
 */
class TelegramRangeReader(private val clientManager: TelegramClientManager) {

    companion object {
        private const val TAG = "TelegramRangeReaderV2"
        /**
         * Upper bound of each ReadFilePart chunk in the fallback loop (1 MiB).
         */
        private const val TD_PART_MAX_BYTES = 1024 * 1024L
        /**
         * Default overall limit for readSegment, measured from its start time and not per chunk.
         */
        private const val READ_TIMEOUT_MS = 30_000L
    }

    /**
     * Set only by cancel; once true, every loop in readSegment stops and returns null.
     */
    private val isCancelled = AtomicBoolean(false)
    /**
     * True only while the copy block of readSegment runs; the finally block resets it even on
     * exceptions or cancellation.
     */
    val isReadingPart = AtomicBoolean(false)
    /**
     * Overwritten by each readSegment call, so cancel reaches only the most recent read.
     */
    private var activeJob: kotlinx.coroutines.Job? = null

    fun cancel(
        fileId: Int,
        metrics: StreamingMetrics? = null,
        oldOffset: Long = -1L,
        reason: String = "CANCELLED",
        pendingParts: Int = 0,
        cacheSize: Int = 0
    ) {
        // compareAndSet lets only the first cancel act; later calls log and record nothing,
        // whatever fileId they pass.
        if (isCancelled.compareAndSet(false, true)) {
            Log.d(TAG, "Cancelando lectura activa local para fileId: $fileId (reason: $reason)")
            activeJob?.cancel()
            metrics?.recordDownloadCancelled()
            metrics?.logCancel(fileId, oldOffset, reason, pendingParts, cacheSize)
        }
    }

    /**
     * Lee un segmento del archivo vía FileChannel o, como respaldo, mediante ReadFilePart de TDLib.
     * Devuelve null si se cancela, se agota el tiempo o la longitud no es positiva.
     */
    suspend fun readSegment(
        fileId: Int,
        segmentIndex: Long = -1L,
        offset: Long,
        length: Long,
        metrics: StreamingMetrics? = null,
        priority: Int = 32,
        timeoutMs: Long = READ_TIMEOUT_MS
    ): ByteArray? = withContext(Dispatchers.IO) {
        // A non-positive length returns before any DownloadFile request is sent.
        if (isCancelled.get() || length <= 0L) return@withContext null
        activeJob = coroutineContext[Job]

        val startTime = System.currentTimeMillis()
        Log.d(TAG, "Solicitando segmento remoto fileId=$fileId, offset=$offset, length=$length (${length/1024} KB), priority=$priority")

        // Solicitar a TDLib la descarga del rango pedido
        clientManager.client?.send(TdApi.DownloadFile(fileId, priority, offset, length, false)) { obj ->
            if (obj is TdApi.File) {
                // Keeps TDLib's latest File state in the shared map keyed by fileId; errors are
                // only logged, and polling continues until timeout.
                clientManager.fileDownloadMap[fileId] = obj
            } else if (obj is TdApi.Error) {
                Log.w(TAG, "DownloadFile TDLib error (fileId=$fileId, offset=$offset): ${obj.code} - ${obj.message}")
            }
        }

        // The buffer is filled in order from index 0, with currentBytesCopied marking how much of
        // the segment is already present.
        val resultBuffer = ByteArray(length.toInt())
        var currentBytesCopied = 0
        var ttfb = -1L
        var refreshCounter = 0

        while (coroutineContext.isActive && !isCancelled.get()) {
            val elapsedMs = System.currentTimeMillis() - startTime
            if (elapsedMs > timeoutMs) {
                Log.w(TAG, "Timeout esperando segmento remoto fileId=$fileId, offset=$offset tras ${timeoutMs}ms")
                return@withContext null
            }

            // Polling always resumes at the first missing byte, so bytes already copied are never
            // read twice.
            val expectedStart = offset + currentBytesCopied
            val prefixAtExpected = clientManager.getDownloadedPrefixSize(fileId, expectedStart)

            if (prefixAtExpected > 0) {
                isReadingPart.set(true)
                try {
                    val bytesRemaining = length - currentBytesCopied
                    // Example: length 512 KiB, 128 KiB copied and a 1 MiB prefix available gives
                    // 384 KiB to copy.
                    val bytesToCopy = minOf(prefixAtExpected, bytesRemaining)

                    // A missing path is refreshed once; if it is still null, the code goes
                    // straight to the ReadFilePart fallback.
                    var localPath = clientManager.getLocalFilePath(fileId)
                    if (localPath == null) {
                        localPath = clientManager.refreshAndGetLocalFilePath(fileId)
                    }

                    var fileChannelSuccess = false

                    if (localPath != null && bytesToCopy > 0) {
                        val bytesRead = readViaFileChannelWithResync(
                            fileId,
                            localPath, 
                            expectedStart, 
                            resultBuffer, 
                            currentBytesCopied, 
                            bytesToCopy.toInt(),
                            metrics
                        )

                        if (bytesRead > 0) {
                            if (currentBytesCopied == 0) ttfb = System.currentTimeMillis() - startTime
                            currentBytesCopied += bytesRead
                            // A partial read still advances the count, but it leaves
                            // fileChannelSuccess false so the rest is tried through ReadFilePart.
                            fileChannelSuccess = bytesRead >= bytesToCopy
                        }
                    }

                    // The fallback keeps reading only while TDLib reports downloaded bytes at the
                    // current position; it breaks on an empty prefix or an empty or null part,
                    // leaving the outer loop to wait.
                    if (!fileChannelSuccess && currentBytesCopied < length && coroutineContext.isActive && !isCancelled.get()) {
                        Log.i(TAG, "Fallback a ReadFilePart para fileId=$fileId offset=$expectedStart (disponible=$bytesToCopy, localPath=$localPath)")
                        metrics?.recordFileChannelFallback()
                        while (currentBytesCopied < length && coroutineContext.isActive && !isCancelled.get()) {
                            val curStart = offset + currentBytesCopied
                            val remainingPart = length - currentBytesCopied
                            val availablePart = clientManager.getDownloadedPrefixSize(fileId, curStart)
                            if (availablePart <= 0) break

                            // Example: 3 MiB available and 700 KiB remaining reads 700 KiB; 3 MiB
                            // remaining would be capped at 1 MiB.
                            val curChunkToRead = minOf(availablePart, minOf(TD_PART_MAX_BYTES, remainingPart))
                            val part = clientManager.readFilePart(fileId, curStart, curChunkToRead, 2000L)
                            if (part == null || part.isEmpty()) break

                            System.arraycopy(part, 0, resultBuffer, currentBytesCopied, part.size)
                            if (currentBytesCopied == 0) ttfb = System.currentTimeMillis() - startTime
                            currentBytesCopied += part.size
                            metrics?.recordReadFilePart()
                        }
                    }
                } finally {
                    isReadingPart.set(false)
                }
            }

            // Success is judged on the whole segment; partially filled buffers are never returned.
            if (currentBytesCopied >= length.toInt()) {
                val elapsed = System.currentTimeMillis() - startTime
                // Integer arithmetic: 524288 bytes in 250 ms gives 512 * 1000 / 250 = 2048 KB/s.
                val speedKbps = if (elapsed > 0) (length / 1024 * 1000) / elapsed else 0L
                val effectiveTtfb = if (ttfb >= 0L) ttfb else elapsed
                // Without a given index, one is derived from the offset, e.g. offset 2 MiB with
                // length 512 KiB gives 4.
                metrics?.logDownloadTime(if (segmentIndex >= 0) segmentIndex else (offset / length), effectiveTtfb, elapsed)
                Log.d(TAG, "Segmento fileId=$fileId offset=$offset descargado en ${elapsed}ms ($speedKbps KB/s, ttfb=${effectiveTtfb}ms)")
                val offsetMb = offset / (1024 * 1024)
                val lengthKb = length / 1024
                val speedMbps = String.format(java.util.Locale.US, "%.2f", speedKbps / 1024.0)
                Log.i("DIAG_STREAM_V2", "[SEGMENT_DOWNLOAD] fileId=$fileId offset=$offset (${offsetMb}MB) len=${lengthKb}KB in ${elapsed}ms -> $speedKbps KB/s ($speedMbps MB/s) | TTFB=${effectiveTtfb}ms")
                return@withContext resultBuffer
            }

            // Cada 20 iteraciones se vuelve a pedir a TDLib el rango pendiente
            refreshCounter++
            if (refreshCounter % 20 == 0) {
                // The repeated request covers only the missing tail and sends no result handler.
                val remainingLength = length - currentBytesCopied
                val nextStart = offset + currentBytesCopied
                clientManager.client?.send(TdApi.DownloadFile(fileId, priority, nextStart, remainingLength, false), null)
            }

            // Polls every 40 ms during the first 240 ms, then every 80 ms.
            val waitMs = if (System.currentTimeMillis() - startTime < 240) 40L else 80L
            delay(waitMs)
        }

        if (isCancelled.get()) {
            Log.d(TAG, "Lectura de segmento cancelada (Seek o cierre de sesión)")
        }
        return@withContext null
    }

    /**
     * Returns the number of bytes placed in targetBuffer at targetOffset, from 0 to length; a
     * count below length tells readSegment to fall back for the rest.
     */
    private fun readViaFileChannelWithResync(
        fileId: Int,
        path: String,
        offset: Long,
        targetBuffer: ByteArray,
        targetOffset: Int,
        length: Int,
        metrics: StreamingMetrics?
    ): Int {
        // A negative result is treated below as nothing read.
        var bytesRead = TelegramFileChannelPool.read(fileId, path, offset, targetBuffer, targetOffset, length)
        if (bytesRead == length) {
            metrics?.recordFileChannelRead(bytesRead.toLong())
            Log.i(TAG, "readViaFileChannel exitoso: fileId=$fileId pos=$offset len=$length")
            return bytesRead
        }

        Log.i(TAG, "Lectura FileChannel incompleta o fallida ($bytesRead de $length bytes). Intentando resincronizar path para fileId=$fileId...")
        
        metrics?.recordFileChannelResync()
        // Dropping the pooled channel makes the retry open the refreshed path instead of reusing
        // the old one.
        TelegramFileChannelPool.invalidate(fileId)
        val newPath = clientManager.refreshAndGetLocalFilePath(fileId)

        if (newPath != null) {
            val bytesAlreadyRead = if (bytesRead < 0) 0 else bytesRead
            val remainingLen = length - bytesAlreadyRead
            val remainingOffset = offset + bytesAlreadyRead

            val prefix = clientManager.getDownloadedPrefixSize(fileId, remainingOffset)
            // The retry runs only if TDLib reports the whole remainder downloaded, so it does not
            // read past the downloaded prefix.
            if (prefix >= remainingLen) {
                val bytesReadRetry = TelegramFileChannelPool.read(
                    fileId,
                    newPath,
                    remainingOffset,
                    targetBuffer,
                    targetOffset + bytesAlreadyRead,
                    remainingLen
                )
                if (bytesReadRetry == remainingLen) {
                    val totalRead = bytesAlreadyRead + bytesReadRetry
                    metrics?.recordFileChannelRead(totalRead.toLong())
                    Log.i(TAG, "Resincronización FileChannel exitosa para fileId=$fileId ($totalRead bytes)")
                    return totalRead
                }
            }
        }

        // If the retry is skipped or comes up short, only the first read's count is returned;
        // bytes the retry may have written past it are not counted and get overwritten by the
        // fallback.
        if (bytesRead > 0) return bytesRead
        return 0
    }
}
