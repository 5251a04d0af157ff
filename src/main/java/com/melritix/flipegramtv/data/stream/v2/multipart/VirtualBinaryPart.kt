package com.melritix.flipegramtv.data.stream.v2.multipart

/**
 * Representa una parte física dentro del binario virtual continuo.
 * 
 * CAMPOS ESENCIALES:
 * - partIndex: Orden en el binario virtual (0, 1, 2...)
 * - fileId: ID para identificación
 * - fileName: Nombre del archivo físico
 * - partSizeBytes: Tamaño de esta parte
 * - startGlobalOffset: Posición inicial en binario virtual
 * - endGlobalOffset: Posición final en binario virtual
 * - localSkipBytes: Ajuste DENTRO del archivo
 * - endTrimBytes: Ajuste al FINAL
 * 
 * @param partIndex Índice ordinal en el binario virtual
 * @param fileId Identificador del archivo
 * @param fileName Nombre del archivo físico
 * @param partSizeBytes Tamaño de este archivo
 * @param startGlobalOffset Posición inicial en el stream virtual
 * @param endGlobalOffset Posición final en el stream virtual
 * @param localSkipBytes Bytes a saltar DENTRO del archivo
 * @param endTrimBytes Bytes a recortar al FINAL del archivo
 */
data class VirtualBinaryPart(
    val partIndex: Int,
    val fileId: Int,
    val fileName: String,
    val partSizeBytes: Long,
    val startGlobalOffset: Long,
    val endGlobalOffset: Long,
    val localSkipBytes: Long = 0L,
    val endTrimBytes: Long = 0L
) {
    init {
        require(partIndex >= 0) { 
            "partIndex debe ser >= 0 (recibido: $partIndex)" 
        }
        // A zero-size part is rejected, so every part covers at least one global offset.
        require(partSizeBytes > 0) { 
            "partSizeBytes debe ser > 0 (recibido: $partSizeBytes en parte $partIndex)" 
        }
        require(startGlobalOffset >= 0) { 
            "startGlobalOffset debe ser >= 0 (recibido: $startGlobalOffset)" 
        }
        require(endGlobalOffset >= startGlobalOffset) {
            "endGlobalOffset ($endGlobalOffset) debe ser >= startGlobalOffset ($startGlobalOffset)"
        }
        // Offsets are inclusive at both ends, so a 1000-byte part spans 1000..1999 and end minus
        // start plus one must equal the size.
        require(endGlobalOffset - startGlobalOffset + 1 == partSizeBytes) {
            "Inconsistencia en rango: ($endGlobalOffset - $startGlobalOffset + 1) != partSizeBytes ($partSizeBytes)"
        }
        require(localSkipBytes >= 0) {
            "localSkipBytes debe ser >= 0 (recibido: $localSkipBytes)"
        }
        require(endTrimBytes >= 0) {
            "endTrimBytes debe ser >= 0 (recibido: $endTrimBytes)"
        }
    }
    
    /**
     * Calcula el slice efectivo dentro de esta parte para un rango global dado.
     * 
     * Ejemplo:
     * - Esta parte: offsets globales 1000-1999 (1000 bytes)
     * - Rango solicitado: 1500-2500
     * - Resultado: localStart=500, localLength=500 (solo toma 500 bytes de esta parte)
     * 
     * @param rangeStart Inicio del rango global solicitado
     * @param rangeEnd Fin del rango global solicitado
     * @return Par (localOffsetInPart, localLength) o null si no hay intersección
     */
    fun calculateLocalSlice(rangeStart: Long, rangeEnd: Long): Pair<Long, Long>? {
        // Validar entrada
        if (rangeStart > rangeEnd || rangeStart > endGlobalOffset || rangeEnd < startGlobalOffset) {
            // A range that is inverted or lies wholly outside this part gives null. A range
            // touching only one end byte still intersects.
            return null // No hay intersección
        }
        
        // Calcular intersección
        val absoluteStart = maxOf(rangeStart, startGlobalOffset)
        // Clamping to this part's end means a range spanning several parts yields only this part's
        // share.
        val absoluteEnd = minOf(rangeEnd, endGlobalOffset)
        
        // Convertir a coordenadas locales
        val localStart = absoluteStart - startGlobalOffset + localSkipBytes
        // Inclusive length: clamping 1500..2500 to a part at 1000..1999 gives 1500..1999, which is
        // 500 bytes.
        val localLength = absoluteEnd - absoluteStart + 1
        
        return Pair(localStart, localLength)
    }
    
    /**
     * Verifica si este part contiene un offset global específico
     */
    fun containsGlobalOffset(offset: Long): Boolean {
        return offset in startGlobalOffset..endGlobalOffset
    }
    
    /**
     * Offset donde empieza a leerse DENTRO del archivo físico
     */
    val startSkipBytes: Long get() = localSkipBytes
}
