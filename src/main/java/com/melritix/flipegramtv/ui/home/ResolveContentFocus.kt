package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Moves focus to [activeContentRequester] once [pendingFocusTargetTab] matches
 * [currentTab] and the grid is not loading (DESTACADOS and SETTINGS are not
 * held back by the grid). Retries once after a frame and falls back to the
 * sidebar if that fails too.
 */
internal suspend fun resolveContentFocus(
    isHomeActive: Boolean,
    currentTab: XuperNavTab,
    isGridLoading: Boolean,
    activeContentRequester: FocusRequester,
    sidebarActiveTabRequester: FocusRequester,
    pendingFocusTargetTab: MutableState<XuperNavTab?>,
    isSidebarFocused: MutableState<Boolean>,
    focusedSidebarTab: MutableState<XuperNavTab?>,
) {
    if (!isHomeActive) return
    val pending = pendingFocusTargetTab.value ?: return
    // A target for another tab is discarded, not kept for later.
    if (pending != currentTab) {
        pendingFocusTargetTab.value = null
        return
    }
    // Si el grid aún carga, salir. DESTACADOS y SETTINGS no dependen del grid.
    if (isGridLoading && currentTab != XuperNavTab.DESTACADOS && currentTab != XuperNavTab.SETTINGS) return

    // Esperar un frame antes de requestFocus().
    androidx.compose.runtime.withFrameNanos { }

    if (!isHomeActive) return

    // Verificar que el target no cambió durante la espera del frame
    if (pendingFocusTargetTab.value != currentTab) return

    // Success clears the sidebar state and the pending target, so later calls stop.
    try {
        activeContentRequester.requestFocus()
    } catch (firstAttempt: Exception) {
        // Primer intento falló: esperar un frame extra y reintentar
        androidx.compose.runtime.withFrameNanos { }
        // The retry owns every state update from here, hence the early return.
        retryContentFocus(activeContentRequester, sidebarActiveTabRequester,
            isSidebarFocused, focusedSidebarTab, pendingFocusTargetTab, currentTab)
        return
    }

    isSidebarFocused.value = false
    focusedSidebarTab.value = null
    pendingFocusTargetTab.value = null
    DpadStressDiagnostics.log(0, "CONTENT_FOCUS_RESOLVED", "tab=${currentTab.name}")
}

/**
 * This clears the pending target whether the retry succeeds or fails, so there is no third
 * attempt. The sidebar flag is set only if the sidebar request does not throw. focusedSidebarTab
 * keeps its value on fallback.
 */
private fun retryContentFocus(
    activeContentRequester: FocusRequester,
    sidebarActiveTabRequester: FocusRequester,
    isSidebarFocused: MutableState<Boolean>,
    focusedSidebarTab: MutableState<XuperNavTab?>,
    pendingFocusTargetTab: MutableState<XuperNavTab?>,
    currentTab: XuperNavTab,
) {
    try {
        activeContentRequester.requestFocus()
    } catch (retryFailed: Exception) {
        // Ambos intentos fallaron: fallback al sidebar
        try {
            sidebarActiveTabRequester.requestFocus()
            isSidebarFocused.value = true
            DpadStressDiagnostics.log(0, "CONTENT_FOCUS_FALLBACK_SIDEBAR", "tab=${currentTab.name}")
        } catch (_: Exception) {}
        pendingFocusTargetTab.value = null
        return
    }
    isSidebarFocused.value = false
    focusedSidebarTab.value = null
    pendingFocusTargetTab.value = null
    DpadStressDiagnostics.log(0, "CONTENT_FOCUS_RESOLVED_RETRY", "tab=${currentTab.name}")
}
