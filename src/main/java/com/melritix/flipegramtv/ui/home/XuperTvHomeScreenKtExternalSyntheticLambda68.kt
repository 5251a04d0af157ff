/*
 * Holds everything XuperTvHomeScreen$returnFromSidebarToContent needs and calls it with no
 * arguments, so the move from the sidebar back to content can be passed where a plain callback is
 * expected. The constructor takes its arguments in one order and stores them under different field
 * numbers. invoke() then hands the fields over in the function's own order, list state and index
 * first, flag last. Changing any of the three orders means matching the other two.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class XuperTvHomeScreenKtExternalSyntheticLambda68 : () -> Any? {
    @JvmField val `f$0`: XuperNavTab?
    @JvmField val `f$1`: Boolean
    /**
     * Optional callback, passed along unchanged; no null check is made here.
     */
    @JvmField val `f$2`: (() -> Any?)?
    @JvmField val `f$3`: CoroutineScope
    @JvmField val `f$4`: String?
    @JvmField val `f$5`: String?
    @JvmField val `f$6`: FocusRequester
    @JvmField val `f$7`: FocusRequester
    @JvmField val `f$8`: FocusRequester
    @JvmField val `f$9`: FocusRequester
    @JvmField val `f$10`: MutableState<Any?>
    @JvmField val `f$11`: State<Any?>
    @JvmField val `f$12`: LazyListState
    @JvmField val `f$13`: MutableState<Any?>
    @JvmField val `f$14`: MutableState<Any?>
    @JvmField val `f$15`: MutableState<Any?>
    @JvmField val `f$16`: MutableIntState

    /**
     * Field numbers do not follow parameter order: listState goes to f$12, indexState to f$16 and
     * flag to f$1.
     */
    constructor(listState: LazyListState, indexState: MutableIntState, firstState: MutableState<Any?>, secondState: MutableState<Any?>, thirdState: MutableState<Any?>, fourthState: MutableState<Any?>, derivedState: State<Any?>, firstRequester: FocusRequester, secondRequester: FocusRequester, thirdRequester: FocusRequester, fourthRequester: FocusRequester, tab: XuperNavTab?, firstLabel: String?, secondLabel: String?, callback: (() -> Any?)?, scope: CoroutineScope, flag: Boolean) {
        this.`f$0` = tab
        this.`f$1` = flag
        this.`f$2` = callback
        this.`f$3` = scope
        this.`f$4` = firstLabel
        this.`f$5` = secondLabel
        this.`f$6` = firstRequester
        this.`f$7` = secondRequester
        this.`f$8` = thirdRequester
        this.`f$9` = fourthRequester
        this.`f$10` = firstState
        this.`f$11` = derivedState
        this.`f$12` = listState
        this.`f$13` = secondState
        this.`f$14` = thirdState
        this.`f$15` = fourthState
        this.`f$16` = indexState
    }

    override fun invoke(): Any? {
        val state = this.`f$15`
        val indexState = this.`f$16`
        // Nullable tab, labels and callback are forwarded as they are, and Unit is returned
        // whatever the call does.
        XuperTvHomeScreenKt.`XuperTvHomeScreen$returnFromSidebarToContent`(this.`f$12`, indexState, this.`f$10`, this.`f$13`, this.`f$14`, state, this.`f$11`, this.`f$6`, this.`f$7`, this.`f$8`, this.`f$9`, this.`f$0`, this.`f$4`, this.`f$5`, this.`f$2`, this.`f$3`, this.`f$1`)
        return Unit
    }
}
