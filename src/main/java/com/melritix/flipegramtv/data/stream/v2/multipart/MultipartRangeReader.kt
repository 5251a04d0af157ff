package com.melritix.flipegramtv.data.stream.v2.multipart

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Lee rangos de bytes de un archivo virtualmente unificado (**Película**) formado
 * por la concatenación de las partes de Telegram descritas en un [MultipartManifest].
 *
 * Un rango global puede cruzar la frontera entre una parte y la siguiente:
 * [MultipartManifest.resolveRange] lo divide en sub-rangos locales de cada parte,
 * que se leen en orden mediante [TelegramPartRangeFetcher] y se ensamblan en un
 * único `ByteArray` del tamaño pedido.
 *
 * - Una lectura siempre corre sobre [Dispatchers.IO] internamente, sin importar
 *   desde qué dispatcher se la llame.
 * - [cancel] interrumpe la lectura en curso (se comprueba antes de cada lectura
 *   parcial); [close] deja el lector cancelado de forma permanente.
 */
class MultipartRangeReader(
    val manifest: MultipartManifest,
    private val partFetcher: TelegramPartRangeFetcher,
    private val defaultTimeoutMs: Long = 60_000L,
) {
    private val isCancelled = AtomicBoolean(false)
    private val isClosed = AtomicBoolean(false)

    val totalSizeBytes: Long get() = manifest.totalSizeBytes
    val partCount: Int get() = manifest.parts.size

    /**
     * Lee hasta [length] bytes empezando en [globalOffset] (coordenadas de la
     * Película virtual entera). Si el rango pasa del final del archivo, se recorta
     * a los bytes disponibles.
     *
     * Devuelve `null` si el lector está cancelado o cerrado, si el rango no es
     * válido, o si la lectura falla (timeout, cancelación, parte no leída o
     * lectura incompleta).
     */
    suspend fun readGlobalRange(
        globalOffset: Long,
        length: Long,
        priority: Int = 32,
        timeoutMs: Long = defaultTimeoutMs,
    ): ByteArray? = withContext(Dispatchers.IO) {
        if (isClosed.get() || isCancelled.get()) return@withContext null
        if (length <= 0L) return@withContext null
        // An offset equal to the total size is out of range. Zero-length reads give null, not an
        // empty array.
        if (globalOffset < 0L || globalOffset >= totalSizeBytes) return@withContext null

        // Clamps the length so reads past the end return only the bytes that exist. Example: with
        // 100 total bytes, offset 90 and length 50 give 10 bytes.
        val clampedLength = minOf(length, totalSizeBytes - globalOffset)
        if (clampedLength <= 0L) return@withContext null

        val resolvedRanges = manifest.resolveRange(globalOffset, clampedLength)
        if (resolvedRanges.isEmpty()) return@withContext null

        val buffer = ByteArray(clampedLength.toInt())

        try {
            withTimeout(timeoutMs) {
                for (range in resolvedRanges) {
                    // Checked only between parts, so a cancel during a fetch takes effect after
                    // that part returns.
                    coroutineContext.ensureActive()
                    if (isCancelled.get() || isClosed.get()) {
                        throw CancellationException("Lectura de rango virtual cancelada")
                    }

                    MultipartTdlibGuard.beginRead(range.part.fileId)
                    val partBytes = try {
                        partFetcher.fetchRange(
                            fileId = range.part.fileId,
                            localOffset = range.localOffset,
                            length = range.length,
                            priority = priority,
                        )
                    } finally {
                        // Runs in finally so every beginRead gets its endRead even when fetchRange
                        // throws or the timeout fires.
                        MultipartTdlibGuard.endRead(range.part.fileId)
                    }
                    if (partBytes == null) {
                        error(
                            "Fallo al leer parte ${range.part.partIndex} ('${range.part.fileName}') " +
                                "en offset local ${range.localOffset} (${range.length} bytes)",
                        )
                    }
                    MultipartTdlibGuard.recordBytesDownloaded(
                        fileId = range.part.fileId,
                        bytes = partBytes.size.toLong(),
                    )
                    // Each part must fill its whole slice. The copy below takes exactly
                    // range.length bytes, so extra bytes are ignored.
                    if (partBytes.size < range.length.toInt()) {
                        // Se recibieron menos bytes de los pedidos para esta parte.
                        throw IOException(
                            "Lectura incompleta en parte ${range.part.partIndex}: " +
                                "se esperaban ${range.length} bytes pero se recibieron ${partBytes.size}",
                        )
                    }
                    System.arraycopy(partBytes, 0, buffer, range.bufferDestOffset, range.length.toInt())
                }
            }
        } catch (t: Exception) {
            // A timeout, a cancellation, a missing part and a short read all end here, so callers
            // only ever see null.
            return@withContext null
        }

        buffer
    }

    /**
     * Cancela cualquier lectura en curso. La siguiente [readGlobalRange] retorna
     * `null` sin iniciar I/O. Reutilizable con [resetCancellation].
     */
    fun cancel() {
        isCancelled.set(true)
    }

    /** Rehabilita el reader después de [cancel] (solo si [close] no fue invocado). */
    fun resetCancellation() {
        if (!isClosed.get()) isCancelled.set(false)
    }

    /** Marca el reader como permanentemente inválido y cancela cualquier lectura. */
    fun close() {
        isClosed.set(true)
        // Sets cancelled as well, so checks that test only isCancelled also stop. The closed flag
        // keeps resetCancellation from clearing it.
        isCancelled.set(true)
    }
}
