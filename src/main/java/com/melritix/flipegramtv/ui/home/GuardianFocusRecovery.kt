package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * After one `withFrameNanos` cycle, checks [hasGlobalFocus]. If focus was lost,
 * requests it on the sidebar tab, the hero play button (DESTACADOS) or the
 * first grid card, falling back to the content requester.
 */
internal suspend fun guardianFocusRecovery(
    isHomeActive: Boolean,
    currentTab: XuperNavTab,
    isExpanded: Boolean,
    sidebarActiveTabRequester: FocusRequester,
    playButtonFocusRequester: FocusRequester,
    firstGridCardFocusRequester: FocusRequester,
    activeContentRequester: FocusRequester,
    hasGlobalFocus: MutableState<Boolean>,
    isSidebarFocused: MutableState<Boolean>,
) {
    if (!isHomeActive) return

    // One frame lets focus settle before deciding it was lost.
    androidx.compose.runtime.withFrameNanos { }

    val forceGuardian = hasGlobalFocus.value
    if (forceGuardian) return

    val tab = currentTab
    Log.w(
        "TEVEFLIPE_DETAIL_FOCUS",
        "GUARDIAN_AUTO_RECOVER: hasGlobalFocus=false for tab=${tab.name} isExpanded=$isExpanded. Requesting primary focus!",
    )
    // Any failure from the sidebar, play button or content requester is logged and swallowed.
    // Nothing retries.
    try {
        // 1. Sidebar tiene prioridad si está explícitamente enfocado
        if (isSidebarFocused.value) {
            // The sidebar takes precedence over the tab-based targets.
            sidebarActiveTabRequester.requestFocus()
        } else {
            when (tab) {
                XuperNavTab.DESTACADOS -> playButtonFocusRequester.requestFocus()
                else -> {
                    // The content requester is tried only when the first grid card request throws.
                    var gridFocusSuccess = false
                    try {
                        firstGridCardFocusRequester.requestFocus()
                        gridFocusSuccess = true
                    } catch (_: Exception) {}

                    if (!gridFocusSuccess) {
                        activeContentRequester.requestFocus()
                    }
                }
            }
        }
    } catch (e: Exception) {
        Log.e("TEVEFLIPE_DETAIL_FOCUS", "GUARDIAN_AUTO_RECOVER: Request failed", e)
    }
}
