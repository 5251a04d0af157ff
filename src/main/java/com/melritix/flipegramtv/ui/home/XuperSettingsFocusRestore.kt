/*
 * Restores focus once to a left-menu settings entry, but only when the home screen is active and a
 * pending initial index exists. It writes that index into both the selected and focused states,
 * waits one frame, and requests focus from the requester at that index. Finally it clears the
 * pending index through the callback.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

suspend fun restoreXuperSettingsFocusIfNeeded(
    isHomeActive: Boolean,
    initialSettingIndex: Int?,
    leftMenuRequesters: List<FocusRequester>,
    onClearInitialSettingIndex: () -> Unit,
    selectedSettingIndex: MutableIntState,
    focusedSettingIndex: MutableIntState
) {
    if (!isHomeActive) return
    // Both early returns skip onClearInitialSettingIndex, so the pending index is left in place.
    val target = initialSettingIndex ?: return
    
    selectedSettingIndex.intValue = target
    focusedSettingIndex.intValue = target
    // Wait one frame so the menu entries are laid out before requesting focus
    withFrameNanos { }
    
    try {
        // An index outside the list yields null and no request, without throwing.
        leftMenuRequesters.getOrNull(target)?.requestFocus()
        Log.d("XuperSettings", "Foco restaurado a leftMenuRequesters[$target] tras retorno")
    } catch (e: Exception) {
        Log.w("XuperSettings", "Fallo al solicitar foco a leftMenuRequesters[$target]: ${e.message}")
    }
    
    // Runs whether the focus request succeeded or threw.
    onClearInitialSettingIndex()
}
