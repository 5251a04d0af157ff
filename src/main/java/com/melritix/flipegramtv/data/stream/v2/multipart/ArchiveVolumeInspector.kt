package com.melritix.flipegramtv.data.stream.v2.multipart

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Inspecciona un volumen de un conjunto multiparte a partir de sus primeros bytes (y, en el
 * último volumen, de los últimos): qué archivo lo envuelve, si el vídeo va guardado sin
 * compresión y cuántos bytes hay que saltar al inicio y recortar al final para llegar al vídeo.
 */
object ArchiveVolumeInspector {

    private val RAR5_SIGNATURE = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)
    private val RAR4_SIGNATURE = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00)
    private val SEVEN_ZIP_SIGNATURE = byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C)
    private val ZIP_LOCAL_HEADER = byteArrayOf(0x50, 0x4B, 0x03, 0x04)
    private val ZIP_SPANNED = byteArrayOf(0x50, 0x4B, 0x07, 0x08)
    private val ZIP_CENTRAL_HEADER = byteArrayOf(0x50, 0x4B, 0x01, 0x02)
    private val EBML = byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte())
    private val FTYP = "ftyp".toByteArray(Charsets.US_ASCII)
    private val RIFF = "RIFF".toByteArray(Charsets.US_ASCII)
    private val AVI = "AVI ".toByteArray(Charsets.US_ASCII)

    /** Paquetes MPEG-TS seguidos (de 188 bytes, con 0x47 al inicio) que cuentan como contenedor. */
    private const val TS_PACKETS = 5

    /**
     * Entero de longitud variable de RAR 5.0 en [pos]: 7 bits por byte, el menos significativo
     * primero, con el bit alto como marca de continuación. Devuelve el valor y los bytes que
     * ocupa, o null si se sale del búfer.
     */
    fun readVint(bytes: ByteArray, pos: Int): Pair<Long, Int>? {
        if (pos < 0) return null
        var value = 0L
        var shift = 0
        var i = pos
        // Ten bytes carry the 64 bits of the largest value.
        while (i < bytes.size && shift < 70) {
            val b = bytes[i].toInt() and 0xFF
            value = value or ((b and 0x7F).toLong() shl shift)
            i++
            if (b and 0x80 == 0) return Pair(value, i - pos)
            shift += 7
        }
        return null
    }

    /**
     * Posición de la primera cabecera de contenedor de vídeo (Matroska, MP4, AVI o MPEG-TS) desde
     * [from], o null si no hay ninguna en [bytes].
     */
    fun findMediaContainerOffset(bytes: ByteArray, from: Int): Int? {
        for (i in maxOf(0, from) until bytes.size) {
            if (matches(bytes, i, EBML)) return i
            if (matches(bytes, i + 4, FTYP)) return i
            if (matches(bytes, i, RIFF) && matches(bytes, i + 8, AVI)) return i
            if ((0 until TS_PACKETS).all { k -> bytes.getOrNull(i + k * 188) == 0x47.toByte() }) return i
        }
        return null
    }

    /**
     * Clasifica el volumen [volumeIndex] de [volumeCount] a partir de su cabecera [buffer] y, si
     * se tiene, de su cola [footer]. Los volúmenes sin cabecera de archivo propia (continuación de
     * un corte en bruto, de un 7z o de un ZIP) se dan por [VolumeInspectionResult.PureSplit].
     */
    fun inspectVolume(
        buffer: ByteArray,
        footer: ByteArray? = null,
        volumeIndex: Int,
        volumeCount: Int,
        volumeSize: Long,
    ): VolumeInspectionResult {
        val isFirst = volumeIndex == 0
        val isLast = volumeIndex == volumeCount - 1
        if (matches(buffer, 0, RAR4_SIGNATURE)) {
            return VolumeInspectionResult.Unsupported("RAR 4.x no admite streaming directo (requiere RAR 5.0 Store)")
        }
        if (matches(buffer, 0, RAR5_SIGNATURE)) return inspectRar5(buffer, volumeSize, isFirst, isLast)
        if (matches(buffer, 0, SEVEN_ZIP_SIGNATURE)) return inspectSevenZip(buffer, volumeSize, isFirst, isLast)
        if (matches(buffer, 0, ZIP_LOCAL_HEADER)) return inspectZip(buffer, 0, footer, isFirst, isLast)
        if (matches(buffer, 0, ZIP_SPANNED) && matches(buffer, 4, ZIP_LOCAL_HEADER)) {
            return inspectZip(buffer, 4, footer, isFirst, isLast)
        }
        val format = ArchiveHeaderDetector.detectFormat(buffer)
        if (ArchiveHeaderDetector.isCompressedArchive(format)) {
            return VolumeInspectionResult.Unsupported("Archivo comprimido ($format)")
        }
        // Only the first volume of a raw split starts with the container's own header.
        if (isFirst && findMediaContainerOffset(buffer, 0) != 0) {
            return VolumeInspectionResult.Unsupported("El volumen 0 no empieza con una cabecera de vídeo conocida")
        }
        return VolumeInspectionResult.PureSplit
    }

    private fun inspectRar5(buffer: ByteArray, volumeSize: Long, isFirst: Boolean, isLast: Boolean): VolumeInspectionResult {
        var pos = RAR5_SIGNATURE.size
        while (true) {
            // Block: CRC32 (4 bytes), header size, type and flags as vints, then the header fields.
            val size = readVint(buffer, pos + 4) ?: return truncatedRar5()
            val type = readVint(buffer, pos + 4 + size.second) ?: return truncatedRar5()
            val flags = readVint(buffer, pos + 4 + size.second + type.second) ?: return truncatedRar5()
            val blockEnd = pos + 4 + size.second + size.first
            var p = pos + 4 + size.second + type.second + flags.second
            if (flags.first and 0x0001L != 0L) p += readVint(buffer, p)?.second ?: return truncatedRar5()
            var dataSize = 0L
            if (flags.first and 0x0002L != 0L) {
                val data = readVint(buffer, p) ?: return truncatedRar5()
                dataSize = data.first
                p += data.second
            }
            when (type.first) {
                4L -> return VolumeInspectionResult.Unsupported("RAR 5.0 cifrado (protegido con contraseña)")
                5L -> return VolumeInspectionResult.Unsupported("RAR 5.0 sin fichero en este volumen")
                2L -> {
                    val fileFlags = readVint(buffer, p) ?: return truncatedRar5()
                    p += fileFlags.second
                    val unpacked = readVint(buffer, p) ?: return truncatedRar5()
                    p += unpacked.second
                    p += readVint(buffer, p)?.second ?: return truncatedRar5() // attributes
                    if (fileFlags.first and 0x0002L != 0L) p += 4 // mtime
                    if (fileFlags.first and 0x0004L != 0L) p += 4 // data CRC32
                    val compInfo = readVint(buffer, p) ?: return truncatedRar5()
                    p += compInfo.second
                    p += readVint(buffer, p)?.second ?: return truncatedRar5() // host OS
                    val nameLength = readVint(buffer, p) ?: return truncatedRar5()
                    p += nameLength.second
                    val method = ((compInfo.first ushr 7) and 0x7L).toInt()
                    if (method != 0) {
                        return VolumeInspectionResult.Unsupported("RAR 5.0 comprimido (método $method); solo se admite Store")
                    }
                    val name = if (p + nameLength.first <= buffer.size) {
                        String(buffer, p, nameLength.first.toInt(), Charsets.UTF_8)
                    } else null
                    val startSkip = blockEnd.toLong()
                    return VolumeInspectionResult.Rar5Store(
                        startSkipBytes = startSkip,
                        endTrimBytes = (volumeSize - startSkip - dataSize).coerceAtLeast(0L),
                        dataSizeBytes = dataSize,
                        totalUnpackedSize = unpacked.first,
                        innerFileName = name,
                        isFirstVolume = isFirst,
                        isLastVolume = isLast,
                        splitBefore = flags.first and 0x0008L != 0L,
                        splitAfter = flags.first and 0x0010L != 0L,
                    )
                }
            }
            // Main, service and other blocks are stepped over together with their data area.
            pos = (blockEnd + dataSize).toInt()
            if (blockEnd + dataSize >= buffer.size) return truncatedRar5()
        }
    }

    private fun truncatedRar5() =
        VolumeInspectionResult.Unsupported("Cabecera RAR 5.0 truncada: no se encontró la cabecera del fichero")

    private fun inspectSevenZip(buffer: ByteArray, volumeSize: Long, isFirst: Boolean, isLast: Boolean): VolumeInspectionResult {
        if (buffer.size < 32) return VolumeInspectionResult.Unsupported("Cabecera 7z truncada")
        val header = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
        // The start header ends at byte 32; the packed streams follow it and the archive's own
        // header comes nextHeaderOffset bytes after it.
        val nextHeaderOffset = header.getLong(12)
        if (nextHeaderOffset <= 0L) return VolumeInspectionResult.Unsupported("StartHeader 7z corrupto")
        // Compressed or encrypted streams hide the container's header.
        val mediaStart = findMediaContainerOffset(buffer, 32)
            ?: return VolumeInspectionResult.Unsupported("7z comprimido o cifrado: no hay cabecera de vídeo tras el offset 32")
        val archiveEnd = 32L + nextHeaderOffset
        return VolumeInspectionResult.SevenZipStore(
            startSkipBytes = mediaStart.toLong(),
            endTrimBytes = if (isLast && archiveEnd <= volumeSize) volumeSize - archiveEnd else 0L,
            nextHeaderOffset = nextHeaderOffset,
            isFirstVolume = isFirst,
            isLastVolume = isLast,
        )
    }

    private fun inspectZip(buffer: ByteArray, at: Int, footer: ByteArray?, isFirst: Boolean, isLast: Boolean): VolumeInspectionResult {
        if (buffer.size < at + 30) return VolumeInspectionResult.Unsupported("Cabecera ZIP truncada")
        val header = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
        val flags = header.getShort(at + 6).toInt() and 0xFFFF
        val method = header.getShort(at + 8).toInt() and 0xFFFF
        if (flags and 0x0001 != 0) return VolumeInspectionResult.Unsupported("ZIP cifrado (protegido con contraseña)")
        if (method != 0) return VolumeInspectionResult.Unsupported("ZIP comprimido (método $method); solo se admite Store")
        val uncompressed = header.getInt(at + 22).toLong() and 0xFFFFFFFFL
        val nameLength = header.getShort(at + 26).toInt() and 0xFFFF
        val extraLength = header.getShort(at + 28).toInt() and 0xFFFF
        val name = if (at + 30 + nameLength <= buffer.size) {
            String(buffer, at + 30, nameLength, Charsets.UTF_8)
        } else null
        // The last volume ends with the central directory, which follows the stored data.
        val central = if (isLast && footer != null) {
            (0..footer.size - ZIP_CENTRAL_HEADER.size).firstOrNull { matches(footer, it, ZIP_CENTRAL_HEADER) }
        } else null
        return VolumeInspectionResult.ZipStore(
            startSkipBytes = (at + 30 + nameLength + extraLength).toLong(),
            endTrimBytes = if (central != null) (footer!!.size - central).toLong() else 0L,
            // 0xFFFFFFFF marks a ZIP64 size kept in the extra field, unknown here.
            uncompressedSize = if (uncompressed == 0xFFFFFFFFL) 0L else uncompressed,
            innerFileName = name,
            isFirstVolume = isFirst,
            isLastVolume = isLast,
        )
    }

    private fun matches(bytes: ByteArray, at: Int, prefix: ByteArray): Boolean {
        if (at < 0 || at + prefix.size > bytes.size) return false
        return prefix.indices.all { bytes[at + it] == prefix[it] }
    }
}
