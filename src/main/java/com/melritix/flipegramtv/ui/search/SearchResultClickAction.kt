/*
 * Wraps a result click as a no-argument callback. A classId of 1 plays the select sound before
 * calling onItemClick, and any other value calls it without sound.
 */
package com.melritix.flipegramtv.ui.search

import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.theme.TvSoundManager

class SearchResultClickAction(
    private val onItemClick: (MediaItem) -> Unit,
    private val item: MediaItem,
    private val classId: Int
) : () -> Unit {
    operator override fun invoke() {
        when (classId) {
            // Variante con sonido de selección
            1 -> {
                TvSoundManager.playSelectSound()
                onItemClick(item)
            }
            else -> onItemClick(item)
        }
    }
}
