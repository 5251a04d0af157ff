/*
 * Adapts a two-argument audio-track callback into a no-argument click handler by binding the
 * chosen option and its index.
 */
package com.melritix.flipegramtv.ui.player

class PlayerMenuOverlayAudioTrackAction(
    private val onSelectAudioTrack: (AudioTrackOption, Int) -> Unit,
    private val option: AudioTrackOption,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onSelectAudioTrack(option, index)
    }
}
