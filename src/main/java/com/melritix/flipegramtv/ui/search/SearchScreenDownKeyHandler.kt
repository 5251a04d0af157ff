/*
 * Handles D-pad down presses on the search screen while not editing: it moves focus to the first
 * result card, or sets pendingFocusFirstResult so a later pass can focus it once requesting fails
 * or results are still loading. Returning true consumes the event.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Handler dedicado para la tecla DPAD_DOWN.
 */
class SearchScreenDownKeyHandler(
    private val searchResults: List<MediaItem>,
    private val firstCardFocusRequester: FocusRequester,
    private val isCatalogLoading: Boolean,
    private val allItems: List<MediaItem>,
    private val isSearchEditing: MutableState<Boolean>,
    private val pendingFocusFirstResult: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {

    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeKeyEvent = keyEvent.nativeKeyEvent
        if (nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
            val isDown = nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN
            if (isDown && !isSearchEditing.value) {
                when {
                    searchResults.isNotEmpty() -> {
                        // A thrown exception counts as a failed request, so the pending flag is
                        // set for a retry.
                        val requested = try { firstCardFocusRequester.requestFocus() } catch (_: Exception) { false }
                        if (!requested) pendingFocusFirstResult.value = true
                        return true
                    }
                    isCatalogLoading || allItems.isEmpty() -> {
                        // Resultados aún no disponibles: enfocar el primero cuando lleguen
                        pendingFocusFirstResult.value = true
                        return true
                    }
                }
            }
        }
        // Reached for key-up events, other keys, edit mode, or a loaded non-empty catalog with no
        // results, leaving default focus traversal to act.
        return false
    }
}
