/*
 * Works out which container a set of split parts uses by reading the start of the first volume,
 * then builds a validated MultipartManifest and stores it in MultipartSessionRegistry.
 * inspectMultipartSet returns a cached manifest for the same media id when there is one. Otherwise
 * it sorts the parts by part number, swaps in fresh file ids, clears any earlier rejection and
 * reads up to 512 KB of volume 0. A RAR 4 prefix fails at once, a 7z prefix goes to
 * SevenZipInspector, anything else without the RAR 5 prefix is tried as Raw Split, and RAR 5
 * headers go to RarFiveInspector. inspectArchiveVolumeFallback instead reads a 16 KB header from
 * each part and asks ArchiveVolumeInspector about every volume separately.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart.detector

import android.util.Log
import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v2.TelegramRangeReader
import com.melritix.flipegramtv.data.stream.v2.multipart.ArchiveVolumeInspector
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartBackgroundValidator
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartManifest
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartPartDescriptor
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartSessionRegistry
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartValidationResult
import com.melritix.flipegramtv.data.stream.v2.multipart.RawPartInput
import com.melritix.flipegramtv.data.stream.v2.multipart.VolumeInspectionResult
import com.melritix.flipegramtv.data.telegram.TelegramClientManager

/**
 * Detecta el formato de un conjunto multiparte (RAR 5.0 Store, 7z Store o Raw Split)
 * y construye su [MultipartManifest] validado.
 * 1. Leer la cabecera del primer volumen via TelegramRangeReader (suspendido)
 * 2. Delegar al inspector del formato detectado
 * 3. Si es válido, registrar el manifiesto en MultipartSessionRegistry
 */
object MultipartFormatDetector {

    private const val TAG = "MultipartFormatDetector"

    /**
     * Matched only as prefixes through startsWith. The RAR 4 and RAR 5 arrays share their first
     * six bytes and differ in the seventh, so a header can match at most one of them.
     */
    private val RAR5_SIGNATURE = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x01, 0x00)
    private val RAR4_SIGNATURE = byteArrayOf(0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00)
    /**
     * Six bytes long, so any header with at least six bytes can be tested against it.
     */
    private val SEVEN_ZIP_SIGNATURE = byteArrayOf(0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27, 0x1C)

    /**
     * Punto de entrada principal: Inspecciona y retorna un [ModularInspectionOutcome] con el manifiesto validado.
     */
    suspend fun inspectMultipartSet(
        client: TelegramClientManager,
        mediaItem: MediaItem,
        parts: List<MultipartPartDescriptor>
    ): ModularInspectionOutcome {
        // Doble seguridad: ningún set con menos de 2 partes puede ser multiparte válido.
        if (parts.size < 2) {
            return ModularInspectionOutcome.Failure("Se requieren al menos 2 partes para un conjunto multiparte")
        }
        // The same string is used for the registry lookup below and as manifestId in every
        // buildAndValidate call. When the registry returns a manifest for it, the parts list is
        // not read or checked again.
        val setId = "multipart_${mediaItem.id}"

        // 1. Caché de manifiestos: Si ya fue validado, retornarlo de inmediato
        MultipartSessionRegistry.getManifest(setId)?.let { cached ->
            return ModularInspectionOutcome.Success(cached)
        }

        // 2. Ordenar y remapear fileIds frescos si es necesario antes de leer TDLib
        val sortedFreshParts = parts
            .sortedBy { it.partNumber }
            .map { p ->
                val freshId = if (mediaItem.chatId != 0L && p.messageId != 0L) {
                    // A fresh id is requested only when both the chat id and the message id are
                    // nonzero. If the lookup returns null, the stored fileId is kept.
                    client.getFreshVideoFileId(mediaItem.chatId, p.messageId) ?: p.fileId
                } else {
                    p.fileId
                }
                // copy keeps every other field of the descriptor, so partNumber, size and name
                // stay as they were given.
                p.copy(fileId = freshId)
            }

        // Index 0 exists because sets with fewer than two parts have already returned. After
        // sorting, it is the part with the smallest partNumber, and every format below treats it
        // as volume 0.
        val firstVolume = sortedFreshParts[0]
        val firstFileId = firstVolume.fileId

        // 3. Quitar el set de la lista de rechazados antes de validarlo de nuevo
        val app = try {
            // Any Throwable from reaching the application instance becomes null. The rejection
            // cleanup is then skipped, but inspection still continues.
            TeveFlipeApp.instance
        } catch (_: Throwable) {
            null
        }
        if (app != null) {
            // Built from the chat id and the first sorted part's message id. For example, chatId
            // 100 and messageId 7 give "100_7".
            val rejectionKey = "${mediaItem.chatId}_${firstVolume.messageId}"
            MultipartBackgroundValidator.removeRejected(app, rejectionKey)
        }

        // 4. Leer cabecera del volumen 0 vía Range Reader (512 KB).
        val rangeReader = TelegramRangeReader(client)
        // This reads up to 512 KB (524,288 bytes) from offset 0, no more than the volume holds. A
        // read error becomes null, so it is handled like an empty result.
        val firstHeaderBytes: ByteArray? = try {
            rangeReader.readSegment(
                fileId = firstFileId,
                offset = 0L,
                length = minOf(512L * 1024L, firstVolume.fileSize),
                priority = 32
            )
        } catch (ex: Exception) {
            Log.w(TAG, "Error leyendo cabecera de volumen 0 (fileId=$firstFileId): ${ex.message}")
            null
        }

        // A failed read and a zero-byte read both stop here, so every format check below sees at
        // least one byte. Headers shorter than a signature simply fail startsWith.
        if (firstHeaderBytes == null || firstHeaderBytes.isEmpty()) {
            return ModularInspectionOutcome.Failure("No se pudo leer la cabecera del volumen 0")
        }

        // 5. Bifurcar según tipo real
        if (startsWith(firstHeaderBytes, RAR4_SIGNATURE)) {
            // Rejected before the RAR 5 test, so a RAR 4 header is never passed to Raw Split or
            // the 7z inspector.
            return ModularInspectionOutcome.Failure("Formato RAR 4.x no compatible para streaming directo (requiere RAR 5.0 Store)")
        }

        // Inside this block, 7z is tried first and returns whether it is valid or not. Raw Split
        // is tried only when the 7z prefix is absent, so a 7z set is never tried again as Raw
        // Split.
        if (!startsWith(firstHeaderBytes, RAR5_SIGNATURE)) {
            if (startsWith(firstHeaderBytes, SEVEN_ZIP_SIGNATURE)) {
                val sevenResult = SevenZipInspector.inspect(sortedFreshParts, firstHeaderBytes)
                return when (sevenResult) {
                    is SevenZipResult.Valid -> {
                        // The inner file name reported by the inspector is preferred, and the item
                        // title is used when it is null. The archive check is skipped for this
                        // path.
                        val set = MultipartManifest.buildAndValidate(
                            manifestId = setId,
                            originalFileName = sevenResult.innerFileName ?: mediaItem.title,
                            inputs = sevenResult.rawParts,
                            expectedSize = sevenResult.totalCalculatedBytes,
                            skipArchiveCheck = true
                        )
                        when (set) {
                            is MultipartValidationResult.Valid -> {
                                // Registration happens only after validation passes, so later
                                // calls with the same media id return this manifest from the
                                // cache.
                                MultipartSessionRegistry.registerManifest(set.manifest)
                                ModularInspectionOutcome.Success(set.manifest)
                            }
                            is MultipartValidationResult.Invalid ->
                                ModularInspectionOutcome.Failure("Error validando manifiesto 7z: ${set.message}")
                        }
                    }
                    is SevenZipResult.Invalid -> ModularInspectionOutcome.Failure(sevenResult.reason)
                }
            }

            // EXTRACCIÓN DE CONTENEDOR NATIVO RAW SPLIT: Intentar parsear contenedor de metadatos
            val rawSplitResult = RawSplitInspector.inspect(sortedFreshParts, firstHeaderBytes)
            // A Raw Split result that is not Valid falls through to the generic failure below, and
            // its own reason is not reported.
            if (rawSplitResult is RawSplitResult.Valid) {
                // Unlike the 7z and RAR 5 paths, this one passes skipArchiveCheck = false and
                // always names the file after the item title.
                val set = MultipartManifest.buildAndValidate(
                    manifestId = setId,
                    originalFileName = mediaItem.title,
                    inputs = rawSplitResult.rawParts,
                    expectedSize = rawSplitResult.totalCalculatedBytes,
                    skipArchiveCheck = false
                )
                return when (set) {
                    is MultipartValidationResult.Valid -> {
                        MultipartSessionRegistry.registerManifest(set.manifest)
                        ModularInspectionOutcome.Success(set.manifest)
                    }
                    is MultipartValidationResult.Invalid ->
                        ModularInspectionOutcome.Failure("Error validando manifiesto Raw Split: ${set.message}")
                }
            }

            // Reached only when the header has none of the three signatures and Raw Split did not
            // accept the set.
            return ModularInspectionOutcome.Failure("Formato no compatible: no se detectó contenedor Raw Split válido, RAR 5.0 Store ni 7z Store")
        }

        // 6. Leer la cabecera del volumen 1 si hay al menos 2 volúmenes
        val volume1Bytes = if (sortedFreshParts.size > 1) {
            // sortedFreshParts always has at least two entries here. Only the first 512 bytes of
            // volume 1 are read, and a failed read gives null instead of stopping the inspection.
            try {
                rangeReader.readSegment(
                    fileId = sortedFreshParts[1].fileId,
                    offset = 0L,
                    length = 512L,
                    priority = 32
                )
            } catch (_: Exception) {
                null
            }
        } else null

        // 7. Inspeccionar bloques TLV vía RarFiveInspector
        val result = RarFiveInspector.inspect(
            parts = sortedFreshParts,
            headBytesVol0 = firstHeaderBytes,
            headBytesVol1 = volume1Bytes
        ) { offset, length ->
            try {
                // RarFiveInspector can ask for more bytes of volume 0 at any offset and length.
                // Each request reads the first part's fresh file id, and a failed read comes back
                // to it as null rather than as an exception.
                rangeReader.readSegment(
                    fileId = firstFileId,
                    offset = offset,
                    length = length,
                    priority = 32
                )
            } catch (ex: Exception) {
                Log.w(TAG, "Error leyendo bloque TLV adicional en offset $offset: ${ex.message}")
                null
            }
        }

        return when (result) {
            is RarFiveResult.Valid -> {
                // Follows the same build, validate and register steps as the 7z branch, with the
                // archive check skipped and the inner name preferred over the title.
                val set = MultipartManifest.buildAndValidate(
                    manifestId = setId,
                    originalFileName = result.innerFileName ?: mediaItem.title,
                    inputs = result.rawParts,
                    expectedSize = result.totalCalculatedBytes,
                    skipArchiveCheck = true
                )
                when (set) {
                    is MultipartValidationResult.Valid -> {
                        MultipartSessionRegistry.registerManifest(set.manifest)
                        ModularInspectionOutcome.Success(set.manifest)
                    }
                    is MultipartValidationResult.Invalid ->
                        ModularInspectionOutcome.Failure("Error validando manifiesto RAR5: ${set.message}")
                }
            }
            is RarFiveResult.Invalid -> ModularInspectionOutcome.Failure(result.reason)
        }
    }

    /**
     * Inspecciona un conjunto RAR5 volumen a volumen delegando en [inspectArchiveVolumeFallback].
     */
    private suspend fun inspectRar5Set(
        client: TelegramClientManager,
        mediaItem: MediaItem,
        parts: List<MultipartPartDescriptor>,
        setId: String
    ): ModularInspectionOutcome {
        // Passes every argument straight through, so no check specific to RAR 5 happens at this
        // level.
        return inspectArchiveVolumeFallback(client, mediaItem, parts, setId)
    }

    /**
     * Inspecciona cada volumen del set por separado con [ArchiveVolumeInspector]
     * (cabecera de 16 KB y, en el último volumen, sus últimos 512 bytes) y registra el manifiesto resultante.
     * Solo retorna éxito si todos los volúmenes son aceptados.
     */
    private suspend fun inspectArchiveVolumeFallback(
        client: TelegramClientManager,
        mediaItem: MediaItem,
        parts: List<MultipartPartDescriptor>,
        setId: String
    ): ModularInspectionOutcome {
        val rangeReader = TelegramRangeReader(client)
        // Set only from part 0 when that part is a Rar5Store volume. Later parts are compared
        // against it.
        var manifestInnerFileName: String? = null
        // Stays 0 unless part 0 reports a positive unpacked size. A value of 0 is passed on as a
        // null expectedSize.
        var manifestTotalUnpacked: Long = 0L
        val rawParts = ArrayList<RawPartInput>(parts.size)

        for ((idx, descriptor) in parts.withIndex()) {
            // Parts are taken in list order, not sorted by partNumber, so idx is the list
            // position. Each part gets its own fresh-id lookup under the same nonzero rule as the
            // main path.
            val freshId = if (mediaItem.chatId != 0L && descriptor.messageId != 0L) {
                client.getFreshVideoFileId(mediaItem.chatId, descriptor.messageId) ?: descriptor.fileId
            } else {
                descriptor.fileId
            }

            // Always asks for 16 KB from offset 0, whatever the part's size.
            val headerBytes = try {
                rangeReader.readSegment(
                    fileId = freshId,
                    offset = 0L,
                    length = 16 * 1024L, // 16 KB
                    priority = 32
                )
            } catch (ex: Exception) {
                Log.w(TAG, "inspectArchive: error leyendo cabecera parte $idx: ${ex.message}")
                null
            }
            // A failed header read stops the whole set. A failed footer read below only leaves
            // footerBytes null.
            if (headerBytes == null) return ModularInspectionOutcome.Failure("No se pudo leer cabecera de parte $idx")

            // A footer is read only for the last part and only when that part is larger than 512
            // bytes. For example, fileSize 10,000 gives footerOffset 9,488.
            val footerBytes: ByteArray? = if (idx == parts.size - 1 && descriptor.fileSize > 512L) {
                val footerOffset = Math.max(0L, descriptor.fileSize - 512L)
                try {
                    rangeReader.readSegment(
                        fileId = freshId,
                        offset = footerOffset,
                        length = 512L,
                        priority = 32
                    )
                } catch (_: Exception) { null }
            } else null

            // The inspector gets the part's position and the total part count along with the bytes
            // and the size.
            val result = ArchiveVolumeInspector.inspectVolume(headerBytes, footerBytes, idx, parts.size, descriptor.fileSize)
            when (result) {
                is VolumeInspectionResult.Unsupported -> {
                    return ModularInspectionOutcome.Failure("Volumen $idx rechazado: ${result.reason}")
                }
                is VolumeInspectionResult.PureSplit -> {
                    // A pure split part is used whole, so skip and trim are both zero and only a
                    // nonpositive size is rejected.
                    val usableSize = descriptor.fileSize
                    if (usableSize <= 0L) {
                        return ModularInspectionOutcome.Failure("usableSize <= 0 en parte $idx")
                    }
                    rawParts.add(
                        RawPartInput(
                            partIndex = idx,
                            fileId = freshId,
                            fileName = descriptor.fileName,
                            partSizeBytes = descriptor.fileSize,
                            startSkipBytes = 0L,
                            endTrimBytes = 0L
                        )
                    )
                }
                is VolumeInspectionResult.Rar5Store -> {
                    val startSkip = result.startSkipBytes
                    val endTrim = result.endTrimBytes
                    // The inner name and the total size come from part 0 alone. If part 0 is not a
                    // Rar5Store volume, later names are never compared, because
                    // manifestInnerFileName stays null.
                    if (idx == 0) {
                        manifestInnerFileName = result.innerFileName
                        if (result.totalUnpackedSize > 0L) {
                            manifestTotalUnpacked = result.totalUnpackedSize
                        }
                    } else if (!manifestInnerFileName.isNullOrBlank() && !result.innerFileName.isNullOrBlank()) {
                        // The comparison ignores case and is skipped when either name is null or
                        // blank.
                        if (!manifestInnerFileName.equals(result.innerFileName, ignoreCase = true)) {
                            return ModularInspectionOutcome.Failure("Discrepancia de nombre interno en parte $idx")
                        }
                    }
                    // For example, fileSize 1,000,000 with startSkip 120 and endTrim 40 leaves
                    // 999,840 usable bytes. A result of zero or less rejects the set.
                    val usableSize = descriptor.fileSize - startSkip - endTrim
                    if (usableSize <= 0L) {
                        return ModularInspectionOutcome.Failure("usableSize <= 0 en parte $idx")
                    }
                    rawParts.add(
                        RawPartInput(
                            partIndex = idx,
                            fileId = freshId,
                            fileName = descriptor.fileName,
                            partSizeBytes = descriptor.fileSize,
                            startSkipBytes = startSkip,
                            endTrimBytes = endTrim
                        )
                    )
                }
                is VolumeInspectionResult.ZipStore -> {
                    // Zip volumes get no name check, only the same usable-size rule as the other
                    // formats.
                    val startSkip = result.startSkipBytes
                    val endTrim = result.endTrimBytes

                    val usableSize = descriptor.fileSize - startSkip - endTrim
                    if (usableSize <= 0L) {
                        return ModularInspectionOutcome.Failure("usableSize <= 0 en parte $idx")
                    }
                    rawParts.add(
                        RawPartInput(
                            partIndex = idx,
                            fileId = freshId,
                            fileName = descriptor.fileName,
                            partSizeBytes = descriptor.fileSize,
                            startSkipBytes = startSkip,
                            endTrimBytes = endTrim
                        )
                    )
                }
                is VolumeInspectionResult.SevenZipStore -> {
                    // 7z volumes are handled like Zip ones: skip and trim come from the inspector,
                    // and the remaining size must be positive.
                    val startSkip = result.startSkipBytes
                    val endTrim = result.endTrimBytes

                    val usableSize = descriptor.fileSize - startSkip - endTrim
                    if (usableSize <= 0L) {
                        return ModularInspectionOutcome.Failure("usableSize <= 0 en parte $idx")
                    }
                    rawParts.add(
                        RawPartInput(
                            partIndex = idx,
                            fileId = freshId,
                            fileName = descriptor.fileName,
                            partSizeBytes = descriptor.fileSize,
                            startSkipBytes = startSkip,
                            endTrimBytes = endTrim
                        )
                    )
                }
            }
        }

        // The manifest is always named after the item title. The inner name collected above is
        // used only for the consistency check between parts.
        val set = MultipartManifest.buildAndValidate(
            manifestId = setId,
            originalFileName = mediaItem.title,
            inputs = rawParts,
            expectedSize = manifestTotalUnpacked.takeIf { it > 0L },
            skipArchiveCheck = true
        )
        return when (set) {
            is MultipartValidationResult.Valid -> {
                MultipartSessionRegistry.registerManifest(set.manifest)
                ModularInspectionOutcome.Success(set.manifest)
            }
            is MultipartValidationResult.Invalid ->
                ModularInspectionOutcome.Failure("buildAndValidate falló: ${set.message}")
        }
    }

    /**
     * Compares bytes one by one from index 0. Data shorter than the prefix never matches, so a
     * 6-byte header can match only the 7z array, and a 7-byte header cannot match the RAR 5 array.
     */
    private fun startsWith(data: ByteArray, prefix: ByteArray): Boolean {
        if (data.size < prefix.size) return false
        return (0 until prefix.size).all { data[it] == prefix[it] }
    }
}
