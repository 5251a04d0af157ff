/*
 * Acts as one function object for several Compose callbacks on the movie detail screen, with kind
 * choosing the behavior. It can open the metadata dialog on a menu key press or close it on a
 * confirm key release. It can also copy a focus state or a plain Boolean into the dialog flag. The
 * key kinds return a Boolean telling whether the event was consumed; the other kinds return Unit.
 */
package com.melritix.flipegramtv.ui.detail

import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.melritix.flipegramtv.ui.theme.TvSoundManager

class MovieDetailDialogHandler(
    private val showMetadataDialog: MutableState<Boolean>,
    // 0: open on MENU key down, 1: close on confirm key up, 2: mirror focus state, else: mirror boolean
    private val kind: Int
) : (Any?) -> Any {

    override fun invoke(it: Any?): Any {
        when (kind) {
            0 -> {
                // The casts throw if kind 0 or 1 gets anything but a KeyEvent, kind 2 anything but
                // a FocusState, or any other kind anything but a Boolean.
                val keyEvent = it as KeyEvent
                // 82 is Android's KEYCODE_MENU, checked on the native event as well as through the
                // Compose key.
                if (keyEvent.type == KeyEventType.KeyDown &&
                    (keyEvent.key == Key.Menu || keyEvent.nativeKeyEvent.keyCode == 82)
                ) {
                    TvSoundManager.playSelectSound()
                    Log.i("TEVEFLIPE_DETAIL_FOCUS", "DIALOG_EVENT screen=MOVIE_DETAIL dialog=METADATA state=OPENED via MENU_KEY")
                    showMetadataDialog.value = true
                    return true
                }
                return false
            }
            1 -> {
                val keyEvent = it as KeyEvent
                if (keyEvent.type == KeyEventType.KeyUp &&
                    (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)
                ) {
                    showMetadataDialog.value = false
                    return true
                }
                return false
            }
            2 -> {
                val focused = (it as FocusState).isFocused
                showMetadataDialog.value = focused
                return Unit
            }
            else -> {
                showMetadataDialog.value = it as Boolean
                return Unit
            }
        }
    }
}
