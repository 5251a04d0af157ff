/*
 * Forwards a play request for one episode to the callback, with `kind` deciding how a null
 * callback is handled.
 */
package com.melritix.flipegramtv.ui.series

import com.melritix.flipegramtv.data.telegram.EpisodeItem

class PlayEpisodeAction(
    private val kind: Int,
    private val ep: EpisodeItem,
    private val onPlayEpisode: ((EpisodeItem) -> Unit)? ) : () -> Unit
{
    override fun invoke() {
        when (kind) {
            // With kind 0, a null callback throws `NullPointerException`; other kinds skip it
            // silently.
            0 -> onPlayEpisode!!(ep)
            else -> onPlayEpisode?.invoke(ep)
        }
    }
}
