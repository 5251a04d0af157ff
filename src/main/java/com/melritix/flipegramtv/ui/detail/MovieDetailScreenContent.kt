/*
 * Wraps one call to MovieDetailScreen, with its arguments fixed at construction, as a composable
 * function object that can be stored and invoked later like a plain lambda.
 */
package com.melritix.flipegramtv.ui.detail

import androidx.compose.ui.Modifier
import com.melritix.flipegramtv.data.model.MediaItem

private class MovieDetailScreenContent(
    private val item: MediaItem,
    private val allItems: List<MediaItem>,
    private val onPlay: (MediaItem) -> Unit,
    private val onPlayExternal: ((MediaItem) -> Unit)?,
    private val onOpenSimilar: ((MediaItem) -> Unit)?,
    private val onPosterChanged: ((String) -> Unit)?,
    private val onMetadataChanged: ((MediaItem) -> Unit)?,
    private val onBack: () -> Unit,
    private val focusRequestKey: Int,
    private val modifier: Modifier,
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        // Arguments are forwarded by position, so their order must match the MovieDetailScreen
        // parameter list.
        MovieDetailScreen(
            item, allItems,
            onPlay, onPlayExternal, onOpenSimilar, onPosterChanged, onMetadataChanged,
            onBack, focusRequestKey, modifier,
        )
    }
}
