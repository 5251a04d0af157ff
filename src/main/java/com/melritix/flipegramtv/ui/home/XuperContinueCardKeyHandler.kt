package com.melritix.flipegramtv.ui.home

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.melritix.flipegramtv.ui.theme.TvSoundManager

/**
 * Handles remote key events for the continue-watching cards on Android TV.
 *
 * The [variant] picks the behaviour:
 *  - 0–2 and 6–18: a released select key (center, Enter, NumPad Enter) invokes [onClick].
 *  - 3: a pressed select key invokes [onClick].
 *  - 4, 5 and any other value: a pressed select key plays the select sound and invokes [onClick].
 *  - 19: any pressed key invokes [onClick] if it is set; the event is never consumed.
 *
 * @return true if the event was consumed.
 */
class XuperContinueCardKeyHandler(
    private val variant: Int,
    private val onClick: (() -> Unit)?,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        return when (variant) {
            // These variants fire on key release and require a non-null onClick, or the handler
            // throws.
            0, 1, 2, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18 -> clickOnKeyUp(event)

            3 -> clickOnKeyDown(event, playSound = false)

            4, 5 -> clickOnKeyDown(event, playSound = true)

            // Variant 19 is the only one that tolerates a null onClick. It returns false so the
            // key still reaches other handlers.
            19 -> {
                if (event.type == KeyEventType.KeyDown) {
                    onClick?.invoke()
                }
                false
            }

            else -> clickOnKeyDown(event, playSound = true)
        }
    }

    private fun isSelectKey(event: KeyEvent): Boolean =
        event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter

    /**
     * The matching key-down is not consumed, so it still passes on to other handlers.
     */
    private fun clickOnKeyUp(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyUp && isSelectKey(event)) {
            onClick!!.invoke()
            return true
        }
        return false
    }

    /**
     * A non-null onClick is required here as well.
     */
    private fun clickOnKeyDown(event: KeyEvent, playSound: Boolean): Boolean {
        if (event.type == KeyEventType.KeyDown && isSelectKey(event)) {
            if (playSound) {
                TvSoundManager.playSelectSound()
            }
            onClick!!.invoke()
            return true
        }
        return false
    }
}
