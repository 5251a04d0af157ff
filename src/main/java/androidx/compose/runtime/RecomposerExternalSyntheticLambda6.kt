/*
 * Packs many small zero-argument actions into one callable class. Each instance holds two untyped
 * values and an integer lambdaId, and invoke() switches on that id, casts the two values to the
 * types that branch expects, and runs its step. Branches cover Compose runtime work, such as
 * recording writes or finding an object in the slot table for a stack trace, along with text,
 * link, lazy grid, saveable state and magnifier logic and app actions like launching coroutines,
 * restoring focus, logging and voice search. The creator and the branch must agree on the id and
 * on the order of the two values, because a mismatch only fails at invoke time with a
 * ClassCastException. Side-effect branches return Unit, and the others return the object they
 * build.
 */
package androidx.compose.runtime

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.textclassifier.TextClassification
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.collection.MutableScatterSet
import androidx.compose.foundation.BackgroundNode
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.`MagnifierNode$onAttach$1`
import androidx.compose.foundation.lazy.grid.LazyGridIntervalContent
import androidx.compose.foundation.lazy.grid.LazyGridItemProviderImpl
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.TextAnnotatorScope
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuItem
import androidx.compose.foundation.text.contextmenu.internal.TextClassificationHelperApi28
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.internal.AtomicInt
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.tooling.ComposeStackTrace
import androidx.compose.runtime.tooling.CompositionErrorContextImpl
import androidx.compose.runtime.tooling.ObjectLocation
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import androidx.lifecycle.viewModelScope

import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.MainViewModel
import com.melritix.flipegramtv.MainViewModelRequestDeletionConfirmationLambda
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.LocalMediaStreamServer
import com.melritix.flipegramtv.ui.home.MenuMetricsTracker

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.traceForGroup
import kotlin.text.MatcherMatchResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

import okhttp3.internal.http.StatusLine

/**
 * first and second have no fixed meaning of their own; lambdaId alone decides how they are cast
 * and used. An instance can be invoked more than once, and each call reruns its branch against the
 * same two values.
 */
class `Recomposer$$ExternalSyntheticLambda6`(
    @JvmField val first: Any?,
    @JvmField val lambdaId: Int,
    @JvmField val second: Any?
) : () -> Any? {

    /**
     * Builds the link-click action of branch 8, storing range as first and handler as second, so
     * invoking it opens that range's URL.
     */
    constructor(scope: TextLinkScope, range: AnnotatedString.Range<*>, handler: AndroidUriHandler) :
        this(range, 8, handler)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Any id without its own branch, negative ones included, falls through to the final else
        // branch, which expects a WatchProgressEntity and a Boolean state.
        return when (lambdaId) {
            0 -> {
                val set = first as MutableScatterSet<Any>
                val composition = second as CompositionImpl
                // One recordWriteOf call is made per element, in the set's iteration order. An
                // empty set makes no calls.
                set.forEach { composition.recordWriteOf(it) }
                Unit
            }
            1 -> {
                (first as Channel<Any?>).trySend(second)
                Unit
            }
            2 -> {
                val node = first as BackgroundNode
                val scope = second as LayoutNodeDrawScope
                // The outline is recomputed from the current draw size and layout direction and
                // cached on the node, so a size or direction change is picked up on the next call.
                node.tmpOutline = node.shape.createOutline(scope.canvasDrawScope.size, scope.layoutDirection, scope)
                Unit
            }
            3 -> {
                (first as Ref.ObjectRef<Any?>).element = (second as FocusableNode).currentValueOf(LocalPinnableContainer)
                Unit
            }
            4 -> {
                val state = first as DerivedSnapshotState<*>
                val gridState = second as LazyGridState
                // Reading the derived state's value here makes the provider use the content that
                // is current when invoke runs.
                val content = state.value as LazyGridIntervalContent
                val nearestRange = StatusLine(gridState.scrollPosition.nearestRangeState.value as IntRange, content)
                // Returns a new provider built from the grid state, the content and a range object
                // made from the scroll position's nearest range.
                LazyGridItemProviderImpl(gridState, content, nearestRange)
            }
            5 -> {
                val registry = first as SaveableStateRegistry
                val holder = second as SaveableStateHolderImpl
                // Starts with an empty map of restored values, so nothing is restored from an
                // earlier instance.
                LazySaveableStateHolder(registry, emptyMap(), holder)
            }
            6 -> {
                val value = first as TextFieldValue
                val state = second as MutableState<TextFieldValue>
                // Only selection and composition are compared. For example, a cursor moving from
                // 2..2 to 3..3 writes the new value, but a change in text alone with the same
                // selection and composition does not.
                if (value.selection != state.value.selection || value.composition != state.value.composition) {
                    state.value = value
                }
                Unit
            }
            7 -> {
                val scope = first as TextLinkScope?
                var string = second as AnnotatedString
                // A null scope returns second unchanged. Otherwise annotators run in list order on
                // a scope seeded with the current text, the result is stored back on the scope
                // even when there are no annotators, and it replaces second only when it is not
                // null.
                if (scope != null) {
                    val annotators = scope.annotators
                    var text = scope.text
                    if (!annotators.isEmpty()) {
                        val annotatorScope = TextAnnotatorScope(text)
                        for (index in 0 until annotators.size) {
                            annotators[index].invoke(annotatorScope)
                        }
                        text = annotatorScope.styledText
                    }
                    scope.text = text
                    if (text != null) {
                        string = text
                    }
                }
                string
            }
            8 -> {
                val range = first as AnnotatedString.Range<*>
                val handler = second as AndroidUriHandler
                // Only URL links are opened here; any other LinkAnnotation kind does nothing in
                // this branch.
                val item = range.item as LinkAnnotation
                if (item is LinkAnnotation.Url) {
                    try {
                        handler.openUri(item.url)
                    } catch (e: IllegalArgumentException) {
                        // No app can open the link
                    }
                }
                Unit
            }
            9 -> {
                (first as Ref.ObjectRef<Any?>).element = (second as () -> Any?).invoke()
                Unit
            }
            // Gets fresh layout coordinates by calling second, asks the provider for a position
            // relative to them, and rounds that position to whole pixels.
            10 -> (first as TextContextMenuDataProvider).position((second as () -> LayoutCoordinates).invoke()).round()
            11 -> {
                val item = first as TextContextMenuItem
                val session = second as BasicTextContextMenuProvider.SessionImpl
                // Passes the open session to the item's click handler, so the handler can act on
                // the menu that is showing.
                item.onClick.invoke(session)
                Unit
            }
            12 -> {
                TextClassificationHelperApi28.sendLegacyIntent(first as Context, second as TextClassification)
                Unit
            }
            13 -> {
                val scope = first as CoroutineScope
                val onConfirm = second as Function1<*, *>
                // The confirmation callback is handed to a coroutine body built with id 1 and
                // launched in the given scope. This call returns before that coroutine finishes.
                scope.launch(
                    block = MainViewModelRequestDeletionConfirmationLambda(1, null, onConfirm)
                        as suspend CoroutineScope.() -> Unit
                )
                Unit
            }
            14 -> {
                val manager = first as TextFieldSelectionManager
                val magnifierSize = (second as MutableState<IntSize>).value
                val dragPosition = manager.currentDragPosition
                // Offset.Unspecified is returned whenever any step below lacks its input: no drag
                // position, empty transformed text, no dragging handle, no layout result or no
                // visible text.
                var position = Offset.Unspecified
                if (dragPosition != null) {
                    val transformedText = manager.transformedText
                    if (transformedText != null && transformedText.text.length != 0) {
                        val handle = manager.draggingHandle
                        if (handle != null) {
                            val rawOffset = when (handle) {
                                // The cursor handle and the selection-start handle both follow
                                // selection.start.
                                Handle.Cursor, Handle.SelectionStart -> manager.value.selection.start
                                Handle.SelectionEnd -> manager.value.selection.end
                            }
                            val layoutResult = manager.state?.layoutResult
                            if (layoutResult != null) {
                                val visualText = manager.state?.textDelegate?.text
                                if (visualText != null) {
                                    // The original offset is mapped into the transformed text and
                                    // clamped to 0..length, so the line lookup always gets a valid
                                    // offset.
                                    val offset = manager.offsetMapping.originalToTransformed(rawOffset)
                                        .coerceIn(0, visualText.text.length)
                                    val dragX = layoutResult.translateDecorationToInnerCoordinates(dragPosition).x
                                    val result = layoutResult.value
                                    val multiParagraph = result.multiParagraph
                                    val line = multiParagraph.getLineForOffset(offset)
                                    val lineLeft = result.getLineLeft(line)
                                    val lineRight = result.getLineRight(line)
                                    // min and max accept lineLeft and lineRight in either order.
                                    // For example, with line edges 10 and 200 and dragX 260, x is
                                    // clamped to 200.
                                    val x = dragX.coerceIn(min(lineLeft, lineRight), max(lineLeft, lineRight))
                                    // Hide the magnifier once the drag moves too far past the line ends
                                    if (magnifierSize == IntSize.Zero || !(abs(dragX - x) > magnifierSize.width / 2)) {
                                        val lineTop = multiParagraph.getLineTop(line)
                                        // y is the line's vertical middle. For example, a top of
                                        // 40 and a bottom of 60 give 10 + 40 = 50.
                                        val y = (multiParagraph.getLineBottom(line) - lineTop) / 2.0f + lineTop
                                        position = Offset(x, y)
                                    }
                                }
                            }
                        }
                    }
                }
                position
            }
            15 -> {
                val result = first as MatcherMatchResult
                val action = second as `Recomposer$$ExternalSyntheticLambda1`
                // The action runs only when the counter reads zero at the moment of the call, and
                // nothing happens otherwise.
                if ((result.matcher as AtomicInt).get() == 0) {
                    action.invoke()
                }
                Unit
            }
            16 -> {
                val context = first as CompositionErrorContextImpl
                val target = second
                val composer = context.composer
                val slotTable = composer.slotTable
                var location: ObjectLocation? = null
                // Find the first group whose node or slot data holds the target
                val reader = slotTable.openReader()
                try {
                    var group = 0
                    // Groups are scanned in index order, and the first match wins. Within a group
                    // the node is checked before its slots, so a node match reports no slot index.
                    search@ while (group < slotTable.groupsSize) {
                        if (reader.isNode(group)) {
                            val node = reader.node(group)
                            // Matching uses identity, and RememberObserverHolder wrappers are
                            // looked through to the object they hold.
                            if (node === target || (node as? RememberObserverHolder)?.wrapped === target) {
                                location = ObjectLocation(group, null)
                                break@search
                            }
                        }
                        val groups = reader.groups
                        val slotStart = slotAnchor(groups, group)
                        val next = group + 1
                        // The slot count is a value read from groups for the next group, or
                        // slotsSize for the last group, minus this group's slotAnchor.
                        val slotCount = (if (next < reader.groupsSize) groups[next * 5 + 4] else reader.slotsSize) - slotStart
                        for (slot in 0 until slotCount) {
                            val data = reader.groupGet(group, slot)
                            if (data === target || (data as? RememberObserverHolder)?.wrapped === target) {
                                location = ObjectLocation(group, slot)
                                break@search
                            }
                        }
                        group = next
                    }
                } finally {
                    // The reader is closed even if the scan throws.
                    reader.close()
                }
                val trace = if (location != null) {
                    // A second reader is opened because the first one was already closed after the
                    // search.
                    val traceReader = slotTable.openReader()
                    val groupTrace = try {
                        traceForGroup(traceReader, location.group, location.dataOffset)
                    } finally {
                        traceReader.close()
                    }
                    // The group's own trace comes first and the parent composer's trace follows.
                    // If the target is not found, the stack trace is empty.
                    groupTrace + composer.parentStackTrace()
                } else {
                    emptyList()
                }
                ComposeStackTrace(trace)
            }
            17 -> {
                val scope = first as CoroutineScope
                val activity = second as MainActivity
                // Starts a coroutine built with id 11 around the activity in the given scope,
                // without waiting for it.
                scope.launch(block = `MagnifierNode$onAttach$1`(activity, null, 11) as suspend CoroutineScope.() -> Unit)
                Unit
            }
            18 -> {
                val model = first as MainViewModel
                val onConfirm = second as Function1<*, *>
                // The dialog state is cleared at once, so the dialog closes before the deletion
                // work launched below on the IO dispatcher has run.
                model._deletionConfirmationDialogState.value = null
                model.viewModelScope.launch(
                    Dispatchers.IO,
                    block = MainViewModelRequestDeletionConfirmationLambda(0, null, onConfirm)
                        as suspend CoroutineScope.() -> Unit
                )
                Unit
            }
            // Delegates to the server's static helper with the server and an optional Int, and
            // returns whatever that helper returns.
            19 -> LocalMediaStreamServer.invokeWithInt(first as LocalMediaStreamServer, second as Int?)
            20 -> {
                val view = first as View
                val state = second as MutableState<Boolean>
                try {
                    view.playSoundEffect(0)
                } catch (e: Exception) {
                    // The click sound is optional
                }
                // The state flips to true whether or not the click sound played.
                state.value = true
                Unit
            }
            21 -> {
                val view = first as View
                val action = second as () -> Any?
                try {
                    view.playSoundEffect(0)
                } catch (e: Exception) {
                    // The click sound is optional
                }
                // The action still runs if the click sound throws.
                action.invoke()
                Unit
            }
            22 -> {
                val item = first as MediaItem
                val onExit = second as () -> Any?
                Log.i("TVAPP_DETAIL_FOCUS", "SCREEN_EXIT screen=MOVIE_DETAIL itemId=" + item.id)
                onExit.invoke()
                Unit
            }
            23 -> {
                (first as Function1<Any?, Any?>).invoke((second as WatchProgressEntity).mediaId)
                Unit
            }
            24 -> {
                val requesters = first as List<FocusRequester>
                val state = second as MutableIntState
                try {
                    // getOrNull yields null for an out-of-range index, so no focus is requested,
                    // yet the debug message below is still written. Exceptions thrown while
                    // requesting focus are caught and logged as warnings.
                    val requester = requesters.getOrNull(state.intValue)
                    requester?.requestFocus()
                    Log.d(
                        "XuperSettings",
                        "Foco restaurado a leftMenuRequesters[" + state.intValue + "] con \u00e9xito"
                    )
                } catch (e: Exception) {
                    Log.w(
                        "XuperSettings",
                        "Fallo al restaurar foco a leftMenuRequesters[" + state.intValue + "]: " + e.message
                    )
                }
                Unit
            }
            25 -> {
                val launcher = first as ManagedActivityResultLauncher<Intent, *>
                val context = second as Context
                // Builds a speech recognition intent with a free-form language model and a prompt.
                // If launching it throws, for example when the device cannot handle it, a short
                // toast is shown instead.
                val intent = Intent("android.speech.action.RECOGNIZE_SPEECH")
                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form")
                intent.putExtra("android.speech.extra.PROMPT", "Habla para buscar en este cat\u00e1logo...")
                try {
                    launcher.launch(intent)
                } catch (e: Exception) {
                    Toast.makeText(context, "B\u00fasqueda por voz no disponible en este dispositivo", Toast.LENGTH_SHORT).show()
                }
                Unit
            }
            26 -> {
                val item = first as MediaItem
                // The render is recorded only while the flag is true, so calls made while it is
                // false leave no record.
                if ((second as MutableState<Boolean>).value) {
                    MenuMetricsTracker.recordRender(item.id)
                }
                Unit
            }
            27 -> {
                val scope = first as CoroutineScope
                val dao = second as WatchProgressDao
                // Starts a coroutine built with id 14 around the DAO on the IO dispatcher, in the
                // given scope.
                scope.launch(Dispatchers.IO, block = `MagnifierNode$onAttach$1`(dao, null, 14) as suspend CoroutineScope.() -> Unit)
                Unit
            }
            else -> {
                // Same rule as branch 26, keyed by the entity's mediaId instead of a MediaItem id.
                val entity = first as WatchProgressEntity
                if ((second as MutableState<Boolean>).value) {
                    MenuMetricsTracker.recordRender(entity.mediaId)
                }
                Unit
            }
        }
    }
}
