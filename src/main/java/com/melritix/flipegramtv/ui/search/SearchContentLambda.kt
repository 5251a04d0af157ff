/*
 * Acts as a composable function object built by one of two constructors: kind 0 renders the search
 * screen from stored arguments, and kind 1 lays out a scrollable text field. Both constructors
 * pack their arguments into the same generic slots, and invoke casts each slot back to the type
 * its kind expects. For kind 1, composition computes a height modifier, a remembered layout
 * provider and a cursor offset. It then picks a vertical or horizontal scroll modifier and passes
 * the combined modifier chain and an inner content lambda to SimpleLayout.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.relocation.BringIntoViewRequesterImpl
import androidx.compose.foundation.relocation.BringIntoViewRequesterKt__BringIntoViewRequesterKt
import androidx.compose.foundation.text.`CoreTextFieldKt$$ExternalSyntheticLambda17`
import androidx.compose.foundation.text.`HeightInLinesModifierKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.HorizontalScrollLayoutModifier
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.TextFieldScrollerPosition
import androidx.compose.foundation.text.ValidatingOffsetMappingKt
import androidx.compose.foundation.text.VerticalScrollLayoutModifier
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Thread_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.ComposedModifier
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.room.`RoomDatabase$$ExternalSyntheticLambda1`
import coil.util.`_Utils$$ExternalSyntheticBUOutline0`
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.ui.home.NavigationFocusOrigin
import kotlin.math.MathKt
import kotlinx.coroutines.sync.`SemaphoreAndMutexImpl$$ExternalSyntheticLambda0`

/**
 * Each slot holds a different type depending on kind, so the casts in invoke succeed only for
 * objects made through the matching constructor. The private primary constructor keeps kind
 * limited to the values those two set.
 */
class SearchContentLambda private constructor(
        val kind: Int,
        val itemsOrTextFieldState: Any?,
        val profileOrScrollerPosition: Any?,
        val callback: Function1<*, *>,
        val actionOrModifier: Any?,
        val flag: Boolean,
        val textOrModifier: Any?,
        val numberOrDensity: Any?,
        val textOrBringIntoViewRequester: Any?,
        val firstCount: Int,
        val textOrSelectionManager: Any?,
        val onChangeOrValue: Any?,
        val textOrOffsetMapping: Any?,
        val callbackOrTransformation: Any?,
        val secondCount: Int,
        val callbackOrModifier: Any?,
        val itemsOrTextStyle: Any?,
        val modifier: Modifier
) : Function2<Composer, Int, Unit> {

    /**
     * Stores the arguments in declaration order under kind 0, which is the order SearchScreen
     * takes them in invoke.
     */
    constructor(items: List<MediaItem>, profile: UserProfile, onNavigateToHome: (NavigationFocusOrigin) -> Unit, onNavigateToSettings: () -> Unit, flag: Boolean, text: String, audioLevels: Int?, query: String, count: Int, searchQuery: String, onSearchQueryChange: (String) -> Unit, someString: String, onTextChange: (String) -> Unit, idx: Int, onItemClick: (MediaItem) -> Unit, moreItems: List<MediaItem>, modifier: Modifier, changed: Int) :
            this(0, items, profile, onNavigateToHome, onNavigateToSettings, flag, text, audioLevels, query, count, searchQuery, onSearchQueryChange, someString, onTextChange, idx, onItemClick, moreItems, modifier)

    /**
     * Maps the arguments out of order under kind 1. The argument named keyboardOptions becomes the
     * TextFieldValue in onChangeOrValue, focusState and onSubmit become firstCount and
     * secondCount, and borderState becomes the scroller position.
     */
    constructor(textFieldState: LegacyTextFieldState, textStyle: TextStyle, focusState: Int, onSubmit: Int, borderState: TextFieldScrollerPosition, keyboardOptions: TextFieldValue, filter: VisualTransformation, bringIntoView: Modifier, bringIntoView2: Modifier, border: Modifier, clipToBounds: Modifier, focusRequester2: BringIntoViewRequesterImpl, singleLineModifier2: TextFieldSelectionManager, decorationBox: Boolean, onTextLayout: (TextLayoutResult) -> Unit, editable: OffsetMapping, density: Density) :
            this(1, textFieldState, borderState, onTextLayout, border, decorationBox, clipToBounds, density, focusRequester2, focusState, singleLineModifier2, keyboardOptions, editable, filter, onSubmit, bringIntoView2, textStyle, bringIntoView)

    override fun invoke(composer: Composer, n: Int) {
        when (this.kind) {
            // Ignores n and passes changed flags derived from 1 instead.
            0 -> SearchScreenKt.SearchScreen(this.itemsOrTextFieldState as List<MediaItem>, this.profileOrScrollerPosition as UserProfile, this.callback as (NavigationFocusOrigin) -> Unit, this.actionOrModifier as () -> Unit, this.flag, this.textOrModifier as String, this.numberOrDensity as Int?, this.textOrBringIntoViewRequester as String, this.firstCount, this.textOrSelectionManager as String, this.onChangeOrValue as (String) -> Unit, this.textOrOffsetMapping as String, this.callbackOrTransformation as (String) -> Unit, this.secondCount, this.callbackOrModifier as (MediaItem) -> Unit, this.itemsOrTextStyle as List<MediaItem>, this.modifier, composer, Updater.updateChangedFlags(1))
            else -> {
                // Each cast reverses the kind 1 constructor's mapping. Reading a slot as the wrong
                // type throws ClassCastException before anything is composed.
                val textFieldState = this.itemsOrTextFieldState as LegacyTextFieldState
                val textStyle = this.itemsOrTextStyle as TextStyle
                val scrollerPosition = this.profileOrScrollerPosition as TextFieldScrollerPosition
                val textFieldValue = this.onChangeOrValue as TextFieldValue
                val selection = textFieldValue.selection
                val visualTransformation = this.callbackOrTransformation as VisualTransformation
                val modifier1 = this.callbackOrModifier as Modifier
                val modifier2 = this.actionOrModifier as Modifier
                val modifier3 = this.textOrModifier as Modifier
                val bringIntoViewRequester = this.textOrBringIntoViewRequester as BringIntoViewRequesterImpl
                val selectionManager = this.textOrSelectionManager as TextFieldSelectionManager
                val offsetMapping = this.textOrOffsetMapping as OffsetMapping
                val density = this.numberOrDensity as Density
                val composerImpl = composer as ComposerImpl
                // Runs the body unless the composer reports, from the changed bits in n, that
                // nothing needs redoing. In that case skipToGroupEnd keeps the output of the
                // previous composition.
                if (composerImpl.shouldExecute(n and 1, (n and 3) != 2)) {
                    // The minimum height comes from the Dp value the text field state holds for a
                    // single-line field.
                    val minHeightModifier = SizeKt.`heightIn_VpY3zN4$default`((textFieldState.`minHeightForSingleLineField$delegate`.value as Dp).value, 2)
                    val maxLines = this.secondCount
                    // Adds a height limit built from firstCount, secondCount and the text style on
                    // top of that minimum.
                    val heightModifier = minHeightModifier.then(ComposedModifier(`HeightInLinesModifierKt$$ExternalSyntheticLambda0`(this.firstCount, maxLines, textStyle)))
                    // Recreates the layout result provider only when a different text field state
                    // instance arrives or nothing is remembered yet. Otherwise the same provider
                    // survives recompositions.
                    val changedInstance = composerImpl.changedInstance(textFieldState)
                    var remembered = composerImpl.rememberedValue()
                    if (changedInstance || remembered === Composer.Companion.Empty) {
                        remembered = `RoomDatabase$$ExternalSyntheticLambda1`(6, textFieldState)
                        composerImpl.updateRememberedValue(remembered)
                    }
                    val layoutResultProvider = remembered as Function0<*>
                    val orientation = scrollerPosition.`orientation$delegate`.value as Orientation
                    // Follow the selection edge that moved since the previous composition
                    var cursorOffset = (selection shr 32).toInt()
                    val previousSelection = scrollerPosition.previousSelection
                    // TextRange packs start in the high 32 bits and end in the low 32 bits.
                    // Example: if the previous selection is (3,3) and the new one is (3,7), the
                    // starts match and the ends differ, so the offset is 7. If both edges match,
                    // as with (4,9) to (4,9), the smaller edge, 4, is used.
                    if (cursorOffset == (previousSelection shr 32).toInt()) {
                        cursorOffset = (selection and 0xffffffffL).toInt()
                        if (cursorOffset == (previousSelection and 0xffffffffL).toInt()) {
                            cursorOffset = TextRange.getMin_impl(selection)
                        }
                    }
                    // This is saved only after the comparison above, so the next composition
                    // measures change against this selection.
                    scrollerPosition.previousSelection = selection
                    // The scroll modifiers receive the transformed text, with its offset mapping,
                    // alongside the untransformed cursor offset.
                    val transformedText = ValidatingOffsetMappingKt.filterWithValidation(visualTransformation, textFieldValue.annotatedString)
                    // Orientation ordinal 0 is Vertical and 1 is Horizontal. Both modifiers get
                    // the same position, offset, text and provider.
                    val scrollModifier: Modifier = when (orientation.ordinal) {
                        0 -> VerticalScrollLayoutModifier(scrollerPosition, cursorOffset, transformedText, layoutResultProvider)
                        1 -> HorizontalScrollLayoutModifier(scrollerPosition, cursorOffset, transformedText, layoutResultProvider)
                        else -> {
                            `_Utils$$ExternalSyntheticBUOutline0`.m_2()
                            return
                        }
                    }
                    // The modifier order shapes the result: height limits and clipping apply
                    // first, then scrolling, then this.modifier and the bringIntoView2 slot, then
                    // a composed modifier built from the text style, then the border and
                    // clipToBounds slots, and last the bring-into-view requester. The remembered
                    // content lambda receives the selection manager, state, flag, callback, value,
                    // offset mapping, density and secondCount.
                    MathKt.SimpleLayout(BringIntoViewRequesterKt__BringIntoViewRequesterKt.bringIntoViewRequester(AbsoluteAlignment.`composed$default`(ClipKt.clipToBounds(heightModifier).then(scrollModifier).then(this.modifier).then(modifier1), `SemaphoreAndMutexImpl$$ExternalSyntheticLambda0`(4, textStyle)).then(modifier2).then(modifier3), bringIntoViewRequester), Thread_jvmKt.rememberComposableLambda(1412697320, `CoreTextFieldKt$$ExternalSyntheticLambda17`(selectionManager, textFieldState, this.flag, this.callback, textFieldValue, offsetMapping, density, maxLines), composerImpl), composerImpl, 48)
                } else {
                    // The prior layout stays as it was, including
                    // scrollerPosition.previousSelection, which changes only when the body runs.
                    composerImpl.skipToGroupEnd()
                }
            }
        }
    }
}
