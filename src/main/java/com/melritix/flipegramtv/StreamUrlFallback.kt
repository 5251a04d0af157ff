/*
 * Resolves a stream URL for the item through the activity's view model, falling back to a given
 * URL.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.model.MediaItem

class StreamUrlFallback(
    private val activity: MainActivity,
    private val dummyItem: MediaItem,
    private val streamUrl: String
) {
    suspend fun resolve(): CharSequence {
        val resolved = activity.viewModel.resolveStreamUrl(dummyItem)
        // An empty resolved value returns streamUrl instead.
        return resolved.ifEmpty { streamUrl }
    }
}
