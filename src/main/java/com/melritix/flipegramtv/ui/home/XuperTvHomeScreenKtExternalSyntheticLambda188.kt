/*
 * Adds one interval to a lazy grid's content, covering every element of items at the moment of the
 * call. Each item gets a key and a content type built from the list, the default span, and a
 * composable built from all captured values. Every grid cell therefore sees the same callbacks,
 * requesters, states and grid state.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridInterval
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda5`

class XuperTvHomeScreenKtExternalSyntheticLambda188(
    val items: List<Any?>,
    val firstText: String,
    val firstNumber: Int,
    val flag: Boolean,
    val intState: MutableIntState,
    val secondNumber: Int,
    val firstCallback: (Any?) -> Unit,
    val secondText: String,
    val thirdText: String,
    val firstRequester: FocusRequester,
    val thirdNumber: Int,
    val gridState: LazyGridState,
    val secondRequester: FocusRequester,
    val secondList: List<Any?>,
    val firstState: MutableState<Any?>,
    val secondCallback: (Any?) -> Unit,
    val thirdCallback: (Any?) -> Unit,
    val fourthCallback: (Any?) -> Unit,
    val fifthCallback: (Any?) -> Unit,
    val thirdList: List<Any?>,
    val sixthCallback: (Any?) -> Unit,
    val seventhCallback: (Any?) -> Unit,
    val eighthCallback: (Any?) -> Unit,
    val secondState: MutableState<Any?>,
    val thirdRequester: FocusRequester,
    val fourthRequester: FocusRequester,
    val fifthRequester: FocusRequester
) : Function1<Any?, Any?> {

    override fun invoke(contentArg: Any?): Any? {
        val content = contentArg as LazyGridIntervalContent
        val keyFactory = `SaversKt$$ExternalSyntheticLambda5`(20)
        val list = items
        // The size is read once, so the interval covers only the items present now.
        val size = list.size
        // The key and content-type functions both receive the same list, so they stay aligned with
        // this interval's item indices.
        val key = `Latch$await$2$2`(keyFactory, 18, list)
        val contentType = XuperSettingsTwoColumnScreenListLambda(list, 9)
        val itemContent = XuperVerticalGridScreenLambda(list, firstText, firstNumber, flag, intState, secondNumber,
            firstCallback, secondText, thirdText, firstRequester, thirdNumber, gridState, secondRequester, secondList,
            firstState, secondCallback, thirdCallback, fourthCallback, fifthCallback, thirdList, sixthCallback,
            seventhCallback, eighthCallback, secondState, thirdRequester, fourthRequester, fifthRequester)
        // The grid calls this composable for each item index it lays out.
        val impl = ComposableLambdaImpl(-1942245546, itemContent, true)
        // DefaultSpan gives each item the grid's default span. The interval is appended after any
        // already added, so its indices follow theirs.
        content.intervals.addInterval(size, LazyGridInterval(key, LazyGridIntervalContent.DefaultSpan, contentType, impl))
        return Unit
    }
}
