package com.melritix.flipegramtv.ui.series

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.melritix.flipegramtv.ui.theme.TvSoundManager

/**
 * Opens a detail dialog on key down.
 * [mode] 0: metadata dialog via the menu key; 1: poster dialog via the select keys;
 * any other value: metadata dialog via the select keys.
 */
internal class SeriesDetailKeyHandler(
    private val screenTag: String,
    private val showDialog: MutableState<Boolean>,
    private val mode: Int
) : (KeyEvent) -> Boolean {
    /**
     * Returns true only when a dialog is opened, which consumes the event. Key up and any
     * unmatched key return false, so they pass on to other handlers.
     */
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown) {
            when (mode) {
                // Either the Compose key or the native key code counts as the menu key.
                0 -> if (e.key == Key.Menu || e.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_MENU) {
                    TvSoundManager.playSelectSound()
                    Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=$screenTag dialog=METADATA state=OPENED via MENU_KEY")
                    showDialog.value = true
                    return true
                }
                // The select keys are center, Enter and numpad Enter, the same set as the default
                // branch.
                1 -> if (e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter) {
                    TvSoundManager.playSelectSound()
                    Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=$screenTag dialog=POSTER state=OPENED")
                    showDialog.value = true
                    return true
                }
                else -> if (e.key == Key.DirectionCenter || e.key == Key.Enter || e.key == Key.NumPadEnter) {
                    TvSoundManager.playSelectSound()
                    Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=$screenTag dialog=METADATA state=OPENED")
                    showDialog.value = true
                    return true
                }
            }
        }
        return false
    }
}
