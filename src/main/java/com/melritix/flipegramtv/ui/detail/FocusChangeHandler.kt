/*
 * Reacts to focus events of a detail-screen control by comparing the new focus with focusedState.
 * Only when the two differ does it play a move sound on gaining focus, store the new value, notify
 * the optional callback and log the change. focusedState holds the last seen focus, so repeated
 * events with the same value do nothing. Both variant branches run the same steps.
 */
package com.melritix.flipegramtv.ui.detail

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import com.melritix.flipegramtv.ui.theme.TvSoundManager

/** Tracks focus changes of a detail button, plays a sound and logs the change. */
class FocusChangeHandler(
    private val onFocusChanged: Function1<Boolean, Unit>?,
    private val controlName: String,
    private val focusedState: MutableState<Boolean>,
    private val variant: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        val focusState = p1 as FocusState
        when (variant) {
            0 -> {
                // Example: with focusedState false, an event with isFocused true plays the sound,
                // sets the state to true, calls onFocusChanged(true) and logs; a second event with
                // isFocused true is then ignored.
                val focused = focusState.isFocused
                if (focused != focusedState.value) {
                    if (focused) {
                        TvSoundManager.playMoveSound()
                    }
                    // The state is written before the callback runs, so code in the callback that
                    // reads focusedState already sees the new value.
                    focusedState.value = focused
                    if (onFocusChanged != null) {
                        onFocusChanged.invoke(focused)
                    }
                    // An empty controlName turns off only the logging; the sound, the state update
                    // and the callback still run.
                    if (controlName.length > 0) {
                        Log.i(
                            "TEVEFLIPE_DETAIL_FOCUS",
                            "FOCUS_CHANGE screen=MOVIE_DETAIL control=" + controlName + " isFocused=" + focusState.isFocused
                                + " hasFocus=" + focusState.hasFocus
                        )
                    }
                }
                return Unit
            }
            else -> {
                val focused = focusState.isFocused
                if (focused != focusedState.value) {
                    if (focused) {
                        TvSoundManager.playMoveSound()
                    }
                    focusedState.value = focused
                    if (onFocusChanged != null) {
                        onFocusChanged.invoke(focused)
                    }
                    if (controlName.length > 0) {
                        Log.i(
                            "TEVEFLIPE_DETAIL_FOCUS",
                            "FOCUS_CHANGE screen=MOVIE_DETAIL control=" + controlName + " isFocused=" + focusState.isFocused
                                + " hasFocus=" + focusState.hasFocus
                        )
                    }
                }
                return Unit
            }
        }
    }
}
