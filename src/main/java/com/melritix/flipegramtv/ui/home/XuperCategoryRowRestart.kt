/*
 * Captures every argument of one XuperCategoryRow call. As a Function2 of Composer and Int, it
 * lets the Compose runtime rerun that row with the same category, focus requesters, callbacks and
 * list state when the row's recompose scope restarts. Object arguments such as listState are the
 * same instances the first call received, so the row's scroll position carries into the rerun.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaCategory

/**
 * Runs [XuperCategoryRow] again with the captured arguments when its recompose scope restarts.
 */
class XuperCategoryRowRestart(
    private val category: MediaCategory,
    private val firstItemFocus: FocusRequester,
    private val leftTarget: FocusRequester,
    private val rightTarget: FocusRequester,
    private val onMoreClick: Function1<Any?, Unit>,
    private val onItemFocus: Function1<Any?, Unit>,
    private val onItemClick: Function1<Any?, Unit>,
    private val onItemLongClick: Function1<Any?, Unit>,
    private val onItemPlay: Function1<Any?, Unit>,
    private val onItemInfo: Function1<Any?, Unit>,
    private val rowTag: String,
    private val rowIndex: Int,
    private val savedFocusIndex: Int,
    private val listState: LazyListState,
    private val autoFocusIndex: Int,
    private val onSeeAll: Function1<Any?, Unit>?,
    private val isCompact: Boolean,
    changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, and several neighbours share a type: three FocusRequesters,
        // runs of Function1 callbacks, and the Ints rowIndex, savedFocusIndex and autoFocusIndex.
        // A swapped pair would still compile, so the order must follow XuperCategoryRow's
        // parameters.
        XuperCategoryRow(
            category, firstItemFocus, leftTarget, rightTarget, onMoreClick, onItemFocus, onItemClick,
            onItemLongClick, onItemPlay, onItemInfo, rowTag, rowIndex, savedFocusIndex, listState, autoFocusIndex,
            onSeeAll, isCompact, composer, updateChangedFlags(1)
        )
    }
}
