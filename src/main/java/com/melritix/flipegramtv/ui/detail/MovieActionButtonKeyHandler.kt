/*
 * Turns Compose key events on movie detail action buttons into callbacks. D-pad presses become
 * direction names, which go to onUserDpadInput and are logged with the control name. Released
 * confirm keys pass the control name itself and consume the event.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

// kinds 0 and 1 report D-pad moves on key down; other kinds pass the control name on when a confirm key is released
private class MovieActionButtonKeyHandler(
    private val onUserDpadInput: ((String) -> Unit)?,
    private val controlName: String,
    private val kind: Int,
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(keyEvent: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val native = keyEvent.nativeKeyEvent
        // Builds the Compose Key from the platform key code so it can be compared with the Key
        // constants below.
        val key = Key(native.keyCode)
        if (kind == 0 || kind == 1) {
            if (keyEvent.type == KeyEventType.KeyDown) {
                val direction = when (key) {
                    Key.DirectionLeft -> "LEFT"
                    Key.DirectionRight -> "RIGHT"
                    Key.DirectionUp -> "UP"
                    Key.DirectionDown -> "DOWN"
                    else -> null
                }
                if (direction != null) {
                    onUserDpadInput?.invoke(direction)
                if (controlName.isNotEmpty()) {
                    android.util.Log.i("TEVEFLIPE_DETAIL_FOCUS", "DPAD_MOVE screen=MOVIE_DETAIL fromControl=$controlName direction=$direction")
                }
                }
            }
        // Kinds 0 and 1 never consume an event, so focus traversal still performs the move after
        // it is reported. For example, Left pressed on control "Play" logs fromControl=Play
        // direction=LEFT.
        return false
        }
        // Only the release of center, Enter or numpad Enter counts, so a press fires once.
        // Key-down events of these kinds fall through to false.
        if (keyEvent.type == KeyEventType.KeyUp &&
            (key == Key.DirectionCenter || key == Key.Enter || key == Key.NumPadEnter)
        ) {
            onUserDpadInput!!.invoke(controlName)
            return true
        }
        return false
    }
}
