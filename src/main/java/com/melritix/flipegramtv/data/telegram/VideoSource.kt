package com.melritix.flipegramtv.data.telegram

/**
 * Datos del video, incluyendo los identificadores necesarios
 * para resolver los bytes del archivo.
 */
data class VideoSource(
    /** Identificador del archivo */
    val fileId: Int,
    /** Nombre del archivo (e.g. "video.mp4") */
    val fileName: String,
    /** Tamaño del archivo en bytes */
    val fileSize: Long,
    /** Tipo MIME */
    val mimeType: String,
    /** Identificador del mensaje de Telegram */
    val messageId: Long = 0L,
    /** URL de streaming (opcional) */
    val streamUrl: String = ""
)
