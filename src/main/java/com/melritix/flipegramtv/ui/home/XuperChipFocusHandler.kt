/*
 * Builds the focus and key callbacks a filter chip attaches. The focus callback mirrors the chip's
 * focus into a caller-owned MutableState and logs a diagnostic entry only when focus is gained.
 * The key callback reacts to OK, Enter or NumPadEnter on release only. It writes the chip index
 * into the shared selectedIndex, then either runs onSelect (index 3) or moves focus to the right
 * panel.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

object XuperChipFocusHandler {
    /** Sincroniza estado enfocado y registra diagnostico de DPAD. */
    fun handleFocusRegistration(
        sectionType: String,
        chip: String,
        index: Int,
        isChipFocused: MutableState<Boolean>
    ): (FocusState) -> Unit = { focusState ->
        isChipFocused.value = focusState.isFocused
        if (focusState.isFocused) {
            // Runs on every focus gain, so moving across N chips logs N entries.
            DpadStressDiagnostics.log(
                0,
                "CHIP_FOCUSED",
                "section=$sectionType chip=$chip idx=$index"
            )
        }
    }
    
    /** Confirma seleccion con OK al soltar la tecla. */
    fun handleKeyEvent(
        index: Int,
        onSelect: () -> Unit,
        rightPanelFocusRequester: FocusRequester,
        selectedIndex: MutableIntState
    ): (KeyEvent) -> Boolean = { keyEvent ->
        var handled = false
        if (keyEvent.type == KeyEventType.KeyUp &&
            (keyEvent.key == Key.DirectionCenter || 
             keyEvent.key == Key.Enter || 
             keyEvent.key == Key.NumPadEnter)) {
            // Set before branching, so index 3 also updates the selection before onSelect runs.
            selectedIndex.intValue = index
            
            // Only index 3 calls onSelect here; every other index relies on selectedIndex alone.
            if (index == 3) {
                // El indice 3 ejecuta su accion sin mover el foco
                onSelect()
            } else {
                try {
                    // If the requester throws, for instance while the panel is not attached, the
                    // warning is logged and the key still counts as handled.
                    rightPanelFocusRequester.requestFocus()
                } catch (e: Exception) {
                    Log.w("XuperSettings", "No se pudo transferir foco a panel derecho en OK: ${e.message}")
                }
            }
            // Only the key-up is consumed; the matching key-down returns false and keeps
            // propagating.
            handled = true
        }
        
        handled
    }
}
