package com.melritix.flipegramtv.ui.search

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.TelegramClientManager

/**
 * Suspend helper that eagerly resolves a thumbnail path for a search result item.
 */
suspend fun loadSearchResultThumbnail(
    item: MediaItem,
    context: Context,
    localThumbPath: MutableState<String?>
) {
    // A zero file id is treated as having nothing to fetch, so no lookup starts.
    if (item.thumbnailFileId != 0) {
        // Skip the lookup if a path is already known
        if (localThumbPath.value == null) {
            val manager = TelegramClientManager.getInstance(context)
            // The path is set from the callback, possibly after this function has returned.
            manager.getThumbnailPath(item.thumbnailFileId) { path ->
                localThumbPath.value = path
            }
        }
    }
}
