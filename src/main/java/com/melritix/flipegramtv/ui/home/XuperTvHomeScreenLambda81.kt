/*
 * Clears the selected item state and then calls function with the item. Both kinds do the same
 * thing, so kind does not change the result.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.model.MediaItem

class XuperTvHomeScreenLambda81(
    private val function: (MediaItem) -> Unit,
    private val item: MediaItem,
    private val state: MutableState<MediaItem?>,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            // Because the state is cleared first, function already sees it as null.
            state.value = null
            function(item)
            Unit
        }

        else -> {
            state.value = null
            function(item)
            Unit
        }
    }
}
