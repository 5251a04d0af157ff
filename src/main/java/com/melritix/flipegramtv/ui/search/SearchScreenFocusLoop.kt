package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Intenta enfocar el primer resultado de búsqueda con reintentos.
 * Antes de cada intento espera un frame; entre intentos fallidos espera 30 ms.
 * Limitado a un máximo de 5 intentos.
 */
internal suspend fun focusFirstSearchResult(
    rowFocusRequester: FocusRequester,
    pendingFocusFirstResult: MutableState<Boolean>,
    searchResults: List<Any?>
) {
    // Nothing to do unless focus is pending and there is a result to take it.
    if (!pendingFocusFirstResult.value || searchResults.isEmpty()) return
    var attempts = 0
    // At most five tries: up to five frames plus 150 ms of delays. The loop also stops early if
    // something else clears the flag.
    while (pendingFocusFirstResult.value && attempts < 5) {
        attempts++
        withFrameNanos { }
        // A thrown exception counts as a failed try, the same as false.
        val ok = try { rowFocusRequester.requestFocus(); } catch (_: Exception) { false }
        if (ok) {
            // Clearing the flag also stops any other loop waiting on it.
            pendingFocusFirstResult.value = false
            return
        }
        // Backoff: Dar tiempo base antes de reintentar
        delay(30L)
    }
}

/**
 * Variante de [focusFirstSearchResult] con el mismo comportamiento:
 * espera un frame antes de cada intento y como máximo 5 intentos.
 */
internal suspend fun focusFirstSearchResultWithGlow(
    rowFocusRequester: FocusRequester,
    pendingFocusFirstResult: MutableState<Boolean>,
    searchResults: List<Any?>
) {
    if (!pendingFocusFirstResult.value || searchResults.isEmpty()) return
    var attempts = 0
    while (pendingFocusFirstResult.value && attempts < 5) {
        attempts++
        withFrameNanos { }
        val ok = try { rowFocusRequester.requestFocus(); } catch (_: Exception) { false }
        if (ok) {
            pendingFocusFirstResult.value = false
            return
        }
        delay(30L)
    }
}
