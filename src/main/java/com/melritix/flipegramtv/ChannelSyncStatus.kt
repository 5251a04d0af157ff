package com.melritix.flipegramtv

/**
 * Sync state for a channel. Each value is described beside it.
 */
enum class ChannelSyncStatus {
    NOT_STARTED,  // Nunca se ha iniciado una sincronización
    IN_PROGRESS,  // Sincronización en curso
    PAUSED,       // Sincronización pausada
    INTERRUPTED,  // Sincronización interrumpida
    COMPLETED,    // Sincronización completada
    ERROR         // Error en la sincronización
}
