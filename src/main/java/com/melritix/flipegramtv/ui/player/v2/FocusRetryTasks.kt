/*
 * Two suspend helpers return focus to the player's requester through a shared menu flag: one hides
 * the menu itself before focusing, and the other gives up if the menu is open.
 */
package com.melritix.flipegramtv.ui.player.v2

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.delay

// Fecha o menu após 2,5 s e devolve o foco ao player no frame seguinte.
suspend fun requestFocusAfterFrame(
    focusRequester: FocusRequester,
    showMenuOverlay: MutableState<Boolean>
) {
    delay(2500L)
    showMenuOverlay.value = false
    // Waiting one frame lets the overlay leave composition before focus is requested.
    withFrameNanos {}
    try {
        focusRequester.requestFocus()
    } catch (_: Exception) {}
}

// Devolve o foco ao player após um breve atraso, se o menu não estiver aberto.
suspend fun requestFocusAfterDelay(
    focusRequester: FocusRequester,
    showMenuOverlay: MutableState<Boolean>
) {
    if (showMenuOverlay.value) return
    delay(50L)
    try {
        focusRequester.requestFocus()
    } catch (_: Exception) {}
}
