package com.melritix.flipegramtv.data.stream.v2.multipart

/**
 * Una petición satisfecha por una única parte original de Telegram dentro del mapeo de rango.
 *
 * @property part Definición de la VirtualBinaryPart que contiene el rango solicitado.
 * @property localOffset Byte-offset local de inicio dentro de la parte.
 * @property length Extensión contigua de bytes a leer a partir de [localOffset].
 * @property bufferDestOffset Offset de destino en el búfer.
 */
data class PartRangeRequest(
    val part: VirtualBinaryPart,
    val localOffset: Long,
    val length: Long,
    val bufferDestOffset: Int,
) {
    init {
        require(localOffset >= 0) { "localOffset debe ser >= 0 (recibido: $localOffset)" }
        // Zero-length requests are rejected, so every request reads at least one byte.
        require(length > 0) { "length debe ser > 0 (recibido: $length)" }
        // The bound adds localSkipBytes to the part size. For example, with partSizeBytes 100 and
        // localSkipBytes 10, localOffset 90 with length 20 is accepted.
        require(localOffset + length <= part.partSizeBytes + part.localSkipBytes) {
            "Lectura local excede el tamaño de la parte: ($localOffset + $length) > ${part.partSizeBytes + part.localSkipBytes}"
        }
        require(bufferDestOffset >= 0) { "bufferDestOffset debe ser >= 0 (recibido: $bufferDestOffset)" }
    }
}
