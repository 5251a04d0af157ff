/*
 * Exposes the inclusive byte range startPos..endPos of a MultipartSession as a blocking
 * InputStream for NanoHTTPD. Each read maps the current position to a segment index and offset,
 * then fetches that segment through the session's suspending getSegment under runBlocking with a
 * timeout, and copies from it. Only the most recent segment is held, so reads within one segment
 * reuse it, while crossing a boundary fetches the next. close only drops that held array.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.io.InputStream
import kotlin.math.min

/**
 * InputStream que recompone los segmentos de la sesión multiparte en bytes continuos
 * de forma transparente para NanoHTTPD.
 */
class MultipartInputStream(
    private val session: MultipartSession,
    private val startPos: Long,
    private val endPos: Long,
    private val segmentTimeoutMs: Long = 60_000L
) : InputStream() {

    private var currentPos: Long = startPos
    /**
     * -1 matches no real index, so the first read always fetches a segment.
     */
    private var currentSegmentIndex: Long = -1
    private var currentSegmentData: ByteArray? = null
    private val singleByteBuf = ByteArray(1)

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // Once the position passes endPos, the stream reports its end.
        if (currentPos > endPos) return -1 // Fin del stream multiparte/rango solicitado

        if (session.isSessionClosed()) {
            throw IOException("Sesión de streaming virtual multiparte cerrada")
        }

        val remainingInRange = endPos - currentPos + 1L
        // The result is at most len, so toInt keeps the value, and the read never goes past
        // endPos.
        val bytesToRead = min(remainingInRange, len.toLong()).toInt()
        if (bytesToRead <= 0) return -1

        val segmentSize = session.segmentSizeBytes
        // With 8 MiB segments, position 10,000,000 gives index 1 and offset 1,611,392.
        val segmentIndex = currentPos / segmentSize
        val segmentOffset = (currentPos % segmentSize).toInt()

        var dataChunk = currentSegmentData
        if (currentSegmentIndex != segmentIndex || dataChunk == null) {
            // Solicitar el segmento sincrónicamente a la sesión, con timeout
            val result = runBlocking {
                withTimeoutOrNull(segmentTimeoutMs) {
                    session.getSegment(segmentIndex)
                }
            }
            
            if (result == null) {
                throw IOException("Segmento multiparte $segmentIndex no disponible tras timeout de ${segmentTimeoutMs}ms")
            }
            dataChunk = result
            currentSegmentData = dataChunk
            currentSegmentIndex = segmentIndex
        }

        val availableInChunk = dataChunk.size - segmentOffset
        // A segment shorter than the offset cannot supply the requested position.
        if (availableInChunk <= 0) {
            throw IOException("Segmento multiparte $segmentIndex truncado ($segmentOffset >= ${dataChunk.size})")
        }

        // Copying stops at the segment's end, so a read spanning two segments returns a short
        // count, and the next call loads the following segment.
        val copyLen = min(bytesToRead, availableInChunk)
        System.arraycopy(dataChunk, segmentOffset, b, off, copyLen)

        currentPos += copyLen
        return copyLen
    }

    override fun read(): Int {
        val readCount = read(singleByteBuf, 0, 1)
        return if (readCount > 0) {
            // Masking turns the signed byte into 0..255, keeping -1 reserved for end of stream.
            singleByteBuf[0].toInt() and 0xFF
        } else {
            -1
        }
    }

    override fun close() {
        // Liberamos la referencia al byte-array actual para ayudar al Garbage Collector
        currentSegmentData = null
    }
}
