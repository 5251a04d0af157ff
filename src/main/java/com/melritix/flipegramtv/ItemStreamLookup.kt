/*
 * Resolves the item's stream URL through the activity's view model, suspending until it is ready.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.model.MediaItem

class ItemStreamLookup(
    private val activity: MainActivity,
    private val item: MediaItem
) {
    suspend fun resolve(): CharSequence = activity.viewModel.resolveStreamUrl(item)
}
