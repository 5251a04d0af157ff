package com.melritix.flipegramtv.data.stream.v2.multipart

/**
 * Resultado de inspección de un volumen individual.
 *
 * Solo [Unsupported] indica que el formato es algo que no podemos manejar.
 */
sealed class VolumeInspectionResult {

    /**
     * Volumen ZIP con método STORE (sin compresión).
     */
    data class ZipStore(
        val startSkipBytes: Long,
        val endTrimBytes: Long,
        val uncompressedSize: Long,
        val innerFileName: String?,
        val isFirstVolume: Boolean,
        val isLastVolume: Boolean,
    ) : VolumeInspectionResult()

    /**
     * Volumen RAR5 con método STORE (sin compresión).
     */
    data class Rar5Store(
        val startSkipBytes: Long,     // bytes a saltar al inicio
        val endTrimBytes: Long,       // bytes a truncar al final
        val dataSizeBytes: Long,      // tamaño del raw data en este volumen
        val totalUnpackedSize: Long,  // tamaño lógico del archivo contenido
        val innerFileName: String?,
        val isFirstVolume: Boolean,
        val isLastVolume: Boolean,
        val splitBefore: Boolean = false,
        val splitAfter: Boolean = false,
    ) : VolumeInspectionResult()

    /**
     * Volumen 7-Zip sin compresión.
     */
    data class SevenZipStore(
        val startSkipBytes: Long,
        val endTrimBytes: Long,
        val nextHeaderOffset: Long = 0L,
        val isFirstVolume: Boolean,
        val isLastVolume: Boolean,
    ) : VolumeInspectionResult()

    /**
     * Formato que no podemos procesar, con el motivo.
     */
    data class Unsupported(val reason: String) : VolumeInspectionResult()

    /**
     * PureSplit: volumen de split puro, sin headers ZIP/RAR/7z.
     */
    object PureSplit : VolumeInspectionResult()
}
