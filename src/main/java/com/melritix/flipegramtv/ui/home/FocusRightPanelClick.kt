package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester

/**
 * Selects the item at [index]. Index 3 runs [onPanelSelected]; any other index moves focus to the right panel.
 */
internal class FocusRightPanelClick(
    private val index: Int,
    private val onPanelSelected: () -> Unit,
    private val requester: FocusRequester,
    private val indexState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // The index is stored before branching, so index 3 is also recorded as selected.
        indexState.intValue = index
        if (index == 3) {
            onPanelSelected()
        } else {
            // A failed focus request is only logged, so the click still keeps the updated
            // selection.
            try {
                requester.requestFocus()
            } catch (e: Exception) {
                Log.e("XuperSettings", "No se pudo transferir foco a panel derecho en click: ${e.message}")
            }
        }
    }

}
