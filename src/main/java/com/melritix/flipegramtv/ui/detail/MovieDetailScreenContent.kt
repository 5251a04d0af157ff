package com.melritix.flipegramtv.ui.detail

import androidx.compose.ui.Modifier
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Wraps MovieDetailScreen as a composable lambda with every argument fixed up front. It forwards
 * them in the same order, unchanged.
 */
private class MovieDetailScreenContent(
    private val item: MediaItem,
    private val similarContent: List<MediaItem>,
    private val onAction: (MediaItem) -> Unit,
    private val onOpenSearch: ((MediaItem) -> Unit)?,
    private val onTypeTV: ((MediaItem) -> Unit)?,
    private val onTypeRealTV: ((String) -> Unit)?,
    private val onTypeMovie: ((MediaItem) -> Unit)?,
    private val onCloseToQuickMenu: () -> Unit,
    private val initialFocusIndex: Int,
    private val modifier: Modifier,
) : @androidx.compose.runtime.Composable () -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke() {
        MovieDetailScreen(
            item, similarContent,
            onAction, onOpenSearch, onTypeTV, onTypeRealTV, onTypeMovie,
            onCloseToQuickMenu, initialFocusIndex, modifier,
        )
    }
}
