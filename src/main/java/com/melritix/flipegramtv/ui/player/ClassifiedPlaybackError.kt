package com.melritix.flipegramtv.ui.player

/**
 * Carries a failure's category, the user-facing text, and whether handing the stream to an
 * external player is offered. Equality covers all five fields, so two errors with the same type
 * but different text are distinct.
 */
data class ClassifiedPlaybackError(
    val type: PlaybackErrorType,
    val title: String,
    val description: String,
    val canOpenInExternalPlayer: Boolean,
    val rootCauseSummary: String
)
