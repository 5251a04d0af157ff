/*
 * Holds key handlers for the series detail screen. Each consumes only key-down events and acts by
 * writing shared Compose state. The trailer handler opens the player only when a trailer key is
 * present, and the swap handler moves a true value from one flag to another. The dialog handler
 * picks its trigger keys and log label by a mode number. Returning true marks the event as
 * consumed.
 */
package com.melritix.flipegramtv.ui.series

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.melritix.flipegramtv.ui.theme.TvSoundManager

/** Opens the trailer player on a confirm key press, if a trailer is available. */
class SeriesDetailTrailerKeyHandler(
    private val trailerKey: MutableState<String?>,
    private val showTrailerPlayer: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(p1: KeyEvent): Boolean {
        return if (p1.type == KeyEventType.KeyDown &&
            (p1.key == Key.DirectionCenter ||
             p1.key == Key.Enter ||
             p1.key == Key.NumPadEnter)) {
            // With no trailer key the handler returns false and plays no sound, so the press is
            // not consumed.
            trailerKey.value?.let {
                TvSoundManager.playSelectSound()
                showTrailerPlayer.value = true
                true
            } ?: false
        } else false
    }
}

/** On a confirm key press, clears one flag and sets the other. */
class SeriesDetailSwapFlagsKeyHandler(
    private val flagToClear: MutableState<Boolean>,
    private val flagToSet: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(p1: KeyEvent): Boolean {
        return if (p1.type == KeyEventType.KeyDown &&
            (p1.key == Key.DirectionCenter ||
             p1.key == Key.Enter ||
             p1.key == Key.NumPadEnter)) {
            // Both writes are unconditional; either flag may already hold its target value.
            flagToClear.value = false
            flagToSet.value = true
            true
        } else false
    }
}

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
     * Mode is fixed per instance, so one instance only ever reacts to one key set.
     */
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type == KeyEventType.KeyDown) {
            when (mode) {
                // Menu is matched both as a Compose key and by the raw Android key code, so either
                // mapping opens the dialog.
                0 -> if (e.key == Key.Menu || e.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_MENU) {
                    TvSoundManager.playSelectSound()
                    Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=$screenTag dialog=METADATA state=OPENED via MENU_KEY")
                    showDialog.value = true
                    return true
                }
                // Mode 1 is the only mode that logs the POSTER dialog; the keys are the same
                // confirm keys as the default branch.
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
        // Reached on key-up, or when the key does not match the mode's keys; the dialog flag is
        // left untouched.
        return false
    }
}
