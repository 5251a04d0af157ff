/*
 * Moves focus into the error overlay by picking one of two requesters from a single flag; nothing
 * is caught here, so the chosen requester must already be attached to a composed button.
 */
package com.melritix.flipegramtv.ui.player.v2

import androidx.compose.ui.focus.FocusRequester

// Foca o botão certo na ErrorOverlay: "Abrir Externamente" quando disponível,
// "Voltar" como fallback.
suspend fun requestErrorOverlayFocus(
    canOpenExternal: Boolean,
    openExternalFocusRequester: FocusRequester,
    backButtonFocusRequester: FocusRequester
) {
    if (canOpenExternal) {
        openExternalFocusRequester.requestFocus()
    } else {
        backButtonFocusRequester.requestFocus()
    }
}
