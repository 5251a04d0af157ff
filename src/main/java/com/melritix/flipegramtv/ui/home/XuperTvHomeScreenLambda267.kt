/*
 * Adds one row's entries to a lazy list. When invoked with the list's interval content, it
 * registers one item per element of items, each with a key, a content type and a composable body.
 * The body is built from the captured indexes, focus requesters, scroll state and callbacks, so
 * every entry of the row shares them.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda5`

class XuperTvHomeScreenLambda267(
    items: List<Any?>,
    selectedIndex: Int,
    rowIndex: Int,
    isFocused: Boolean,
    lastFocusedIndex: MutableIntState,
    columns: Int,
    onItemFocus: (Any?) -> Unit,
    itemRequester: FocusRequester,
    lastIndex: Int,
    rowState: LazyListState,
    leftRequester: FocusRequester,
    rightRequester: FocusRequester,
    rowItems: List<Any?>,
    onItemClick: (Any?) -> Unit,
    onItemLongClick: (Any?) -> Unit,
    onRowExit: (Any?) -> Unit
) : (LazyListIntervalContent) -> Unit {
    /**
     * Each field holds its constructor argument unchanged; items drives the entry count, keys and
     * content types, while rowItems only reaches the item body.
     */
    val items: List<Any?> = items
    val selectedIndex: Int = selectedIndex
    val rowIndex: Int = rowIndex
    val isFocused: Boolean = isFocused
    val lastFocusedIndex: MutableIntState = lastFocusedIndex
    val columns: Int = columns
    val onItemFocus: (Any?) -> Unit = onItemFocus
    val itemRequester: FocusRequester = itemRequester
    val lastIndex: Int = lastIndex
    val rowState: LazyListState = rowState
    val leftRequester: FocusRequester = leftRequester
    val rightRequester: FocusRequester = rightRequester
    val rowItems: List<Any?> = rowItems
    val onItemClick: (Any?) -> Unit = onItemClick
    val onItemLongClick: (Any?) -> Unit = onItemLongClick
    val onRowExit: (Any?) -> Unit = onRowExit

    override fun invoke(content: LazyListIntervalContent) {
        // Created anew on every invoke and used only as an input to keyFn.
        val savedKey = `SaversKt$$ExternalSyntheticLambda5`(17)

        val list = items
        val size = list.size
        // Per-index key and content type for the row entries
        val keyFn = `Latch$await$2$2`(savedKey, 14, list)
        val contentTypeFn = XuperSettingsTwoColumnScreenLambda(list, 7)

        // The list is passed twice, and in both slots it is items, not rowItems.
        val itemContent =
            XuperContinueWatchingRowItemsIndexed(
                list,
                selectedIndex,
                rowIndex,
                isFocused,
                lastFocusedIndex,
                columns,
                onItemFocus,
                itemRequester,
                lastIndex,
                rowState,
                list,
                leftRequester,
                rightRequester,
                rowItems,
                onItemClick,
                onItemLongClick,
                onRowExit
            )

        val composable: ComposableLambdaImpl = ComposableLambdaImpl(
            2039820996,
            itemContent,
            true
        )

        // count comes from items, so an empty list adds no entries; lazy lists reject duplicate
        // keys, so keyFn must give each entry a distinct key.
        content.items(
            count = size,
            key = keyFn,
            contentType = contentTypeFn,
            itemContent = composable,
        )
    }
}
