package com.melritix.flipegramtv

/**
 * Only title has a default. The caller must supply message and both callbacks.
 */
data class DeletionConfirmationDialogState(
    val title: String = "⚠️ Confirmar Limpieza de Canal",
    val message: String,
    val onConfirm: () -> Unit,
    val onDismiss: () -> Unit
)
