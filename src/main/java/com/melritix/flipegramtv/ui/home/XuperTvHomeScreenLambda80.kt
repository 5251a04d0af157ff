/*
 * Clears the selected item and then plays it with primary if that is present, otherwise with
 * secondary; both kinds run the same steps.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.model.MediaItem

class XuperTvHomeScreenLambda80(
    private val primary: ((MediaItem) -> Unit)?,
    private val item: MediaItem,
    private val secondary: (MediaItem) -> Unit,
    private val state: MutableState<MediaItem?>,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            state.value = null
            // Secondary runs only when primary is null, because the let returns a non-null Unit
            // whenever primary exists.
            primary?.let { onPlayVlc -> onPlayVlc(item) }
                ?: secondary(item)
            Unit
        }

        else -> {
            state.value = null
            primary?.let { onPlay -> onPlay(item) }
                ?: secondary(item)
            Unit
        }
    }
}
