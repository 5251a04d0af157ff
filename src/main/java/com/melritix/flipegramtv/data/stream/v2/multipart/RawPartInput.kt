package com.melritix.flipegramtv.data.stream.v2.multipart

/**
 * Datos en bruto de una parte.
 * Se utiliza como entrada para construir un [MultipartManifest].
 *
 * Este tipo NO conoce Telegram — solo contiene datos planos.
 */
data class RawPartInput(
    val partIndex: Int,
    val fileId: Int,
    val fileName: String,
    val partSizeBytes: Long,
    val startSkipBytes: Long = 0L,
    val endTrimBytes: Long = 0L,
)
