/*
 * Holds the poster dialog's arguments so that invoking this object inside a composable renders
 * ChangePosterDialog with them.
 */
package com.melritix.flipegramtv.ui.components

import androidx.compose.runtime.Composable

import com.melritix.flipegramtv.data.model.MediaItem

class PosterDialogContent(
    private val item: MediaItem,
    private val title: String,
    private val isMovie: Boolean,
    private val hasImdb: Boolean,
    private val onChangePoster: (String) -> Unit,
    private val onImdbClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        ChangePosterDialog(item, title, isMovie, hasImdb, onChangePoster, onImdbClick)
    }
}
