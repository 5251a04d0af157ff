package com.melritix.flipegramtv.ui.components

/**
 * Información de almacenamiento insuficiente para un vídeo: bytes requeridos,
 * bytes disponibles y título del vídeo.
 */
data class InsufficientStorageInfo(
    val requiredBytes: Long,
    val availableBytes: Long,
    val videoTitle: String
)
