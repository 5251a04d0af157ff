/*
 * Validates a multi-volume RAR 5.0 set whose video entry is stored uncompressed, and turns it into
 * per-volume byte ranges. inspect checks the signature and main header of volume 0. It then walks
 * the blocks of volume 0 through a sliding byte cache, fetching 64 KiB windows through the
 * optional readBytes callback, until it finds a file entry that qualifies as the stream. From that
 * entry it derives where the payload starts and ends in volume 0, and it may refine the offsets
 * for later volumes from the header of volume 1. It then emits one RawPartInput per part with skip
 * and trim sizes, and it reports every failure as RarFiveResult.Invalid instead of throwing.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart.detector

import android.util.Log
import com.melritix.flipegramtv.data.stream.v2.multipart.ArchiveVolumeInspector
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartPartDescriptor
import com.melritix.flipegramtv.data.stream.v2.multipart.RawPartInput
import kotlinx.coroutines.runBlocking

/**
 * Inspector de archivos RAR 5.0 (formato vint/CRC32).
 *
 * RAR 5.0 usa una estructura de cabeceras diferente a RAR 4.x:
 * - Tamaños, tipos y flags de cabecera codificados como vint (variable-length integer)
 * - Cada cabecera va precedida por un CRC32 de 4 bytes
 *
 * Cuando el método de compresión es Store, los datos del vídeo están
 * almacenados sin compresión y son legibles directamente, lo que hace posible
 * la transmisión fragmentada.
 */
object RarFiveInspector {
    private const val TAG = "RarFiveInspector"

    // ───────────────────────────────────────────────────────────────
    // Constantes
    // ───────────────────────────────────────────────────────────────

    private val RAR5_SIGNATURE = byteArrayOf(
        0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00,
    )

    /**
     * Used only to reject RAR 4.x volumes with their own message; it differs from RAR5_SIGNATURE
     * in its seventh byte.
     */
    private val RAR4_SIGNATURE = byteArrayOf(
        0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00,
    )

    /**
     * Compared case-insensitively against the end of the entry name; a match makes the entry the
     * stream candidate whatever its size.
     */
    private val VIDEO_EXTENSIONS = setOf(
        ".mkv", ".mp4", ".avi", ".ts", ".m2ts", ".webm", ".mov", ".m4v",
    )

    /** Posición máxima hasta la que se piden más bytes remotos para buscar cabeceras (32 MiB). */
    private const val HEADER_INSPECTION_LIMIT_BYTES = 33_554_432L

    /** Tamaño desempaquetado a partir del cual un fichero se trata como stream aunque no tenga extensión de vídeo (100 MiB). */
    private const val MIN_LARGE_STREAM_SIZE = 104_857_600L

    // ───────────────────────────────────────────────────────────────
    // Estructuras internas
    // ───────────────────────────────────────────────────────────────

    data class Rar5Block(
        val totalBlockSize: Int, // CRC32(4) + size_vint + headerBody
        val blockType: Long,
        val blockFlags: Long,
    )

    // ───────────────────────────────────────────────────────────────
    // Helpers (readVint y findMediaContainerOffset delegados a ArchiveVolumeInspector)
    // ───────────────────────────────────────────────────────────────

    /**
     * Lee una cabecera de bloque RAR 5.0 en [pos] dentro de [bytes].
     * Estructura: CRC32(4 bytes fijos) + size_vint + type_vint + flags_vint + ...
     */
    private fun readRar5Block(bytes: ByteArray, pos: Int): Rar5Block? {
        /**
         * The four CRC32 bytes are skipped without being verified; the size vint starts right
         * after them.
         */
        val sizeStart = pos + 4
        if (sizeStart > bytes.size) return null

        val sizeResult = ArchiveVolumeInspector.readVint(bytes, sizeStart) ?: return null
        val headerBodySize = sizeResult.first.toInt()
        val typeStart = sizeStart + sizeResult.second

        /**
         * Returning null when the declared body runs past the buffer lets the scan in inspect
         * treat a partially cached block as a reason to fetch more bytes.
         */
        if (typeStart + headerBodySize > bytes.size) return null

        val typeResult = ArchiveVolumeInspector.readVint(bytes, typeStart) ?: return null
        val flagsPos = typeStart + typeResult.second
        val flagsResult = ArchiveVolumeInspector.readVint(bytes, flagsPos) ?: return null

        /**
         * Example: a one-byte size vint holding 13 gives 4 + 1 + 13 = 18 bytes from the CRC to the
         * end of the header; the type and flags vints are part of the body.
         */
        val totalBlockSize = 4 + sizeResult.second + headerBodySize

        return Rar5Block(
            totalBlockSize = totalBlockSize,
            blockType = typeResult.first,
            blockFlags = flagsResult.first,
        )
    }

    /** Comprueba si [bytes] empieza con [prefix]. */
    private fun startsWith(bytes: ByteArray, prefix: ByteArray): Boolean {
        // A buffer shorter than the prefix never matches, so short head reads end in the Invalid
        // results of inspect.
        if (bytes.size < prefix.size) return false
        for (i in prefix.indices) {
            if (bytes[i] != prefix[i]) return false
        }
        return true
    }

    // ───────────────────────────────────────────────────────────────
    // Inspector principal
    // ───────────────────────────────────────────────────────────────

    suspend fun inspect(
        parts: List<MultipartPartDescriptor>,
        headBytesVol0: ByteArray,
        headBytesVol1: ByteArray? = null,
        readBytes: (suspend (offset: Long, size: Long) -> ByteArray?)? = null,
    ): RarFiveResult {
        // The trimming and volume-1 logic below assume that at least a first and a second volume
        // exist.
        if (parts.size < 2) {
            return RarFiveResult.Invalid("Se requieren al menos 2 partes para RAR multivolumen")
        }

        if (startsWith(headBytesVol0, RAR4_SIGNATURE)) {
            return RarFiveResult.Invalid("Formato RAR 4.x no compatible para streaming directo (requiere RAR 5.0 Store)")
        }

        if (!startsWith(headBytesVol0, RAR5_SIGNATURE)) {
            return RarFiveResult.Invalid("No se encontró la firma mágica RAR 5.0 en el volumen 0")
        }

        // Every offset from here on is absolute within volume 0, counted from the first byte of
        // the signature.
        var pos = 8 // tras la firma

        // --- Cabecera principal (Archive Header - Type 1) ---
        val mainHeader = readRar5Block(headBytesVol0, pos)
            ?: return RarFiveResult.Invalid("Cabecera principal RAR 5.0 truncada o inválida")
        // Type 4 is reported as encryption before the generic type check so that the caller gets a
        // specific message.
        if (mainHeader.blockType == 4L) return RarFiveResult.Invalid("Archivo RAR 5.0 cifrado (protegido con contraseña)")
        if (mainHeader.blockType != 1L) {
            return RarFiveResult.Invalid("Se esperaba cabecera principal RAR 5.0 (Type 1), encontrado: ${mainHeader.blockType}")
        }

        // The multivolume test reads bit 0x0001 of the flags vint returned by readRar5Block.
        if ((mainHeader.blockFlags and 0x0001L) == 0L) {
            return RarFiveResult.Invalid("El archivo RAR 5.0 no está marcado como multivolumen (flag 0x0001 no activo)")
        }

        pos += mainHeader.totalBlockSize

        // --- Buscar cabecera de fichero (File Header - Type 2) ---
        var startSkip0 = 0L
        // Assigned only after the scan, either from the volume-0 estimate or from the parsed
        // volume-1 header.
        var startSkipMid: Long
        var endTrim0 = 0L
        var endTrimMid: Long
        var videoSize = 0L
        var videoPackedSize = 0L
        var innerName: String? = null
        var foundVideo = false

        var videoHeaderSize = 0
        // currentPos is absolute in volume 0, while fileCache holds bytes starting at cacheOffset;
        // relPos translates between them, and the cache starts as the head buffer at offset 0.
        var currentPos = pos.toLong()
        var fileCache = headBytesVol0
        var cacheOffset = 0L

        while (true) {
            val absPos = currentPos
            val relPos = (absPos - cacheOffset).toInt()

            // ¿Necesitamos leer más datos remotos si nos salimos del caché?
            if (relPos + 4 > fileCache.size ||
                (readBytes != null && absPos < HEADER_INSPECTION_LIMIT_BYTES && readRar5Block(fileCache, relPos) == null)
            ) {
                // A refetch happens when fewer than 4 bytes remain or the block at relPos does not
                // fully parse, but only with a reader and below the 32 MiB limit. The 64 KiB
                // window then starts exactly at the block, so relPos becomes 0. A null answer or
                // one under 4 bytes ends the scan, as does a block that needs more bytes but
                // cannot get them.
                if (readBytes != null && absPos < HEADER_INSPECTION_LIMIT_BYTES) {
                    val newCache = readBytes(absPos, 65536L)
                    if (newCache != null && newCache.size >= 4) {
                        fileCache = newCache
                        cacheOffset = absPos
                    } else {
                        break
                    }
                } else {
                    break
                }
            }

            // Cabecera de bloque: CRC32(4) + size_vint + type_vint + flags_vint
            val blockPos = (currentPos - cacheOffset).toInt()
            val sizeStart = blockPos + 4
            // A vint that cannot be read ends the scan instead of failing, which leaves foundVideo
            // false unless it was already set.
            val sizeResult = ArchiveVolumeInspector.readVint(fileCache, sizeStart) ?: break
            val typeStart = sizeStart + sizeResult.second
            val typeResult = ArchiveVolumeInspector.readVint(fileCache, typeStart) ?: break
            val blockType = typeResult.first

            // Reaching the end-of-archive block stops the search, so entries after it are never
            // examined.
            if (blockType == 5L) break // End of Archive (Type 5)

            val flagsPos = typeStart + typeResult.second
            val flagsResult = ArchiveVolumeInspector.readVint(fileCache, flagsPos) ?: break
            val bFlags = flagsResult.first
            // Bit 0x0001 means an extra-area size vint follows the flags, and bit 0x0002 means a
            // data-size vint follows; both must be consumed in that order to reach the
            // file-specific fields.
            val hasExtraArea = (bFlags and 0x0001L) != 0L
            val hasDataArea = (bFlags and 0x0002L) != 0L
            var bPos = flagsPos + flagsResult.second

            // 1. Ver Áreas Opcionales
            if (hasExtraArea) {
                val er = ArchiveVolumeInspector.readVint(fileCache, bPos) ?: break
                bPos += er.second
            }
            var packedSize = 0L
            if (hasDataArea) {
                val pr = ArchiveVolumeInspector.readVint(fileCache, bPos) ?: break
                packedSize = pr.first
                bPos += pr.second
            }

            // Same arithmetic as in readRar5Block: CRC, size vint and body, excluding the data
            // area that follows the header.
            val totalBlockSize = sizeResult.first.toInt() + 4 + sizeResult.second

            when (blockType) {
                2L -> { // File Header (Type 2)
                    // Bit 0x0010 of the block flags marks an entry that continues in the next
                    // volume; a qualifying entry without it is rejected below.
                    val splitAfter = (bFlags and 0x0010L) != 0L

                    // 2. Parsear cuerpo obligatorio del archivo
                    val fileFlagsResult = ArchiveVolumeInspector.readVint(fileCache, bPos) ?: break
                    val fileFlags = fileFlagsResult.first
                    bPos += fileFlagsResult.second

                    val unpackedSizeResult = ArchiveVolumeInspector.readVint(fileCache, bPos) ?: break
                    val unpackedSize = unpackedSizeResult.first
                    bPos += unpackedSizeResult.second

                    val attributesResult = ArchiveVolumeInspector.readVint(fileCache, bPos) ?: break
                    bPos += attributesResult.second

                    // Flags 0x0002 and 0x0004 each add a fixed 4-byte field, which is skipped
                    // without being read.
                    if (fileFlags and 0x0002L != 0L) bPos += 4
                    if (fileFlags and 0x0004L != 0L) bPos += 4

                    val compResult = ArchiveVolumeInspector.readVint(fileCache, bPos) ?: break
                    val compInfo = compResult.first
                    bPos += compResult.second

                    val hostOsResult = ArchiveVolumeInspector.readVint(fileCache, bPos) ?: break
                    bPos += hostOsResult.second

                    val nameLenResult = ArchiveVolumeInspector.readVint(fileCache, bPos) ?: break
                    val nameLen = nameLenResult.first
                    val nameStart = bPos + nameLenResult.second

                    // The name is decoded only when it lies entirely inside the cached window;
                    // otherwise it stays null and only the size test can select the entry.
                    val name = if (nameLen > 0 && nameStart + nameLen.toInt() <= fileCache.size) {
                        String(fileCache, nameStart, nameLen.toInt(), Charsets.UTF_8)
                    } else null

                    val isVideo = name != null && VIDEO_EXTENSIONS.any { ext -> name.endsWith(ext, ignoreCase = true) }

                    val headerTotalLen = totalBlockSize

                    // An entry qualifies by video extension or by an unpacked size above 100 MiB,
                    // and the first qualifying entry ends the scan.
                    if (isVideo || unpackedSize > MIN_LARGE_STREAM_SIZE) {
                        // Validación de compresión (bits 7-9)
                        val compressionMethod = ((compInfo ushr 7) and 0x7L).toInt()
                        // The method is bits 7-9 of the compression info. For compInfo 0x180
                        // (384), 384 ushr 7 = 3 and 3 and 7 = 3, which is reported as Normal. Only
                        // 0 passes.
                        if (compressionMethod != 0) {
                            val methodName = when (compressionMethod) {
                                1 -> "Fastest"
                                2 -> "Fast"
                                3 -> "Normal"
                                4 -> "Good"
                                5 -> "Best"
                                else -> "Desconocido ($compressionMethod)"
                            }
                            return RarFiveResult.Invalid("Archivo RAR 5.0 comprimido ($methodName). Solo se soporta método Store (sin compresión).")
                        }

                        // Validar splitAfter para el volumen 0 (el vídeo debe continuar en el siguiente volumen)
                        if (!splitAfter) {
                            return RarFiveResult.Invalid("Volumen 0 no está marcado como continuado en el volumen siguiente (splitAfter=false para el vídeo)")
                        }

                        // A qualifying entry with an unpacked size of zero or less cannot give
                        // byte ranges, so the set is rejected.
                        if (unpackedSize <= 0) {
                            return RarFiveResult.Invalid("Tamaño desempaquetado inválido en RAR5 (${unpackedSize} bytes)")
                        }

                        // Calcular startSkip0
                        startSkip0 = absPos + headerTotalLen

                        // Ajustar startSkip0 al inicio del contenedor de medios si se detecta en el caché
                        val relSkip = (startSkip0 - cacheOffset).toInt()
                        // The container search runs only when the computed start falls inside the
                        // cache, and a result before relSkip is ignored, so startSkip0 can only
                        // move forward.
                        if (relSkip in fileCache.indices) {
                            val containerRelative = ArchiveVolumeInspector.findMediaContainerOffset(fileCache, relSkip)
                            if (containerRelative != null && containerRelative >= relSkip) {
                                startSkip0 = cacheOffset + containerRelative
                            }
                        }

                        innerName = name
                        videoSize = unpackedSize
                        videoPackedSize = packedSize
                        videoHeaderSize = headerTotalLen
                        foundVideo = true
                        // Leaving the loop here keeps videoHeaderSize and videoPackedSize from
                        // this entry for the offset estimates below.
                        break
                    } else {
                        // ── NO ES VIDEO (archivo auxiliar) ──
                        // En RAR5, el DATA AREA sigue inmediatamente a la cabecera (packedSize bytes).
                        Log.i(TAG, "Saltando archivo auxiliar en RAR5: '$name' (dataSize=$packedSize bytes, headerSize=$headerTotalLen)")
                        // Movemos la posición 'currentPos' hacia delante de la cabecera + datos.
                        currentPos += headerTotalLen + packedSize
                        continue
                    }
                }
                else -> { // Otra área (Main Header, Encryption, etc.)
                    // Other blocks are skipped the same way, header plus any data area, so unknown
                    // types do not stop the scan.
                    currentPos += totalBlockSize + packedSize
                }
            }
        }

        // This covers every break out of the loop: a truncated block, a failed fetch, the 32 MiB
        // limit and the end-of-archive block.
        if (!foundVideo) return RarFiveResult.Invalid("No se encontró ningún stream de vídeo compatible en el volumen 0 de RAR 5.0")

        // Parts are sorted by partNumber, so the order of the input list does not matter. The
        // default startSkipMid below is built from the header sizes of volume 0 and is used when
        // volume 1 cannot be parsed.
        val sortedParts = parts.sortedBy { it.partNumber }
        // Estimación por defecto a partir de las cabeceras del volumen 0
        startSkipMid = (mainHeader.totalBlockSize + 9 + videoHeaderSize).toLong()

        // endTrim0 counts the bytes in volume 0 after the packed data. Example: fileSize
        // 1,000,000, startSkip0 200 and packed size 999,700 give endPos 999,900 and endTrim0 100.
        // If the packed size is zero or the file is shorter than endPos, it stays 0.
        if (videoPackedSize > 0) {
            val endPos = startSkip0 + videoPackedSize
            if (sortedParts[0].fileSize >= endPos) {
                endTrim0 = sortedParts[0].fileSize - endPos
            }
        }
        // Later volumes reuse the trailing size of volume 0 unless volume 1 gives its own.
        endTrimMid = endTrim0

        // --- Parsear dinámicamente la cabecera COMPLETA del volumen 1 (si se proporciona) ---
        if (headBytesVol1 != null && headBytesVol1.size >= 32 && startsWith(headBytesVol1, RAR5_SIGNATURE)) {
            val mainHeader1 = readRar5Block(headBytesVol1, 8)
            if (mainHeader1 != null && mainHeader1.blockType == 1L) {
                val v1Pos = 8 + mainHeader1.totalBlockSize
                if (v1Pos + 4 <= headBytesVol1.size) {
                    val vSizeRes1 = ArchiveVolumeInspector.readVint(headBytesVol1, v1Pos + 4) ?: Pair(0L, 0)
                    val headerBodySize1 = vSizeRes1.first.toInt()

                    if (vSizeRes1.second > 0) {
                        val vTypeRes1 = ArchiveVolumeInspector.readVint(headBytesVol1, v1Pos + 4 + vSizeRes1.second) ?: Pair(0L, 0)

                        if (vTypeRes1.first == 2L) { // File Header
                            // fFlags1 is the flags vint right after the type, and its bits 0x0001
                            // and 0x0002 decide whether extra and data sizes follow, as in the
                            // volume-0 scan.
                            var bPos = v1Pos + 4 + vSizeRes1.second + vTypeRes1.second
                            val fRes1 = ArchiveVolumeInspector.readVint(headBytesVol1, bPos) ?: Pair(0L, 0)
                            val fFlags1 = fRes1.first
                            bPos += fRes1.second

                            if ((fFlags1 and 0x0001L) != 0L) { // HasExtraArea
                                val eRes = ArchiveVolumeInspector.readVint(headBytesVol1, bPos) ?: Pair(0L, 0)
                                bPos += eRes.second
                            }
                            var pSize1 = 0L
                            if ((fFlags1 and 0x0002L) != 0L) { // HasDataArea
                                val pRes = ArchiveVolumeInspector.readVint(headBytesVol1, bPos) ?: Pair(0L, 0)
                                pSize1 = pRes.first
                            }

                            // The payload of a later volume is taken to start right after the file
                            // header of volume 1: signature, main header, then 4 + size vint
                            // length + body.
                            val v1SkipBase1 = 4 + vSizeRes1.second + headerBodySize1
                            startSkipMid = (v1Pos + v1SkipBase1).toLong()

                            // Ajustar endTrimMid con el tamaño empaquetado exacto del volumen 1
                            if (pSize1 > 0 && sortedParts.size > 1) {
                                // endTrimMid is the number of bytes in volume 1 after pSize1 data
                                // bytes, and it is applied to every volume between the first and
                                // the last.
                                val part1End = startSkipMid + pSize1
                                if (sortedParts[1].fileSize >= part1End) {
                                    endTrimMid = sortedParts[1].fileSize - part1End
                                }
                            }
                            Log.i(TAG, "Cabecera de Volumen 1 parseada con éxito: startSkipMid=$startSkipMid, endTrimMid=$endTrimMid, dataSize1=$pSize1")
                        }
                    }
                }
            }
        }

        // Part numbers must run without gaps or duplicates from the lowest one; for 3, 4, 6 the
        // check expects 5 at index 2 and fails.
        for (i in sortedParts.indices) {
            val expected = sortedParts[0].partNumber + i
            if (sortedParts[i].partNumber != expected) {
                return RarFiveResult.Invalid("Secuencia discontinua en partes RAR5: esperado $expected, encontrado ${sortedParts[i].partNumber}")
            }
        }

        val rawParts = ArrayList<RawPartInput>(sortedParts.size)
        // remaining tracks how much of the unpacked size is still unassigned, so that the last
        // part can be trimmed to fit exactly.
        var remaining = videoSize

        for (i in sortedParts.indices) {
            val p = sortedParts[i]
            val isFirst = i == 0
            val isLast = i == sortedParts.size - 1

            val startSkip = if (isFirst) startSkip0 else startSkipMid
            val availableData = p.fileSize - startSkip

            // Example: a last part of 5,000 bytes with startSkip 80 has 4,920 available; with
            // 4,000 remaining, the trim is 920 and the usable bytes equal 4,000. If remaining is
            // zero, negative or larger than what is available, a fixed trim of 7 bytes is used.
            val endTrim = if (isLast) {
                if (remaining in 1..availableData) {
                    availableData - remaining
                } else {
                    7L
                }
            } else if (isFirst) {
                endTrim0
            } else {
                endTrimMid
            }

            val usableBytes = p.fileSize - startSkip - endTrim

            // A skip plus trim that consumes the whole volume rejects the set instead of emitting
            // an empty range.
            if (usableBytes <= 0) {
                return RarFiveResult.Invalid(
                    "usableBytes <= 0 en volumen RAR5 $i ($usableBytes bytes)",
                )
            }

            remaining -= usableBytes

            rawParts.add(
                RawPartInput(
                    partIndex = i,
                    fileId = p.fileId,
                    fileName = p.fileName,
                    partSizeBytes = p.fileSize,
                    startSkipBytes = startSkip,
                    endTrimBytes = endTrim,
                ),
            )
        }

        Log.i(TAG, "Conjunto RAR 5.0 Store validado con éxito: ${sortedParts.size} partes, totalUnpacked=$videoSize bytes, startSkip0=$startSkip0, startSkipMid=$startSkipMid, endTrimMid=$endTrimMid, innerName=$innerName")

        // totalCalculatedBytes is the unpacked size from the header, not the sum of the usable
        // bytes.
        return RarFiveResult.Valid(
            rawParts = rawParts,
            totalCalculatedBytes = videoSize,
            innerFileName = innerName,
        )
    }

    /**
     * Blocking overload: runs the suspend version on the calling thread through runBlocking,
     * without volume-1 bytes or a reader, so only the head bytes of volume 0 are scanned and later
     * volumes use the estimated offsets.
     */
    fun inspect(
        parts: List<MultipartPartDescriptor>,
        headBytesVol0: ByteArray,
    ): RarFiveResult = runBlocking { inspect(parts, headBytesVol0, null, null) }
}
