/*
 * Opens a detail-screen dialog. classId 0 logs it as the POSTER dialog and any other value as
 * METADATA. Both cases play the select sound before setting dialogOpen to true.
 * DialogDismissAction is the matching close step and sets such a flag back to false.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.ui.theme.TvSoundManager

internal class DialogOpenAction(
    private val screen: String,
    private val dialogOpen: MutableState<Boolean>,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        when (classId) {
            0 -> {
                TvSoundManager.playSelectSound()
                Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=$screen dialog=POSTER state=OPENED")
                dialogOpen.value = true
            }
            else -> {
                TvSoundManager.playSelectSound()
                Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=$screen dialog=METADATA state=OPENED")
                dialogOpen.value = true
            }
        }
    }
}
