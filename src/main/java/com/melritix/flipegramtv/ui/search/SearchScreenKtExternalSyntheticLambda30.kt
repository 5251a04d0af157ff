/*
 * Holds up to three captured values behind one two-argument function, and classId decides what
 * invoke does with them. Most cases call a composable with those values and pass obj as the
 * Composer. One case adds up nested-scroll consumption, one emits a layout node around a child
 * with a position callback, and one returns the result of a streaming-session handler. Each
 * constructor fixes which argument goes into first, second or third, and invoke reads them back
 * per case, so a constructor and the case it feeds must agree on that mapping.
 */
package com.melritix.flipegramtv.ui.search

import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.text.CoreTextFieldRootBox
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode

import com.melritix.flipegramtv.MainActivityExternalSyntheticLambda100
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.stream.v2.StreamingSession
import com.melritix.flipegramtv.data.tmdb.TmdbProductionDetails
import com.melritix.flipegramtv.ui.auth.TvNumericKeypad
import com.melritix.flipegramtv.ui.components.EmbeddedTrailerOverlay
import com.melritix.flipegramtv.ui.components.LogoutConfirmationDialog
import com.melritix.flipegramtv.ui.components.MetadataConfirmationSubDialog
import com.melritix.flipegramtv.ui.components.PosterConfirmationSubDialog
import com.melritix.flipegramtv.ui.home.DefaultCinematicPoster
import com.melritix.flipegramtv.ui.home.XuperSeeAllCard

import java.io.Serializable

import kotlin.jvm.internal.Ref

/**
 * Shared two-argument lambda class; [classId] selects which captured body runs and
 * [first], [second] and [third] hold the captured values.
 */
class SearchScreenKtExternalSyntheticLambda30 : Function2<Any?, Any?, Any?> {
    /**
     * Values 0 to 10 each have their own case in invoke, and any other value falls to the
     * DefaultCinematicPoster branch.
     */
    @JvmField val classId: Int
    @JvmField val second: Any?
    @JvmField val first: Any?
    @JvmField val third: Any?

    constructor(function: Function0<*>, function1: Function0<*>, function2: Function0<*>, i: Int) {
        // Always builds the logout dialog case: function is stored in third, which invoke passes
        // first, so the dialog receives function, function1 and function2 in constructor order.
        classId = 9
        third = function
        first = function1
        second = function2
    }

    /**
     * In the composable cases obj is the Composer, and only case 3 reads obj2 as change flags.
     * Case 4 instead takes obj as an Int and obj2 as a StreamingSession. Every case returns Unit
     * except case 4.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        when (classId) {
            0 -> {
                val item = first as MediaItem
                val mod = second as Modifier
                val onClick = third as Function0<Unit>
                // The incoming obj2 is not read here, and fixed flags from updateChangedFlags(1)
                // are passed instead; the same holds for each composable-call case except case 3.
                SearchResultCard(item, mod, onClick, obj as Composer, updateChangedFlags(1))
                return Unit
            }
            1 -> {
                val scrollConsumed = first as Ref.FloatRef
                val scrollingLogic = second as ScrollingLogic
                val nestedScrollScope = third as `ScrollingLogic$nestedScrollScope$1`
                val dragDelta = obj as Float
                // Only the part of the drag not yet consumed is scrolled: with dragDelta 30 and 10
                // already in scrollConsumed, 20 goes through reverseIfNeeded and toOffset into
                // performScroll.
                val scrollOffset = scrollingLogic.toOffset(scrollingLogic.reverseIfNeeded(dragDelta - scrollConsumed.element))
                val outerLogic = nestedScrollScope.`this$0`
                val consumedOffset = with(outerLogic) {
                    outerStateScope.performScroll(scrollOffset, NestedScrollSource.UserInput)
                }
                val delta = scrollingLogic.reverseIfNeeded(scrollingLogic.toFloat(consumedOffset))
                // The consumed amount is converted back with toFloat and reverseIfNeeded and added
                // to the shared FloatRef, so the next call with a larger dragDelta scrolls only
                // the further difference.
                scrollConsumed.element += delta
                return Unit
            }
            2 -> {
                val modifier = second as Modifier
                val manager = first as TextFieldSelectionManager
                val content = third as ComposableLambdaImpl
                CoreTextFieldRootBox(modifier, manager, content, obj as Composer, updateChangedFlags(385))
                return Unit
            }
            3 -> {
                val modifier = second as Modifier
                val iconSize = first as MutableState<Any?>
                val child = third as ComposableLambdaImpl
                val composer = obj as Composer
                val changed = obj2 as Int
                // Case 3 is the only case that reads obj2 as flags: changed = 2 gives 2 and 3 = 2,
                // so the first argument is false and the group is skipped.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    // The position callback is created only when the slot returns Composer.Empty,
                    // so recompositions reuse the same instance built from iconSize.
                    var onPositioned = composer.rememberedValue()
                    if (onPositioned === Composer.Empty) {
                        onPositioned = MainActivityExternalSyntheticLambda100(iconSize, 6)
                        composer.updateRememberedValue(onPositioned)
                    }
                    val positionedModifier = modifier.onGloballyPositioned(onPositioned as (LayoutCoordinates) -> Unit)
                    // The box policy aligns the child at TopStart, with true as its second
                    // argument.
                    val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, true)
                    val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val localMap = composer.currentCompositionLocalMap
                    val materializedModifier = composer.materializeModifier(positionedModifier)
                    val factory = ComposeUiNode.Constructor
                    composer.startReusableNode()
                    // A new node is created only while the composer is inserting; otherwise the
                    // node already in that slot is reused.
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy, composition locals, key hash and the modifier that
                    // carries the position callback are written to the node before the child is
                    // composed.
                    val updater = Updater<ComposeUiNode>(composer)
                    updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    updater.init(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
                    updater.set(materializedModifier, ComposeUiNode.SetModifier)
                    // The child is composed between startReusableNode and endNode, so the content
                    // it emits becomes children of this node.
                    child.invoke(composer, 0)
                    composer.endNode()
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // This is the only case whose return value is not Unit; obj must be an Int and obj2 a
            // StreamingSession.
            4 -> return LocalStreamingServerV2.handleStreamingSession(
                first as Ref.LongRef, second as String,
                third as LocalStreamingServerV2, obj as Int, obj2 as StreamingSession
            )
            5 -> {
                // third is passed before second, so the field mapping of the building constructor
                // decides which Function0 fills which parameter; cases 6, 7 and 9 reorder fields
                // in the same way.
                TvNumericKeypad(
                    first as Function1<Any?, Unit>, third as Function0<Unit>, second as Function0<Unit>,
                    obj as Composer, updateChangedFlags(1)
                )
                return Unit
            }
            6 -> {
                PosterConfirmationSubDialog(
                    first as String, third as Function0<Unit>, second as Function0<Unit>,
                    obj as Composer, updateChangedFlags(1)
                )
                return Unit
            }
            7 -> {
                MetadataConfirmationSubDialog(
                    first as TmdbProductionDetails, third as Function0<Unit>, second as Function0<Unit>,
                    obj as Composer, updateChangedFlags(1)
                )
                return Unit
            }
            8 -> {
                EmbeddedTrailerOverlay(
                    first as String, second as String, third as Function0<Unit>,
                    obj as Composer, updateChangedFlags(1)
                )
                return Unit
            }
            9 -> {
                LogoutConfirmationDialog(
                    third as Function0<Unit>, first as Function0<Unit>, second as Function0<Unit>,
                    obj as Composer, updateChangedFlags(1)
                )
                return Unit
            }
            10 -> {
                XuperSeeAllCard(
                    first as String, second as Modifier, third as Function0<Unit>,
                    obj as Composer, updateChangedFlags(1)
                )
                return Unit
            }
            else -> {
                // The fallback passes third as the second String and second as the Modifier.
                DefaultCinematicPoster(
                    first as String, third as String, second as Modifier,
                    obj as Composer, updateChangedFlags(1)
                )
                return Unit
            }
        }
    }

    /**
     * Sets up case 3: the Modifier goes to second, and the state read by the position callback
     * goes to first.
     */
    constructor(modifier: Modifier, state: MutableState<*>, content: ComposableLambdaImpl) {
        classId = 3
        second = modifier
        first = state
        third = content
    }

    /**
     * classId comes from the caller, and the Serializable value lands in first.
     */
    constructor(serializable: Serializable?, second: Any?, third: Any?, classId: Int) {
        this.classId = classId
        first = serializable
        this.second = second
        this.third = third
    }

    /**
     * The arguments are given in first, third, second order, which matches the order that cases 5,
     * 6 and 7 read their fields.
     */
    constructor(first: Any?, third: Any?, second: Any?, i: Int, classId: Int) {
        this.classId = classId
        this.first = first
        this.third = third
        this.second = second
    }

    /**
     * The optional Function0 goes into third, the slot that cases 0, 8 and 10 read as their
     * callback.
     */
    constructor(first: Any?, second: Any?, function: Function0<*>?, i: Int, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        third = function
    }

    /**
     * Sets up case 2: the Modifier goes to second and the selection manager to first, matching the
     * CoreTextFieldRootBox call.
     */
    constructor(modifier: Modifier, manager: TextFieldSelectionManager, content: ComposableLambdaImpl, i: Int) {
        classId = 2
        second = modifier
        first = manager
        third = content
    }
}
