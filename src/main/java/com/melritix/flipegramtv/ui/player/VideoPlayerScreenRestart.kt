/*
 * Stores a complete set of VideoPlayerScreen arguments, all fixed at construction, so that screen
 * can be composed from this object by calling Content.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.melritix.flipegramtv.data.telegram.EpisodeItem

class VideoPlayerScreenRestart(
    private val chatId: String,
    private val videoId: String,
    private val fileName: String,
    private val mediaPath: String,
    private val autoPlay: Boolean,
    private val seasonIndex: Int,
    private val startPositionMs: Long,
    private val durationMs: Long,
    private val episodeIndex: Int,
    private val lastPositionMs: Long,
    private val episode: EpisodeItem?,
    private val onQualityChange: (Any?) -> Unit,
    private val onNext: () -> Unit,
    private val nextEpisodeOverlay: (Any?, Any?, Any?) -> Unit,
    private val onSelectAudioTrack: (Any?) -> Unit,
    private val modifier: Modifier
) {
    @Composable
    fun Content() {
        // Passes every stored field through unchanged and in constructor order, so each
        // recomposition repeats exactly the same call.
        VideoPlayerScreen(chatId, videoId, fileName, mediaPath, autoPlay, seasonIndex, startPositionMs, durationMs, episodeIndex, lastPositionMs, episode, onQualityChange, onNext, nextEpisodeOverlay, onSelectAudioTrack, modifier)
    }
}
