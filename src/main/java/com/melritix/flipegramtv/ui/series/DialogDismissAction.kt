/*
 * Closes the poster dialog (classId 0) or the metadata dialog (any other classId). It logs the
 * dismissal, clears dialogOpen, stores the matching control name in focusTarget and increments
 * refreshCounter. The counter changes on every dismissal, so each close produces a fresh value to
 * react to, even when focusTarget already holds the same name from an earlier close.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DialogDismissAction(
    private val screen: String,
    private val dialogOpen: MutableState<Boolean>,
    private val focusTarget: MutableState<String?>,
    private val refreshCounter: MutableIntState,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=$screen dialog=POSTER state=DISMISSED")
                dialogOpen.value = false
                focusTarget.value = "POSTER"
                refreshCounter.intValue = refreshCounter.intValue + 1
            }
            else -> {
                Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=$screen dialog=METADATA state=DISMISSED")
                dialogOpen.value = false
                focusTarget.value = "METADATA"
                refreshCounter.intValue = refreshCounter.intValue + 1
            }
        }
    }
}
