/*
 * Turns raw part descriptions into one virtual byte stream and maps global byte offsets and ranges
 * back onto the parts. buildAndValidate checks the inputs and sorts them by partIndex. It trims
 * each part by its skip and trim bytes and lays the parts end to end, so each one gets consecutive
 * start and end global offsets. findPartForOffset and resolveRange both rely on that ordered,
 * gap-free layout. validateHeader is a separate step the caller runs on the stream's first bytes.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart

import kotlin.math.min

/**
 * Representa un manifiesto binario virtual que agrupa todas las partes cargadas.
 */
data class MultipartManifest(
    val manifestId: String,
    val originalFileName: String,
    val totalSizeBytes: Long,
    val parts: List<VirtualBinaryPart>
) {
    init {
        require(parts.isNotEmpty()) {
            "Un manifiesto multiparte no puede estar vacío"
        }
        require(totalSizeBytes > 0) {
            "totalSizeBytes debe ser > 0 (recibido: $totalSizeBytes)"
        }
        // The sum runs over usable sizes, so a manifest built by buildAndValidate passes this
        // check, while direct construction with mismatched values throws IllegalArgumentException.
        val calculatedTotal = parts.sumOf { it.partSizeBytes }
        require(calculatedTotal == totalSizeBytes) {
            "El tamaño total no coincide con la suma de las partes"
        }
    }

    /**
     * Encuentra la parte que contiene un offset global dado usando búsqueda tipo binary search.
     */
    fun findPartForOffset(globalOffset: Long): VirtualBinaryPart? {
        // Offsets outside the stream return null before searching, and the search assumes parts
        // are sorted by startGlobalOffset without overlap, as buildAndValidate lays them out.
        if (globalOffset < 0 || globalOffset >= totalSizeBytes) return null

        var low = 0
        var high = parts.size - 1

        while (low <= high) {
            // ushr 1 halves the sum without turning negative even if low + high overflows Int.
            val mid = (low + high) ushr 1
            val part = parts[mid]

            when {
                globalOffset < part.startGlobalOffset -> high = mid - 1
                // With parts covering 0..99 and 100..199, offset 150 is past the first end of 99,
                // so low moves to 1 and the second part matches.
                globalOffset > part.endGlobalOffset -> low = mid + 1
                else -> return part
            }
        }
        return null
    }

    /**
     * Optimizado para bloques entrantes (Range requests).
     * Devuelve una lista ordenada de las intersecciones físicas reales.
     */
    fun resolveRange(rangeStart: Long, rangeLength: Long): List<PartRangeRequest> {
        // Empty or negative lengths and starts outside the stream yield an empty list, while a
        // range running past the end is clipped rather than rejected.
        if (rangeLength <= 0 || rangeStart < 0 || rangeStart >= totalSizeBytes) return emptyList()

        // rangeEnd is inclusive: start 150 with length 100 on a 200-byte stream gives min(249,
        // 199) = 199.
        val rangeEnd = min(rangeStart + rangeLength - 1, totalSizeBytes - 1)
        val results = mutableListOf<PartRangeRequest>()
        // Marks where each slice lands in the caller's buffer, so slices are placed back to back
        // in part order.
        var cumulativePlayerOffset = 0

        for (part in parts) {
            // Parts wholly before the range are skipped, and because parts are ordered, the loop
            // stops at the first part starting after rangeEnd.
            if (part.endGlobalOffset < rangeStart) continue
            if (part.startGlobalOffset > rangeEnd) break

            // A part that yields no slice is skipped without advancing the buffer offset.
            val slice = part.calculateLocalSlice(rangeStart, rangeEnd) ?: continue
            val (localOffset, localLength) = slice

            results.add(
                PartRangeRequest(
                    part = part,
                    localOffset = localOffset,
                    length = localLength,
                    bufferDestOffset = cumulativePlayerOffset
                )
            )
            cumulativePlayerOffset += localLength.toInt()
        }
        return results
    }

    /**
     * Rechaza el conjunto si la cabecera inicial del contenedor virtual indica un archivo comprimido.
     */
    fun validateHeader(initialBytes: ByteArray): MultipartValidationResult {
        // Both detection and the compressed-archive decision come from ArchiveHeaderDetector, and
        // any format it does not class as compressed is accepted.
        val format = ArchiveHeaderDetector.detectFormat(initialBytes)
        if (ArchiveHeaderDetector.isCompressedArchive(format)) {
            return MultipartValidationResult.Invalid(
                errorCode = "REJECTED_COMPRESSED_ARCHIVE",
                message = "El conjunto fue detectado como archivo comprimido ($format). La fase actual solo admite fragmentos binarios puros del contenedor de vídeo original."
            )
        }
        return MultipartValidationResult.Valid(this)
    }

    companion object {
        /**
         * These codes are placed in Invalid results by buildAndValidate.
         */
        const val ERROR_EMPTY_PARTS = "EMPTY_PARTS"
        const val ERROR_DUPLICATE_PARTS = "DUPLICATE_PARTS"
        const val ERROR_MISSING_PARTS = "MISSING_PARTS"
        const val ERROR_INVALID_PART_SIZE = "INVALID_PART_SIZE"
        const val ERROR_TOTAL_SIZE_MISMATCH = "TOTAL_SIZE_MISMATCH"
        const val ERROR_ARCHIVE_EXTENSION = "ARCHIVE_EXTENSION_REJECTED"

        /**
         * Construye y valida un manifiesto de forma segura.
         * @param skipArchiveCheck cuando es true omite la verificación de extensiones .rar/.zip.
         */
        fun buildAndValidate(
            manifestId: String,
            originalFileName: String,
            inputs: List<RawPartInput>,
            expectedSize: Long? = null,
            skipArchiveCheck: Boolean = false
        ): MultipartValidationResult {
            if (inputs.isEmpty()) {
                return MultipartValidationResult.Invalid(ERROR_EMPTY_PARTS, "La lista de fragmentos está vacía")
            }

            // 1. Escaneo rápido de archivos prohibidos (.rar, .7z, .zip) en la propia extensión del fragmento
            // Se omite únicamente cuando skipArchiveCheck = true
            if (!skipArchiveCheck) {
                // The first part whose name is reported as having an archive extension ends
                // validation, so later parts are not checked.
                for (input in inputs) {
                    if (ArchiveHeaderDetector.hasArchiveExtension(input.fileName)) {
                        return MultipartValidationResult.Invalid(
                            errorCode = ERROR_ARCHIVE_EXTENSION,
                            message = "El fragmento '${input.fileName}' tiene extensión de compresión (.rar, .7z, .zip). No se permite su reproducción como fragmento binario puro."
                        )
                    }
                }
            }

            // 2. Ordenar por partIndex y exigir una secuencia estrictamente consecutiva desde 0
            val sorted = inputs.sortedBy { it.partIndex }
            val seenIndexes = mutableSetOf<Int>()

            for ((expectedIndex, input) in sorted.withIndex()) {
                // After sorting, a duplicate sits next to its twin: inputs 0,0,1 reach position 1
                // holding index 0, which the set catches before the sequence check would call it
                // missing.
                if (seenIndexes.contains(input.partIndex)) {
                    return MultipartValidationResult.Invalid(ERROR_DUPLICATE_PARTS, "Índice de parte duplicado: ${input.partIndex}")
                }
                seenIndexes.add(input.partIndex)

                // Comparing each sorted index with its position enforces a run 0,1,2 and so on, so
                // inputs 0,2 fail at position 1 and a list starting at 1 fails at position 0.
                if (input.partIndex != expectedIndex) {
                    return MultipartValidationResult.Invalid(ERROR_MISSING_PARTS, "Secuencia de partes incompleta o discontinua: se esperaba parte $expectedIndex pero se encontró ${input.partIndex}")
                }

                // Usable size drops startSkipBytes from the front and endTrimBytes from the back:
                // raw 1000, skip 10 and trim 40 gives 950.
                val usableSize = input.partSizeBytes - input.startSkipBytes - input.endTrimBytes
                if (usableSize <= 0L) {
                    return MultipartValidationResult.Invalid(ERROR_INVALID_PART_SIZE, "Tamaño virtual utilizable inválido ($usableSize bytes, raw=${input.partSizeBytes}) en parte ${input.partIndex} ('${input.fileName}')")
                }
            }

            // 3. Transformar a lista de VirtualBinaryPart virtualizada limpia
            val virtualParts = mutableListOf<VirtualBinaryPart>()
            // This running total of usable bytes becomes each part's startGlobalOffset and, at the
            // end, the manifest's totalSizeBytes.
            var accumulateOffset = 0L

            for (input in sorted) {
                val usableSize = input.partSizeBytes - input.startSkipBytes - input.endTrimBytes
                // End offsets are inclusive: parts of 950 and 500 usable bytes cover 0..949 and
                // 950..1449.
                virtualParts.add(
                    VirtualBinaryPart(
                        partIndex = input.partIndex,
                        fileId = input.fileId,
                        fileName = input.fileName,
                        partSizeBytes = usableSize,
                        startGlobalOffset = accumulateOffset,
                        endGlobalOffset = accumulateOffset + usableSize - 1,
                        localSkipBytes = input.startSkipBytes,
                        endTrimBytes = input.endTrimBytes
                    )
                )
                accumulateOffset += usableSize
            }

            // 4. Cotejar tamaño opcional esperado
            if (expectedSize != null && expectedSize > 0) {
                // This is reached only for a positive expectedSize, since null or zero skips the
                // comparison.
                if (accumulateOffset != expectedSize) {
                    return MultipartValidationResult.Invalid(
                        ERROR_TOTAL_SIZE_MISMATCH,
                        "La suma de los fragmentos ($accumulateOffset bytes) no coincide con el tamaño esperado ($expectedSize bytes)"
                    )
                }
            }

            // Construction reruns the init checks, which these values already satisfy.
            val manifest = MultipartManifest(
                manifestId = manifestId,
                originalFileName = originalFileName,
                totalSizeBytes = accumulateOffset,
                parts = virtualParts
            )
            return MultipartValidationResult.Valid(manifest)
        }
    }

}
