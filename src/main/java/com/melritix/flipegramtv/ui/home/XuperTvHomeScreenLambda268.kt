/*
 * Composable body that draws the continue-watching row by calling XuperContinueWatchingRow with
 * sixteen values captured at construction, plus the composer it is invoked with.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.ui.focus.FocusRequester

class XuperTvHomeScreenLambda268(
    continueItems: List<Any?>,
    historyItems: List<Any?>,
    firstRequester: FocusRequester,
    secondRequester: FocusRequester,
    thirdRequester: FocusRequester,
    onPlay: (Any?) -> Unit,
    onDetail: (Any?) -> Unit,
    onRemove: (Any?) -> Unit,
    title: String,
    subtitle: String,
    rowIndex: Int,
    columns: Int,
    rowState: LazyListState,
    selectedIndex: Int,
    onMore: (Any?) -> Unit,
    isActive: Boolean,
    flags: Int
) : (Composer, Int) -> Unit {
    /**
     * The fields copy the constructor arguments in the same order in which they are later passed
     * to XuperContinueWatchingRow.
     */
    val continueItems: List<Any?> = continueItems
    val historyItems: List<Any?> = historyItems
    val firstRequester: FocusRequester = firstRequester
    val secondRequester: FocusRequester = secondRequester
    val thirdRequester: FocusRequester = thirdRequester
    val onPlay: (Any?) -> Unit = onPlay
    val onDetail: (Any?) -> Unit = onDetail
    val onRemove: (Any?) -> Unit = onRemove
    val title: String = title
    val subtitle: String = subtitle
    val rowIndex: Int = rowIndex
    val columns: Int = columns
    val rowState: LazyListState = rowState
    val selectedIndex: Int = selectedIndex
    val onMore: (Any?) -> Unit = onMore
    val isActive: Boolean = isActive

    override fun invoke(composer: Composer, intValue: Int) {
        // The flags come from a fixed constant, not from the intValue argument, so every call
        // passes the same value.
        val updateChangedFlags = Updater.updateChangedFlags(385)
        // Many neighbouring parameters share a type (three FocusRequesters, three (Any?) -> Unit
        // callbacks and two Strings), so swapping two of them still compiles; keep this order
        // matching the callee's parameters.
        XuperContinueWatchingRow(
            continueItems,
            historyItems,
            firstRequester,
            secondRequester,
            thirdRequester,
            onPlay,
            onDetail,
            onRemove,
            title,
            subtitle,
            rowIndex,
            columns,
            rowState,
            selectedIndex,
            onMore,
            isActive,
            composer,
            updateChangedFlags
        )
    }
}
