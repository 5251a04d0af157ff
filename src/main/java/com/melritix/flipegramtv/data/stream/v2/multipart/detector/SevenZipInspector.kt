package com.melritix.flipegramtv.data.stream.v2.multipart.detector

import android.util.Log

import com.melritix.flipegramtv.data.stream.v2.multipart.ArchiveVolumeInspector
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartPartDescriptor
import com.melritix.flipegramtv.data.stream.v2.multipart.RawPartInput

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Inspector puro de Archivos 7-Zip (.7z) multiparte.
 * 
 * Valida y calcula recortes/offsets de streaming directo para 7z, garantizando que 
 * el paquete comprimido sea almacenado de forma Store (Copy / COPY) para permitir 
 * streaming sin descompresión intermedia.
 * 
 * Rechaza cabeceras codificadas (kEncodedHeader 0x17), detecta cifrado
 * (secuencia 0x06 0xF1 0x07 0x01 del coder AES) y busca la cabecera del contenedor
 * multimedia con el ArchiveVolumeInspector.
 */
object SevenZipInspector {
    private const val TAG = "SevenZipInspector"

    // Firma de 7-Zip: '7', 'z', 0xBC, 0xAF, 0x27, 0x1C
    private val SEVEN_ZIP_SIGNATURE = byteArrayOf(
        0x37, 0x7A, 0xBC.toByte(), 0xAF.toByte(), 0x27.toByte(), 0x1C.toByte()
    )

    /**
     * Helper para comparación eficiente de arrays de bytes prefijo (startsWith).
     */
    private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
        // Shorter arrays cannot hold the prefix, and this check also keeps the indexing below in
        // bounds.
        if (this.size < prefix.size) return false
        for (i in prefix.indices) {
            if (this[i] != prefix[i]) return false
        }
        return true
    }

    /**
     * Escanea y valida la topografía y compatibilidad de un conjunto de volúmenes 7z.
     *
     * @param parts Descriptores de las partes.
     * @param firstVolumeBytes Los bytes iniciales de la primera parte física.
     * @param headerBytes Bytes de la cabecera interna (opcional).
     * @return Resultado de la inspección (SevenZipResult.Valid o SevenZipResult.Invalid).
     */
    fun inspect(
        parts: List<MultipartPartDescriptor>,
        firstVolumeBytes: ByteArray,
        headerBytes: ByteArray? = null
    ): SevenZipResult {
        // 1. Validar cantidad de partes
        if (parts.size < 2) {
            return SevenZipResult.Invalid("Se requieren al menos 2 partes para un conjunto 7z multiparte")
        }

        // 2. Validar longitud y firma de 7z
        if (firstVolumeBytes.size < 32 || !firstVolumeBytes.startsWith(SEVEN_ZIP_SIGNATURE)) {
            return SevenZipResult.Invalid("No se encontró la firma mágica 7z en el volumen inicial")
        }

        // 3. Parsear Start Header binario
        // Estructura:
        // - Offset 0-5: Firma de 7-Zip (6 bytes)
        // - Offset 6-7: Versión (Major, Minor) (2 bytes)
        // - Offset 8-11: Start Header CRC (4 bytes)
        // - Offset 12-19: Next Header Offset (8 bytes, Little Endian)
        // - Offset 20-27: Next Header Size (8 bytes, Little Endian)
        // - Offset 28-31: Next Header CRC (4 bytes)
        val buffer = ByteBuffer.wrap(firstVolumeBytes).order(ByteOrder.LITTLE_ENDIAN)
        // Skips the six signature bytes. The length check above guarantees 32 bytes, so every read
        // below stays in bounds and finishes at offset 32.
        buffer.position(6)
        buffer.get() // Versión mayor
        buffer.get() // Versión menor
        buffer.int // Start Header CRC
        // In the 7z format this offset counts from the end of the 32-byte start header. Here it
        // serves as the length of the packed data that starts at offset 32.
        val nextHeaderOffset = buffer.long
        val nextHeaderSize = buffer.long
        buffer.int // Next Header CRC

        // Validación de la dirección de la cabecera final (Topografía interna)
        if (nextHeaderOffset <= 0 || nextHeaderSize < 0) {
            return SevenZipResult.Invalid("StartHeader 7z corrupto: nextHeaderOffset=$nextHeaderOffset, nextHeaderSize=$nextHeaderSize")
        }

        // 4. Examinar los bytes de Lista de Cabeceras (headerBytes)
        if (headerBytes != null && headerBytes.isNotEmpty()) {
            // 4a. Validar que no sea una cabecera comprimida (0x17 = kEncodedHeader)
            if (headerBytes[0].toInt() and 0xFF == 0x17) {
                return SevenZipResult.Invalid("Cabecera 7z codificada (kEncodedHeader 0x17). Requiere descompresión LZMA; no reproducible en streaming directo")
            }

            // 4b. Validar que no tenga cifrado AES (secuencia 0x06 0xF1 0x07 0x01)
            var encrypted = false
            // Stopping before size - 3 keeps i + 3 in bounds. A header of three bytes or fewer is
            // never scanned.
            for (i in 0 until headerBytes.size - 3) {
                if (headerBytes[i] == 0x06.toByte() &&
                    headerBytes[i + 1] == 0xf1.toByte() &&
                    headerBytes[i + 2] == 0x07.toByte() &&
                    headerBytes[i + 3] == 0x01.toByte()) {
                    encrypted = true
                    break
                }
            }
            if (encrypted) {
                return SevenZipResult.Invalid("Archivo 7z cifrado (AES). No reproducible sin contraseña")
            }
        }

        // 5. Verificar en el volumen inicial dónde comienza el contenedor multimedia (MKV, MP4, AVI)
        // Escaneamos a partir del offset 32 (Start Header ends at 32).
        val mediaStartOffset = ArchiveVolumeInspector.findMediaContainerOffset(firstVolumeBytes, 32)
            ?: return SevenZipResult.Invalid("El flujo 7z no corresponde a vídeo sin compresión (Copy/Store). No se detectó cabecera MKV/MP4/AVI tras el offset 32 (método comprimido LZMA/BCJ o cifrado)")

        // 6. Calcular recortes contiguos
        val sortedParts = parts.sortedBy { it.partNumber }
        // Numbers must rise by exactly one from the lowest, which may be any value. A duplicate
        // also fails: with 1, 2, 2 the check finds 2 where 3 is expected.
        for (i in sortedParts.indices) {
            val expectedNum = sortedParts.first().partNumber + i
            if (sortedParts[i].partNumber != expectedNum) {
                return SevenZipResult.Invalid("Secuencia discontinua en partes 7z: esperado $expectedNum, encontrado ${sortedParts[i].partNumber}")
            }
        }

        // Packed bytes between offset 32 and the media container count as archive data already consumed.
        val leadingArchiveBytes = mediaStartOffset - 32L
        var totalArchiveBytesConsumed = leadingArchiveBytes
        val mediaPayloadBytes = nextHeaderOffset - leadingArchiveBytes
        // mapIndexed is inline, so a return inside the lambda leaves inspect with Invalid.
        val rawParts = sortedParts.mapIndexed { index, part ->
            val isFirst = index == 0
            val isLast = index == sortedParts.lastIndex

            // El volumen físico inicial tiene el inicio recortado (offset mediaStartOffset).
            // En el resto de los volúmenes, el archivo empieza desde el byte 0.
            val prefixTrimBytes = if (isFirst) mediaStartOffset.toLong() else 0L
            val availableBytesAfterPrefixTrim = part.fileSize - prefixTrimBytes

            val suffixTrimBytes = if (isLast) {
                // En la última parte se recorta lo que sobra tras los datos del archivo hasta nextHeaderOffset.
                val expectedArchiveDataBytes = nextHeaderOffset - totalArchiveBytesConsumed
                // Example: with nextHeaderOffset 1000, 700 bytes used by earlier parts and 500
                // available in the last part, 300 bytes are archive data and 200 are trimmed.
                if (expectedArchiveDataBytes >= 1L && expectedArchiveDataBytes <= availableBytesAfterPrefixTrim) {
                    // Recorte preciso exacto basado en la matemática de offsets de 7-Zip
                    availableBytesAfterPrefixTrim - expectedArchiveDataBytes
                } else if (availableBytesAfterPrefixTrim > nextHeaderSize && nextHeaderSize > 0) {
                    // Si falla la aritmética pura, aplicamos un recorte de seguridad restando el tamaño de la cabecera de su volumen
                    nextHeaderSize
                } else {
                    // Neither rule applies, so the last part keeps all of its bytes.
                    0L
                }
            } else {
                0L
            }

            val usableBytes = part.fileSize - prefixTrimBytes - suffixTrimBytes
            // Trims that consume a whole part, such as a first part no larger than
            // mediaStartOffset, reject the set.
            if (usableBytes <= 0L) {
                return SevenZipResult.Invalid("usableBytes <= 0 en volumen 7z $index ($usableBytes bytes)")
            }

            // Avanzamos el contador acumulado basado en los bytes usables de cada parte
            totalArchiveBytesConsumed += usableBytes

            // The index is the position after sorting, not the part number.
            RawPartInput(
                index,
                part.fileId,
                part.fileName,
                part.fileSize,
                prefixTrimBytes,
                suffixTrimBytes
            )
        }

        // 7. Determinar nombre final de salida (.mkv)
        val baseName = sortedParts[0].fileName
        // Example: "Movie.mkv.7z.001" loses ".7z.001" and then ".mkv", giving "Movie". The result
        // always ends in .mkv, whatever container was detected.
        val cleanName = baseName
            .replace(Regex("(?i)\\.7z(\\.\\d+)?$"), "")
            .replace(Regex("(?i)\\.(mkv|mp4|avi)$"), "")
        val finalName = "$cleanName.mkv"

        Log.i(TAG, "Conjunto 7z Store validado con éxito: ${sortedParts.size} partes, totalPayload=$mediaPayloadBytes bytes")

        return SevenZipResult.Valid(
            rawParts,
            mediaPayloadBytes,
            mediaPayloadBytes,
            finalName
        )
    }
}
