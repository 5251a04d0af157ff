package com.melritix.flipegramtv.ui.player

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Pide foco al [requester] si el menú superpuesto no está visible.
 */
suspend fun requestFocusIfMenuHidden(
  requester: FocusRequester,
  showMenuOverlay: MutableState<Boolean>,
) {
  // No focus is requested while the menu overlay is showing.
  if (!showMenuOverlay.value) requester.requestFocus()
}

/**
 * Pide foco al campo de búsqueda del diálogo de póster si [state] está activo.
 */
suspend fun requestFocusIfChangePosterOpen(
  requester: FocusRequester,
  state: MutableState<Boolean>,
) {
  if (state.value) {
    try {
      // A refused focus request is logged and swallowed, so the calling coroutine continues.
      requester.requestFocus()
    } catch (e: Exception) {
      Log.w("ChangePosterDialog", "Foco en searchInput rechazado: ${e.message}")
    }
  }
}

/**
 * Pide foco al campo de búsqueda del diálogo de metadata si [state] está activo.
 */
suspend fun requestFocusIfCorrectMetadataOpen(
  requester: FocusRequester,
  state: MutableState<Boolean>,
) {
  if (state.value) {
    try {
      // Same as the poster dialog: failures are only logged.
      requester.requestFocus()
    } catch (e: Exception) {
      Log.w("CorrectMetadataDialog", "Foco en searchInput rechazado: ${e.message}")
    }
  }
}
