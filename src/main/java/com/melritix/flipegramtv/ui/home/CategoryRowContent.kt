/*
 * Builds the body of one horizontal category row as a LazyListScope receiver: invoke emits one
 * XuperCategoryRowItem per entry of items and then, when a see-all callback exists and the
 * category is large enough, a trailing see-all card. Every item composable receives the same
 * row-wide values, including the currentFocusedIndex and lastFocusedIndex holders, so all cards in
 * the row share one pair of focus-index states.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem

/**
 * Content of a category row: one card per item, plus a "see all" card when the category is large enough.
 */
class CategoryRowContent(
    private val items: List<MediaItem>,
    private val onSeeAll: Function1<Any?, Unit>?,
    private val category: MediaCategory,
    private val rowTag: String,
    private val rowIndex: Int,
    private val isCompact: Boolean,
    private val currentFocusedIndex: MutableIntState,
    private val savedFocusIndex: Int,
    private val onItemFocus: Function1<Any?, Unit>,
    private val listState: LazyListState,
    private val firstItemFocus: FocusRequester,
    private val autoFocusIndex: Int,
    private val leftTarget: FocusRequester,
    private val rightTarget: FocusRequester,
    private val onItemClick: Function1<Any?, Unit>,
    private val onItemLongClick: Function1<Any?, Unit>,
    private val lastFocusedIndex: MutableIntState,
    private val seenIds: Set<*>,
    private val onItemPlay: Function1<Any?, Unit>,
    private val onItemInfo: Function1<Any?, Unit>,
    private val onItemMore: Function1<Any?, Unit>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keys join item id and position, so a repeated id stays distinct: id "a" at positions 0
        // and 3 yields "a_0" and "a_3". Because the position is part of the key, an item that
        // moves to a new position gets a new key, and its card is treated as a new entry.
        scope.itemsIndexed(items, key = { index, item -> "${item.id}_$index" }) { index, item ->
            XuperCategoryRowItem(
                index, item, items, rowTag, rowIndex, isCompact, currentFocusedIndex, savedFocusIndex, onItemFocus,
                listState, category, firstItemFocus, autoFocusIndex, leftTarget, rightTarget, onItemClick,
                onItemLongClick, lastFocusedIndex, seenIds, onItemPlay, onItemInfo, onItemMore
            )
        }
        // The size test reads category.items rather than the items list rendered above. With 15 or
        // more entries in category.items the card is shown, and with 14 or fewer it is hidden.
        if (onSeeAll != null && category.items.size >= 15) {
            // The "_see_all" suffix can never equal an item key, because every item key ends in
            // digits after its underscore. The separate content type keeps this card from being
            // reused as an item card.
            scope.item(key = category.id + "_see_all", contentType = "see_all_card") {
                // onSeeAll can be passed as non-null here because it is a private val that was
                // checked just above.
                XuperSeeAllCard(category, onSeeAll)
            }
        }
    }
}
