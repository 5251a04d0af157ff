/*
 * Builds the lazy grid content for search results by adding one interval sized to the item list.
 * Each entry gets a key and content type computed from the list, the default span, and a
 * composable wrapping SearchResultGridItem with the query, index, focus requester, click handler
 * and focus-origin state.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.foundation.lazy.grid.LazyGridInterval
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda5`
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.home.NavigationFocusOrigin
import com.melritix.flipegramtv.ui.home.XuperSettingsTwoColumnItemType

class SearchGridContentLambda(val items: List<MediaItem>, val query: String, val index: Int, val focusRequester: FocusRequester, val onClick: (MediaItem) -> Unit, val state: MutableState<NavigationFocusOrigin?>) : Function1<LazyGridIntervalContent, Unit> {
    // Adds a single grid interval that covers every entry of the list
    override fun invoke(lazyGridIntervalContent: LazyGridIntervalContent) {
        val keyLambda = `SaversKt$$ExternalSyntheticLambda5`(23)
        // The interval length equals the list size, so an empty list adds a zero-length interval
        // and no cells.
        val size = this.items.size
        val key = `Latch$await$2$2`(keyLambda, 19, this.items)
        val contentType = XuperSettingsTwoColumnItemType(this.items, 12)
        val itemContent = SearchResultGridItem(this.items, this.query, this.index, this.focusRequester, this.onClick, this.state)
        // Wraps the item renderer in a composable lambda so the grid can compose it for each
        // entry.
        val composableItemContent = ComposableLambdaImpl(-1942245546, itemContent, true)
        lazyGridIntervalContent.intervals.addInterval(size, LazyGridInterval(key, LazyGridIntervalContent.DefaultSpan, contentType, composableItemContent))
    }
}
