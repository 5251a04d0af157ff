/*
 * Builds dismiss callbacks for the movie detail dialogs. Each one hides its dialog through the
 * shared visible flag, records the dialog's name in dialogName and bumps dismissCount.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// kind 0 closes the poster dialog, 1 the metadata dialog, any other the trailer dialog
private class MovieDetailScreenDialogDismiss(
    private val visible: MutableState<Boolean>,
    private val dialogName: MutableState<String>,
    private val dismissCount: MutableIntState,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                                                                    android.util.Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=MOVIE_DETAIL dialog=POSTER state=DISMISSED")
                                                                    visible.value = false
                                                                    dialogName.value = "POSTER"
                                                                    // Incrementing a counter rather than setting a flag
                                                                    // gives every dismissal a new state value. For
                                                                    // example, two poster closes move it from 0 to 2.
                                                                    dismissCount.intValue++
            }
            1 -> {
                android.util.Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=MOVIE_DETAIL dialog=METADATA state=DISMISSED")
                visible.value = false
                dialogName.value = "METADATA"
                dismissCount.intValue++
            }
            else -> {
                // The trailer branch changes the same state as the others but writes no log line.
                visible.value = false
                dialogName.value = "TRAILER"
                dismissCount.intValue++
            }
        }
    }
}
