/*
 * Turns a confirm key press on an episode row into playback. A key-down of center, Enter or numpad
 * Enter plays the select sound and hands the captured episode to the callback.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.ui.theme.TvSoundManager

/** Plays the target episode on a confirm key press. */
class SeriesDetailEpisodeKeyHandler(
    private val targetEp: EpisodeItem?,
    private val onPlayEpisode: (EpisodeItem) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(p1: KeyEvent): Boolean {
        // Only key-down is handled, so the matching key-up returns false.
        return if (p1.type == KeyEventType.KeyDown &&
            (p1.key == Key.DirectionCenter ||
             p1.key == Key.Enter ||
             p1.key == Key.NumPadEnter)) {
            TvSoundManager.playSelectSound()
            // With a null episode the sound still plays and the event is still consumed, but
            // nothing is played.
            targetEp?.let { onPlayEpisode(it) }
            true
        } else false
    }
}
