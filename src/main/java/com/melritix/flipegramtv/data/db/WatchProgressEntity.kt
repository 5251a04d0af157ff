package com.melritix.flipegramtv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Entidad de Room que representa el progreso de visualización persistente del usuario.
 * Almacena datos ligeros (sin blobs de video pesados) para permitir reanudación local.
 */
@Entity(tableName = "watch_progress")
data class WatchProgressEntity(
    @PrimaryKey val mediaId: String,
    val title: String,
    val thumbnailPath: String = "",       // Path local o URL del afiche/poster (NO archivos pesados)
    val lastPositionMs: Long = 0L,        // Posición en milisegundos
    val totalDurationMs: Long = 0L,       // Duración total en milisegundos
    val updatedAt: Long = System.currentTimeMillis(),
    val isSeries: Boolean = false,        // True si pertenece a una colección de series de TV
    val topicId: Int = 0,                 // ID del tema de Telegram si aplica
    val chatId: Long = 0L,                // ID del chat de Telegram para rehidratación
    val messageId: Long = 0L,             // ID del mensaje de Telegram para rehidratación
    val fileId: Int = 0,                  // ID del archivo
    val videoStreamUrl: String = "",      // URL del video
    val isCompleted: Boolean = false       // True si el video fue marcado como completado
)
