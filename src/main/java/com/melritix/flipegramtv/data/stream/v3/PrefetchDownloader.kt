package com.melritix.flipegramtv.data.stream.v3

/**
 * Operaciones de descarga que necesita el módulo de pre-carga.
 */
interface PrefetchDownloader {
    /**
     * Pide descargar `limit` bytes de `fileId` desde `offset` con la prioridad dada.
     */
    fun sendDownloadFile(fileId: Int, priority: Int, offset: Long, limit: Long): Boolean

    /** Bytes contiguos ya descargados disponibles para una parte, desde `offset`. */
    suspend fun getDownloadedPrefixSize(fileId: Int, offset: Long): Long
}
