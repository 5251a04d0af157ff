package com.melritix.flipegramtv.data.telegram

/**
 * Un vídeo (o documento de vídeo, o parte de un multiparte) publicado en un canal de Telegram.
 * multipartJson lleva la lista de partes cuando el archivo agrupa un multiparte; 0 en
 * thumbnailFileId significa que no hay miniatura.
 */
data class TelegramVideoFile(
    val messageId: Long,
    val chatId: Long,
    val fileId: Int,
    val fileName: String,
    val fileSize: Long,
    val mimeType: String,
    val durationSeconds: Int = 0,
    val caption: String = "",
    val thumbnailFileId: Int = 0,
    val multipartJson: String? = null
)
