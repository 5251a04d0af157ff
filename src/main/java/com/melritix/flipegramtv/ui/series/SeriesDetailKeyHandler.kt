package com.melritix.flipegramtv.ui.series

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
        // Only KeyDown is handled, so the KeyUp of the same press returns false and is not acted
        // on twice.
        return if (p1.type == KeyEventType.KeyDown &&
            (p1.key == Key.DirectionCenter ||
             p1.key == Key.Enter ||
             p1.key == Key.NumPadEnter)) {
            // With no trailer key, the press returns false and stays unconsumed for other
            // handlers, and no sound plays.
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
            // If the same state is passed as both flags, it ends up true because the set comes
            // last.
            flagToClear.value = false
            flagToSet.value = true
            true
        } else false
    }
}
