/*
 * Combines three unrelated callbacks in one (Any?) -> Any? class. Each public constructor stores
 * one Int in intValue and its other arguments in the generic fields first to fourth, and sets
 * kind. invoke casts those fields back to their types, so each constructor's field order must
 * match the casts in its branch. intValue is the selected index for the menu, the column's
 * cross-axis size for placement, and a value passed unchanged to onTdResult in the TDLib case.
 */
package com.melritix.flipegramtv.ui.player

import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.CrossAxisAlignment
import androidx.compose.foundation.layout.RowColumnParentData
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.LayoutDirection
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telegram.TelegramClientManagerLambda5
import com.melritix.flipegramtv.ui.home.XuperSettingsRowLambda
import kotlin.jvm.internal.Ref
import org.drinkless.tdlib.TdApi

/**
 * Callback shared by three call sites, selected by [kind]:
 * 0 fills the player menu list, 1 places the children of a column,
 * 2 forwards a TDLib result to [TelegramClientManager].
 */
class VideoPlayerScreenLambda18 private constructor(
    val kind: Int,
    val intValue: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?
) : (Any?) -> Any? {

    /**
     * kind 2: value goes to intValue, and the flag ref, result ref, callback and manager fill
     * first to fourth in that order.
     */
    constructor(
        value: Int,
        flagRef: Ref.BooleanRef,
        resultRef: Ref.ObjectRef<*>,
        callback: TelegramClientManagerLambda5,
        manager: TelegramClientManager
    ) : this(2, value, flagRef, resultRef, callback, manager)

    /**
     * kind 0: selectedIndex becomes intValue, and the items, header items, focus requester and
     * callback fill first to fourth.
     */
    constructor(
        items: List<*>,
        selectedIndex: Int,
        headerItems: List<*>,
        focusRequester: FocusRequester,
        onSelect: Function1<*, *>
    ) : this(0, selectedIndex, items, headerItems, focusRequester, onSelect)

    /**
     * kind 1: crossAxisSize becomes intValue. Note that scope is stored in third and offsets in
     * fourth, which matches the casts below.
     */
    constructor(
        placeables: Array<Placeable>,
        policy: ColumnMeasurePolicy,
        crossAxisSize: Int,
        scope: MeasureScope,
        offsets: IntArray
    ) : this(1, crossAxisSize, placeables, policy, scope, offsets)

    override fun invoke(arg: Any?): Any? {
        return when (kind) {
            0 -> {
                val items = first as List<*>
                val headerItems = second as List<*>
                val focusRequester = third as FocusRequester
                val onSelect = fourth as Function1<*, *>
                val listContent = arg as LazyListIntervalContent
                // The list gets one header item first, built from the selected index, header
                // items, focus requester and callback, and then one item per entry in items.
                val headerContent = VideoPlayerScreenLambda29(intValue, headerItems, focusRequester, onSelect)
                listContent.item(content = ComposableLambdaImpl(936478231, headerContent, true))
                val size = items.size
                val contentType = XuperSettingsRowLambda(items, 11)
                val itemContent = PlayerMenuOverlayItemsLambda(items, intValue, onSelect)
                // No key function is given. The row content receives items, the selected index and
                // the callback.
                listContent.items(size, null, contentType, ComposableLambdaImpl(2039820996, itemContent, true))
                Unit
            }
            1 -> {
                val placeables = first as Array<Placeable>
                val policy = second as ColumnMeasurePolicy
                val scope = third as MeasureScope
                val offsets = fourth as IntArray
                val placementScope = arg as Placeable.PlacementScope
                // index walks through placeables in step with offsets, so offsets needs at least
                // one entry per placeable or the lookup throws.
                var index = 0
                for (placeable in placeables) {
                    val next = index + 1
                    val parentData = placeable.parentData
                    val data = if (parentData is RowColumnParentData) parentData else null
                    val layoutDirection: LayoutDirection = scope.layoutDirection
                    val crossAxisAlignment: CrossAxisAlignment.HorizontalCrossAxisAlignment? = data?.crossAxisAlignment
                    // A child's own alignment wins over the column's horizontal alignment
                    val align = if (crossAxisAlignment != null) {
                        // align gives the x offset for a child of this width inside intValue. For
                        // example, a centred child 200 wide in a column 1000 wide gets x = 400.
                        crossAxisAlignment.horizontal.align(placeable.width, intValue, layoutDirection)
                    } else {
                        policy.horizontalAlignment.align(placeable.width, intValue, layoutDirection)
                    }
                    with(placementScope) {
                        // x comes from the alignment and y from the precomputed offset at the same
                        // index.
                        placeable.place(align, offsets[index])
                    }
                    index = next
                }
                Unit
            }
            else -> {
                val flagRef = first as Ref.BooleanRef
                val resultRef = second as Ref.ObjectRef<*>
                val callback = third as TelegramClientManagerLambda5
                val manager = fourth as TelegramClientManager
                val tdObject = arg as TdApi.Object
                // This branch returns what onTdResult returns; the other two branches return Unit.
                TelegramClientManager.onTdResult(intValue, callback, manager, flagRef, resultRef, tdObject)
            }
        }
    }
}
