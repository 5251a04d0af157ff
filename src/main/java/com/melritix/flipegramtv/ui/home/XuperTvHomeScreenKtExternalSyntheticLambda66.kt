/*
 * Runs when a navigation tab gains focus. It logs the move under a new diagnostic sequence id,
 * then clears a pending state, sets a focus flag through XuperTvHomeScreen$lambda$60, makes the
 * tab current and launches a scroll coroutine. The logged 'from' name falls back to the tab in f$4
 * when the current tab is null.
 */
package com.melritix.flipegramtv.ui.home

import android.content.Context
import android.util.Log
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.`LazyListState$animateScrollToItem$2`
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelayKt

class XuperTvHomeScreenKtExternalSyntheticLambda66 : () -> Any? {
    @JvmField val `f$0`: XuperNavTab
    /**
     * May be null, in which case both logged list positions print as null.
     */
    @JvmField val `f$1`: LazyListState?
    @JvmField val `f$2`: CoroutineScope
    @JvmField val `f$3`: MutableState<Any?>
    @JvmField val `f$4`: MutableState<Any?>
    @JvmField val `f$5`: MutableState<Any?>
    @JvmField val `f$6`: MutableState<Any?>
    @JvmField val `f$7`: Context?
    @JvmField val `f$8`: Int
    @JvmField val `f$9`: ScrollState?

    constructor(tab: XuperNavTab, listState: LazyListState?, scope: CoroutineScope, currentTab: MutableState<Any?>, fallbackTab: MutableState<Any?>, pendingState: MutableState<Any?>, focusFlagState: MutableState<Any?>, context: Context?, index: Int, scrollState: ScrollState?) {
        this.`f$0` = tab
        this.`f$1` = listState
        this.`f$2` = scope
        this.`f$3` = currentTab
        this.`f$4` = fallbackTab
        this.`f$5` = pendingState
        this.`f$6` = focusFlagState
        this.`f$7` = context
        this.`f$8` = index
        this.`f$9` = scrollState
    }

    override fun invoke(): Any? {
        val currentTab = this.`f$3`
        // Each call takes a fresh id from the shared counter and publishes it as active before
        // logging, so the TAB_FOCUS line carries it.
        val sequenceId = DpadStressDiagnostics.sequenceCounter.incrementAndGet()
        DpadStressDiagnostics.activeSequenceId = sequenceId
        val activeSequenceId = sequenceId
        // Read before currentTab is replaced below; if both currentTab and f$4 hold null, the
        // non-null cast throws.
        val from = (currentTab.value as XuperNavTab?)?.name ?: (this.`f$4`.value as XuperNavTab).name
        DpadStressDiagnostics.log(activeSequenceId, "TAB_FOCUS", "from=" + from + " to=" + this.`f$0`.name)
        // Computed again for the second log line; nothing changes in between, so it equals from.
        val from2 = (currentTab.value as XuperNavTab?)?.name ?: (this.`f$4`.value as XuperNavTab).name
        val to = this.`f$0`.name
        val lazyListState = this.`f$1`
        val firstVisibleIndex = lazyListState?.firstVisibleItemIndex
        val scrollOffset = lazyListState?.firstVisibleItemScrollOffset
        Log.i("TVAPP_DETAIL_FOCUS", "TAB_FOCUS: from=" + from2 + " to=" + to + " firstVisibleIndex=" + firstVisibleIndex + " scrollOffset=" + scrollOffset)
        // The pending state is cleared, the flag set and the tab stored before the coroutine is
        // launched, so the launched block starts with all three in place.
        this.`f$5`.value = null
        XuperTvHomeScreenKt.`XuperTvHomeScreen$lambda$60`(this.`f$6`, true)
        currentTab.value = this.`f$0`
        DelayKt.`launch$default`(this.`f$2`, null, `LazyListState$animateScrollToItem$2`(this.`f$7`, this.`f$8`, this.`f$9`, null), 3)
        return Unit
    }
}
