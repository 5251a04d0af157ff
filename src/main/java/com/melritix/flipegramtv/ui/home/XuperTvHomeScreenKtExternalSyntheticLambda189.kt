/*
 * Calls XuperVerticalGridScreen again with the 34 values captured at construction plus the
 * Composer it receives. The changed and defaults masks are captured too: changed is adjusted
 * before the call, and defaults goes through unchanged. The incoming arguments arrive as Any? and
 * are cast, so a caller must pass a Composer and an Int.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.MainViewModel

class XuperTvHomeScreenKtExternalSyntheticLambda189(
    val firstText: String,
    val items: List<Any?>,
    val secondText: String,
    val firstSet: Set<Any?>,
    val secondSet: Set<Any?>,
    val firstRequester: FocusRequester,
    val secondRequester: FocusRequester,
    val thirdRequester: FocusRequester,
    val gridState: LazyGridState,
    val thirdText: String,
    val firstIndex: Int?,
    val fourthText: String,
    val firstCallback: (Any?) -> Unit,
    val secondCallback: (Any?) -> Unit,
    val itemMap: Map<Any?, Any?>,
    val firstAction: () -> Unit,
    val thirdCallback: (Any?) -> Unit,
    val secondAction: () -> Unit,
    val fourthCallback: (Any?) -> Unit,
    val fifthCallback: (Any?) -> Unit,
    val sixthCallback: (Any?) -> Unit,
    val seventhCallback: (Any?) -> Unit,
    val filterState: MainViewModel.SectionFilterState,
    val threeArgCallback: (Any?, Any?, Any?) -> Unit,
    val twoArgCallback: (Any?, Any?) -> Unit,
    val firstNumber: Int,
    val secondNumber: Int,
    val eighthCallback: (Any?) -> Unit,
    val thirdNumber: Int,
    val ninthCallback: (Any?) -> Unit,
    val firstFlag: Boolean,
    val secondIndex: Int?,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val changed: Int,
    val defaults: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        // Only the type is checked here; the captured changed field, not this value, sets the
        // mask.
        changedArg as Int
        // Bit 1 is ORed in first, so changed 6 becomes 7 before updateChangedFlags adjusts it,
        // unlike the fixed 1 used for the two-column screen.
        val changedFlags = updateChangedFlags(changed or 1)
        // Arguments follow constructor order, which must match the screen's parameter order.
        XuperVerticalGridScreen(firstText, items, secondText, firstSet, secondSet, firstRequester, secondRequester,
            thirdRequester, gridState, thirdText, firstIndex, fourthText, firstCallback, secondCallback, itemMap,
            firstAction, thirdCallback, secondAction, fourthCallback, fifthCallback, sixthCallback, seventhCallback,
            filterState, threeArgCallback, twoArgCallback, firstNumber, secondNumber, eighthCallback, thirdNumber,
            ninthCallback, firstFlag, secondIndex, secondFlag, thirdFlag, composer, changedFlags, defaults)
        return Unit
    }
}
