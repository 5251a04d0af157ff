/*
 * Implements one two-argument function object whose behavior is picked per instance by
 * `$r8$classId`, so a single class serves many unrelated callbacks: composable restart blocks,
 * subcomposition measure blocks, a scroll step, a grid cell calculator, a slot-removal visitor, a
 * text-field context-menu builder, a streaming-session resolver and two full dialog bodies. Each
 * instance captures two values in `f$0` and `f$1`, set once by a constructor, and invoke casts
 * those values and its two arguments to whatever types the chosen branch expects. Branch 3 builds
 * a branch 4 instance and subcomposes it, so those two branches work as a pair. A classId that
 * does not match the captured values makes the first cast throw ClassCastException.
 */
package androidx.compose.foundation

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build

import androidx.activity.`ComponentActivity$$ExternalSyntheticLambda0`
import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.internal.InlineClassHelperKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.HorizontalAlignElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutItemProvider
import androidx.compose.foundation.lazy.layout.LazyLayoutKt
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasurePolicy
import androidx.compose.foundation.lazy.layout.LazyLayoutMeasureScopeImpl
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.`BasicTextFieldKt$$ExternalSyntheticLambda2`
import androidx.compose.foundation.text.contextmenu.ProcessTextApi23Impl
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuData
import androidx.compose.foundation.text.contextmenu.internal.DefaultTextContextMenuDropdownProvider_androidKt
import androidx.compose.foundation.text.contextmenu.internal.TextContextMenuHelperApi28
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviors_androidKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.`BroadcastFrameClock$withFrameNanos$2$1`
import androidx.compose.runtime.ComposeNodeLifecycleCallback
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.`Latch$await$2$2`
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.RecomposeScopeImpl
import androidx.compose.runtime.`Recomposer$$ExternalSyntheticLambda0`
import androidx.compose.runtime.RememberObserverHolder
import androidx.compose.runtime.ReusableRememberObserverHolder
import androidx.compose.runtime.SlotWriter
import androidx.compose.runtime.SnapshotStateKt__DerivedStateKt
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.collection.MutableVector
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusTraversalKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.input.key.Key_androidKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.text.ParagraphKt
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda0`
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.room.RoomDatabase
import androidx.room.`RoomDatabase$closeBarrier$1`
import androidx.sqlite.SQLite
import androidx.tv.material3.TextKt

import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.MainActivityExternalSyntheticLambda100
import com.melritix.flipegramtv.MainActivityExternalSyntheticLambda21
import com.melritix.flipegramtv.MainActivityOnCreate1Lambda
import com.melritix.flipegramtv.NewChannelAnnouncement
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.telemetry.GlobalAnnouncement
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.ui.components.InsufficientStorageInfo
import com.melritix.flipegramtv.ui.components.SimilarTitlesRowKt
import com.melritix.flipegramtv.ui.detail.MovieDetailScreenKtExternalSyntheticLambda2
import com.melritix.flipegramtv.ui.detail.MovieDetailScreenKtMovieDetailScreen9Lambda1
import com.melritix.flipegramtv.ui.home.XuperTvHomeScreenKt
import com.melritix.flipegramtv.ui.home.XuperTvHomeScreenKtExternalSyntheticLambda135
import com.melritix.flipegramtv.ui.home.XuperTvHomeScreenKtPrivacyDialog1Lambda1

import fi.iki.elonen.NanoHTTPD

import kotlin.ResultKt
import kotlin.jvm.internal.Ref
import kotlin.math.MathKt

import kotlinx.coroutines.CoroutineScope

import okio.`FileSystem$$ExternalSyntheticOutline2`

// Shared two-argument lambda; `$r8$classId` selects which body runs.
class CanvasKtExternalSyntheticLambda0 : Function2<Any?, Any?, Any?> {
    /**
     * Chooses the branch of invoke. Values 0 through 20 each have their own branch, and any other
     * value falls through to the expired-access dialog branch at the end. It is set only by the
     * constructors and never changes afterwards.
     */
    @JvmField
    val `$r8$classId`: Int

    /**
     * First captured value, paired with `f$1` below. Their types depend on the classId. For
     * example, branch 0 needs a Modifier and a draw lambda, branch 3 a MeasurePolicy and a
     * ComposableLambdaImpl, and branch 5 a GridCells and an Arrangement.Horizontal. Branch 20 is
     * the exception to the usual order: its list sits in `f$1` and its Modifier in `f$0`.
     */
    @JvmField
    val `f$0`: Any?

    @JvmField
    val `f$1`: Any?

    // The trailing int only tells this constructor apart from the others.
    constructor(list: List<*>, modifier: Modifier, marker: Int) {
        // This constructor always produces a branch 20 instance. The list goes into `f$1` and the
        // modifier into `f$0`, which is exactly where branch 20 reads them back, so swapping these
        // two assignments would break its casts.
        `$r8$classId` = 20
        `f$1` = list
        `f$0` = modifier
    }

    /**
     * The meaning of p1 and p2 depends on the branch. Composable branches get a Composer and an
     * Int of changed flags. Measure branches get a SubcomposeMeasureScope and Constraints. Branch
     * 2 gets only a Float, and branch 13 gets a builder scope and a Context. Most branches return
     * Unit. Branches 3 and 7 return what their measure policy returns, branch 5 returns the arrays
     * it built, and branch 16 returns resolveSession's result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (`$r8$classId`) {
            // Branch 0 calls Canvas again with the captured modifier and draw block. The
            // changed-flags value goes through updateChangedFlags, and p2 is not read. Branches 1,
            // 10, 11, 12, 18, 19 and 20, and the final else, follow the same shape: re-call one
            // composable with the captured arguments and return Unit.
            0 -> {
                val modifier = `f$0` as Modifier
                val onDraw = `f$1` as Function1<*, *>
                // Only the Composer is needed here, because the flags passed on are built from a
                // constant rather than from p2.
                val composer = p1 as Composer
                ImageKt.Canvas(Updater.updateChangedFlags(7), composer, modifier, onDraw)
                Unit
            }
            // Branch 1 has the captured ContextMenuScope draw its content using the captured
            // colors.
            1 -> {
                val scope = `f$0` as ContextMenuScope
                val colors = `f$1` as ContextMenuColors
                val composer = p1 as Composer
                scope.`Content$foundation`(colors, composer, Updater.updateChangedFlags(1))
                Unit
            }
            // Branch 2 is one scroll step. p1 is an absolute target offset, and the FloatRef
            // remembers the offset actually reached so far, so only the difference from that point
            // is handed to scrollBy.
            2 -> {
                val previousValue = `f$0` as Ref.FloatRef
                val scrollScope = `f$1` as ScrollScope
                val newOffset = p1 as Float
                val previous = previousValue.element
                // scrollBy returns the distance it consumed, and that is added to the previous
                // offset. Example: previous 10 and p1 25 give scrollBy(15). If all 15 is consumed,
                // element becomes 25. If scrolling stops at an edge after 5, element becomes 15,
                // so the next step measures its delta from where scrolling really got to rather
                // than from the requested 25.
                previousValue.element = scrollScope.scrollBy(newOffset - previous) + previous
                Unit
            }
            // Branch 3 measures a box-with-constraints layout. The incoming constraints are
            // wrapped in a BoxWithConstraintsScopeImpl so the content can read them. The content
            // is then composed during measurement through subcompose, and the resulting
            // measurables are handed to the captured measure policy.
            3 -> {
                val measurePolicy = `f$0` as MeasurePolicy
                val content = `f$1` as ComposableLambdaImpl
                val scope = p1 as SubcomposeMeasureScope
                val constraints = p2 as Constraints
                // The scope is rebuilt on every measure pass, so the content always sees the
                // constraints of the current pass.
                val boxScope = BoxWithConstraintsScopeImpl(scope, constraints.value)
                // Using Unit as the slot id means every measure pass subcomposes into the same
                // slot, so the content is recomposed in place rather than composed afresh each
                // time.
                val slotId = Unit
                // Creates the branch 4 partner through the (first, classId, second) constructor.
                // That stores content in `f$0` and boxScope in `f$1`, the order branch 4 casts
                // them back in.
                val contentLambda = CanvasKtExternalSyntheticLambda0(content, 4, boxScope)
                // The policy's result becomes invoke's return value, which is what the subcompose
                // layout uses as its measure result.
                measurePolicy.measure_3p2s80s(scope,
                        scope.subcompose(slotId, ComposableLambdaImpl(-431986394, contentLambda, true)),
                        constraints.value)
            }
            // Branch 4 is the composable body run inside the subcomposition created by branch 3.
            // It invokes the captured content with the box scope as its first argument.
            4 -> {
                val content = `f$0` as ComposableLambdaImpl
                val boxScope = `f$1` as BoxWithConstraintsScopeImpl
                val composer = p1 as Composer
                val changed = p2 as Int
                // A value of 2 in the low two bits of changed is how the caller reports that
                // nothing changed. shouldExecute combines that check with the lowest bit and
                // decides whether to run the body or skip the whole group.
                val needsUpdate = (changed and 3) != 2
                val composerImpl = composer as ComposerImpl
                if (composerImpl.shouldExecute(changed and 1, needsUpdate)) {
                    content.invoke(boxScope, composerImpl, 0)
                } else {
                    // Skipping keeps the content composed last time in place instead of running it
                    // again. The same skip pattern appears in branches 6, 8, 9, 15 and 17.
                    composerImpl.skipToGroupEnd()
                }
                Unit
            }
            // Branch 5 computes cell widths and their start offsets across the width of a vertical
            // grid, from the density and the parent's constraints.
            5 -> {
                val cells = `f$0` as GridCells
                val horizontalArrangement = `f$1` as Arrangement.Horizontal
                val density = p1 as Density
                val constraints = p2 as Constraints
                // A max width of Int.MAX_VALUE means the parent imposed no bound. There is then no
                // finite width to divide among cells, so an IllegalArgumentException is raised
                // here instead.
                if (Constraints.getMaxWidth_impl(constraints.value) == Int.MAX_VALUE) {
                    InlineClassHelperKt.throwIllegalArgumentException("LazyVerticalGrid's width should be bound by parent.")
                }
                val maxWidth = Constraints.getMaxWidth_impl(constraints.value)
                // The arrangement's spacing is converted to whole pixels first, so
                // calculateCrossAxisCellSizes divides the width with the gaps already accounted
                // for.
                val sizeList = cells.calculateCrossAxisCellSizes(density, maxWidth,
                        density.roundToPx_0680j_4(horizontalArrangement.getSpacing_D9Ej5fM()))
                val size = sizeList.size
                val cellSizes = IntArray(size)
                val count = sizeList.size
                var index = 0
                var position = 0
                // Copies the returned list of Numbers into an IntArray of the same length. index
                // and position advance together, so the slots match one for one. Example: sizes
                // [100, 100, 100] become cellSizes [100, 100, 100]. An empty list gives two empty
                // arrays.
                while (index < count) {
                    val item = sizeList.get(index)
                    index++
                    cellSizes[position] = (item as Number).toInt()
                    position++
                }
                // Has the same length as cellSizes, so arrange can write one offset per cell.
                val cellOffsets = IntArray(size)
                // arrange writes each cell's start x into cellOffsets, always laying out left to
                // right here regardless of the real layout direction. Example: for an arrangement
                // that packs cells from the start with 10px gaps, sizes [100, 100, 100] give
                // offsets [0, 110, 220].
                horizontalArrangement.arrange(density, maxWidth, cellSizes, LayoutDirection.Ltr, cellOffsets)
                // Both arrays are returned together inside a WeakCache, sizes first and offsets
                // last.
                WeakCache(cellSizes, 7, cellOffsets)
            }
            // Branch 6 composes the content of one lazy-layout item. The item provider is read
            // fresh on each run, and the cached index is checked against the item's key before use
            // because the list may have changed since the index was cached.
            6 -> {
                val factory = `f$0` as LazyLayoutItemContentFactory
                val cachedContent = `f$1` as LazyLayoutItemContentFactory.CachedItemContent
                val composer = p1 as Composer
                val changed = p2 as Int
                val needsUpdate = (changed and 3) != 2
                val composerImpl = composer as ComposerImpl
                if (composerImpl.shouldExecute(changed and 1, needsUpdate)) {
                    val itemProvider = factory.itemProvider.invoke() as LazyLayoutItemProvider
                    // The cached index is only a first guess. The key is what identifies the item.
                    var index = cachedContent.index
                    val key = cachedContent.key
                    // Example: the cached index is 3 with key "b", but the list now holds 3 items,
                    // so index 3 is out of range and getIndex("b") is asked. If "b" now sits at 1,
                    // both index and the cached index become 1. If the key is gone, getIndex
                    // returns -1 and the cached index keeps its old value.
                    if (index >= itemProvider.itemCount || !itemProvider.getKey(index).equals(key)) {
                        index = itemProvider.getIndex(key)
                        if (index != -1) {
                            cachedContent.index = index
                        }
                    }
                    // With an index of -1 the item is not composed at all. An empty replace group
                    // with a different key is opened instead, so the single end(false) below
                    // closes whichever group was started.
                    if (index != -1) {
                        composerImpl.startReplaceGroup(-1664741271)
                        LazyLayoutKt.SkippableItem_JVlU9Rs(itemProvider, factory.saveableStateHolder, index,
                                cachedContent.key, composerImpl, 0)
                    } else {
                        composerImpl.startReplaceGroup(-1668376610)
                    }
                    composerImpl.end(false)
                    // The dispose callback kept in this slot is rebuilt only when cachedContent is
                    // a different instance or the slot is still empty. Otherwise the remembered
                    // one is reused, so the effect below does not receive a new callback on every
                    // recomposition.
                    val contentChanged = composerImpl.changedInstance(cachedContent)
                    var onDispose = composerImpl.rememberedValue()
                    if (contentChanged || onDispose === Composer.Companion.Empty) {
                        onDispose = `Recomposer$$ExternalSyntheticLambda0`(15, cachedContent)
                        composerImpl.updateRememberedValue(onDispose)
                    }
                    // DisposableEffect is keyed on the item key. Its effect restarts when the key
                    // changes, and its disposal runs when the item leaves composition.
                    Updater.DisposableEffect(key, onDispose as Function1<*, *>, composerImpl)
                } else {
                    composerImpl.skipToGroupEnd()
                }
                Unit
            }
            // Branch 7 measures a lazy layout. It wraps the item factory and the subcompose scope
            // in a LazyLayoutMeasureScopeImpl, so the measure policy measures with access to the
            // item factory, and returns the policy's result.
            7 -> {
                val factory = `f$0` as LazyLayoutItemContentFactory
                val measurePolicy = `f$1` as LazyLayoutMeasurePolicy
                val scope = p1 as SubcomposeMeasureScope
                val constraints = p2 as Constraints
                measurePolicy.measure_0kLqBqw(LazyLayoutMeasureScopeImpl(factory, scope), constraints.value)
            }
            // Branch 8 runs the captured content with the LazySaveableStateHolder as its first
            // argument, behind the same skip check as branch 4.
            8 -> {
                val content = `f$0` as ComposableLambdaImpl
                val stateHolder = `f$1` as LazySaveableStateHolder
                val composer = p1 as Composer
                val changed = p2 as Int
                val needsUpdate = (changed and 3) != 2
                val composerImpl = composer as ComposerImpl
                if (composerImpl.shouldExecute(changed and 1, needsUpdate)) {
                    // Passes 0 as the changed flags, so the content gets no hint that its inputs
                    // are unchanged.
                    content.invoke(stateHolder, composerImpl, 0)
                } else {
                    composerImpl.skipToGroupEnd()
                }
                Unit
            }
            // Branch 9 shows the default dropdown context menu for a session. The menu data is
            // read through a remembered derived state rather than by calling the provider
            // directly.
            9 -> {
                val dataProvider = `f$0` as TextContextMenuDataProvider
                val session = `f$1` as BasicTextContextMenuProvider.SessionImpl
                val composer = p1 as Composer
                val changed = p2 as Int
                val needsUpdate = (changed and 3) != 2
                val composerImpl = composer as ComposerImpl
                if (composerImpl.shouldExecute(changed and 1, needsUpdate)) {
                    // changed(dataProvider) makes a different provider replace the remembered
                    // derived state. With the same provider, the state built earlier is reused
                    // across recompositions.
                    val providerChanged = composerImpl.changed(dataProvider)
                    var dataState = composerImpl.rememberedValue()
                    if (providerChanged || dataState === Composer.Companion.Empty) {
                        // The derived state wraps a reference to the provider's data() method.
                        // Reading its value below subscribes this group, so the dropdown
                        // recomposes when the snapshot state read inside data() produces a
                        // different result.
                        dataState = SnapshotStateKt__DerivedStateKt.derivedStateOf(`RoomDatabase$closeBarrier$1`(0,
                                dataProvider, TextContextMenuDataProvider::class.java, "data",
                                "data()Landroidx/compose/foundation/text/contextmenu/data/TextContextMenuData;", 0,
                                4))
                        composerImpl.updateRememberedValue(dataState)
                    }
                    // Takes the current derived value as the TextContextMenuData shown by the
                    // dropdown.
                    DefaultTextContextMenuDropdownProvider_androidKt.DefaultTextContextMenuDropdown(session,
                            (dataState as State<*>).value as TextContextMenuData, composerImpl, 0)
                } else {
                    composerImpl.skipToGroupEnd()
                }
                Unit
            }
            // Branch 10 re-calls the dropdown with fixed session and data values and updated
            // flags, without a derived state.
            10 -> {
                val session = `f$0` as BasicTextContextMenuProvider.SessionImpl
                val data = `f$1` as TextContextMenuData
                val composer = p1 as Composer
                DefaultTextContextMenuDropdownProvider_androidKt.DefaultTextContextMenuDropdown(session, data,
                        composer, Updater.updateChangedFlags(1))
                Unit
            }
            // Branch 11 draws the helper's icon box for the captured drawable.
            11 -> {
                val helper = `f$0` as TextContextMenuHelperApi28
                val drawable = `f$1` as Drawable
                val composer = p1 as Composer
                helper.IconBox(drawable, composer, Updater.updateChangedFlags(49))
                Unit
            }
            // Branch 12 re-calls SimpleLayout with the captured modifier and content.
            12 -> {
                val modifier = `f$0` as Modifier
                val content = `f$1` as ComposableLambdaImpl
                val composer = p1 as Composer
                MathKt.SimpleLayout(modifier, content, composer, Updater.updateChangedFlags(49))
                Unit
            }
            // Branch 13 fills a text field's context menu. p1 is the menu builder and p2 the
            // Context. Text and selection are taken in transformed coordinates, because the menu
            // items work on the text as displayed.
            13 -> {
                var selectionRange: TextRange? = null
                val manager = `f$0` as TextFieldSelectionManager
                val coroutineScope = `f$1` as CoroutineScope
                val builderScope = p1 as TextContextMenuBuilderScope
                val context = p2 as Context
                val editable = manager.editable
                val transformedText = manager.`getTransformedText$foundation`()
                // text stays null when the field has no transformed text. That rules out both the
                // smart-selection path and the process-text items below.
                val text: String?
                if (transformedText != null) {
                    text = transformedText.text
                } else {
                    text = null
                }
                // With no latest selection, selectionRange stays null, which also turns off those
                // items.
                val latestSelection = manager.latestSelection
                if (latestSelection != null) {
                    // packedValue keeps the selection start in its high 32 bits and the end in its
                    // low 32 bits. Each half is mapped through originalToTransformed and packed
                    // again. Example: original 2..5, under a transformation that inserts one
                    // character before offset 2, becomes 3..6.
                    val packedValue = latestSelection.packedValue
                    val offsetMapping = manager.offsetMapping
                    val transformedPacked = ParagraphKt.TextRange(offsetMapping.originalToTransformed((packedValue shr 32).toInt()),
                            offsetMapping.originalToTransformed((packedValue and 0xffffffffL).toInt()))
                    selectionRange = TextRange(transformedPacked)
                }
                val platformSelectionBehaviors = manager.platformSelectionBehaviors
                // The default-items builder captures the manager, coroutine scope and context. It
                // is created before the branch because both paths use it: one passes it on, the
                // other invokes it directly.
                val addDefaultItems = `BasicTextFieldKt$$ExternalSyntheticLambda2`(9,
                        manager, coroutineScope, context)
                val textClassifierContext = PlatformSelectionBehaviors_androidKt.LocalTextClassifierCoroutineContext
                // The smart-selection path needs API level 28 or higher, non-null text and
                // selection, and behaviors that are a PlatformSelectionBehaviorsImpl. If any
                // condition fails, the menu falls back to the default items alone.
                if (Build.VERSION.SDK_INT >= 28 && text != null && selectionRange != null
                        && platformSelectionBehaviors != null
                        && platformSelectionBehaviors is PlatformSelectionBehaviorsImpl) {
                    // Receives the default-items builder as its last argument instead of this
                    // branch invoking it itself.
                    platformSelectionBehaviors
                            .`addSmartSelectionTextContextMenuItems_YmzfRxQ$foundation`(builderScope, text,
                            selectionRange.packedValue, addDefaultItems)
                    // Process-text items come after the smart-selection items on this path.
                    ProcessTextApi23Impl.addProcessedTextContextMenuItems_UAq72N0(builderScope, context, editable, text,
                            selectionRange.packedValue)
                } else {
                    // The fallback path always adds the default items, even when there is no text
                    // or selection.
                    addDefaultItems.invoke(builderScope)
                    // Process-text items are added only when both text and a selection exist.
                    if (text != null && selectionRange != null) {
                        ProcessTextApi23Impl.addProcessedTextContextMenuItems_UAq72N0(builderScope, context, editable,
                                text, selectionRange.packedValue)
                    }
                }
                Unit
            }
            // Branch 14 visits one slot being removed: p1 is the slot index and p2 the value
            // stored there. Lifecycle callbacks are added to a MutableVector. Reusable
            // remember-observer holders are left alone. Plain holders and recompose scopes are
            // cleared from the writer and then forgotten or released. Any other value is ignored.
            14 -> {
                val builder = `f$0` as RoomDatabase.Builder<*>
                val writer = `f$1` as SlotWriter
                val slot = p1 as Int
                if (p2 is ComposeNodeLifecycleCallback) {
                    @Suppress("UNCHECKED_CAST")
                    (builder.transactionExecutor as MutableVector<ComposeNodeLifecycleCallback>).add(p2)
                } else if (p2 !is ReusableRememberObserverHolder) {
                    if (p2 is RememberObserverHolder) {
                        // The data at this slot is removed from the writer first, and only then is
                        // the holder passed to forgetting.
                        Updater.removeData(writer, slot, p2)
                        builder.forgetting(p2)
                    } else if (p2 is RecomposeScopeImpl) {
                        // A recompose scope is likewise removed from the writer before release is
                        // called on it.
                        Updater.removeData(writer, slot, p2)
                        p2.release()
                    }
                }
                Unit
            }
            // Branch 15 draws the new-channel announcement dialog: a rounded, bordered box of
            // fixed width holding a column. The column contains a header row, a message, one row
            // per new channel, a footer line and an accept button aligned to the end, which
            // receives focus once the dialog appears.
            15 -> {
                val rectangleShape = ColorKt.RectangleShape
                val modifierCompanion = Modifier.Companion
                // Only the channel list of the captured announcement is used.
                val newChannels = (`f$0` as NewChannelAnnouncement).newChannels
                val activity = `f$1` as MainActivity
                val composer = p1 as Composer
                val changed = p2 as Int
                val isExternalPlayerActive = MainActivity.isExternalPlayerActive
                val start = OffsetKt.Start
                val centerVertically = Alignment.Companion.CenterVertically
                val topStart = Alignment.Companion.TopStart
                val unit = Unit
                val empty = Composer.Companion.Empty
                val needsUpdate = (changed and 3) != 2
                val composerImpl = composer as ComposerImpl
                if (composerImpl.shouldExecute(changed and 1, needsUpdate)) {
                    // Remembered values are read from slots in call order. The sequence of
                    // rememberedValue calls in this branch must therefore stay the same on every
                    // recomposition: adding, removing or reordering one call would hand each later
                    // call another value's slot.
                    val rememberedRequester = composerImpl.rememberedValue()
                    // An empty slot means first composition, so the requester comes from the m
                    // helper. Later passes get back the requester stored in that slot.
                    val focusRequester = (if (rememberedRequester === empty)
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(composerImpl) else rememberedRequester) as FocusRequester
                    var focusEffect = composerImpl.rememberedValue()
                    if (focusEffect === empty) {
                        // The effect block is stored once and captures the focus requester.
                        focusEffect = MainActivityOnCreate1Lambda(focusRequester, null, 0)
                        composerImpl.updateRememberedValue(focusEffect)
                    }
                    // LaunchedEffect keyed on Unit starts once, when the dialog enters
                    // composition, and is not restarted by recomposition. Its block is the
                    // remembered lambda built from the focus requester.
                    Updater.LaunchedEffect(composerImpl, unit, focusEffect as Function2<*, *, *>)
                    // Modifier order matters here. The width of 480 comes first, then the clip to
                    // 18-radius corners, the background drawn inside that clip, and a 1.5 border
                    // in the accent color at 60% alpha. Padding of 26 comes last, so the content
                    // sits inside the border.
                    val dialogModifier = OffsetKt.padding_3ABfNKs(ImageKt.border_xT4_qwU(ImageKt.background_bw27NRU(ClipKt.clip(SizeKt.width_3ABfNKs(modifierCompanion,
                            480.0f), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(18.0f)),
                            ColorKt.Color(4279440671L), rectangleShape), 1.5f,
                            Color.`copy_wmQWz5c$default`(ColorKt.Color(4278248959L), 0.6f),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(18.0f)), 26.0f)
                    // The box aligns its child to the top start and does not propagate minimum
                    // constraints.
                    val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val boxKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val boxLocals = composerImpl.currentCompositionLocalScope()
                    val boxModifier = AbsoluteAlignment.materializeModifier(composerImpl, dialogModifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // Every layout node in this branch follows the same steps. First
                    // startReusableNode. Then createNode when the composer is inserting for the
                    // first time, or useNode to reuse the existing node. Then the measure policy,
                    // composition locals, key hash and modifier are pushed through Updater. Each
                    // node must later be closed by end(true).
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    // Each set_impl pushes its value onto the current node; it must come after the
                    // node is created or reused above.
                    Updater.set_impl(composerImpl, boxPolicy, setMeasurePolicy)
                    val setCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    Updater.set_impl(composerImpl, boxLocals, setCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    Updater.init_impl(composerImpl, boxKeyHash, setCompositeKeyHash)
                    val applyOnDeactivated = ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion
                    Updater.reconcile_impl(composerImpl, applyOnDeactivated)
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    Updater.set_impl(composerImpl, boxModifier, setModifier)
                    val top = OffsetKt.Top
                    val startAlignment = Alignment.Companion.Start
                    // The inner column stacks its children from the top and aligns them to the
                    // start.
                    val columnPolicy = ColumnKt.columnMeasurePolicy(top, startAlignment, composerImpl, 0)
                    val columnKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val columnLocals = composerImpl.currentCompositionLocalScope()
                    val columnModifier = AbsoluteAlignment.materializeModifier(composerImpl, modifierCompanion)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, columnLocals, setCompositionLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(columnKeyHash, composerImpl, setCompositeKeyHash, composerImpl, applyOnDeactivated)
                    Updater.set_impl(composerImpl, columnModifier, setModifier)
                    // The header row centres its children vertically and holds an emoji and the
                    // title.
                    val headerRowPolicy = RowKt.rowMeasurePolicy(start, centerVertically, composerImpl, 48)
                    val headerRowKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val headerRowLocals = composerImpl.currentCompositionLocalScope()
                    val headerRowModifier = AbsoluteAlignment.materializeModifier(composerImpl, modifierCompanion)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, headerRowPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, headerRowLocals, setCompositionLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(headerRowKeyHash, composerImpl, setCompositeKeyHash, composerImpl, applyOnDeactivated)
                    Updater.set_impl(composerImpl, headerRowModifier, setModifier)
                    // Fixed emoji at 24sp. Its color is 0L, so no explicit color is passed.
                    TextKt.Text_fLXpl1I("\u2728", null, 0L, ResultKt.getSp(24), null, null, 0L, null, 0L, 0, false,
                            0, null, null, composerImpl, 3078, 0, 65526)
                    OffsetKt.Spacer(composerImpl, SizeKt.width_3ABfNKs(modifierCompanion, 10.0f))
                    val blackWeight = FontWeight.Black
                    val titleSize = ResultKt.getSp(19)
                    val white = Color.White
                    // Title text in white at 19sp, with the heaviest font weight.
                    TextKt.Text_fLXpl1I("\u00a1Nuevo Contenido en NovaTV!", null, white, titleSize, blackWeight, null, 0L, null,
                            0L, 0, false, 0, null, null, composerImpl, 200070, 0, 65490)
                    `FileSystem$$ExternalSyntheticOutline2`.m(composerImpl, true, modifierCompanion, 14.0f, composerImpl)
                    // Exactly one new channel picks the singular sentence. Any other count,
                    // including zero, picks the plural one. The text is 85% white at 14sp with a
                    // 20sp line height.
                    TextKt.Text_fLXpl1I(if (newChannels.size == 1)
                        "Se ha a\u00f1adido un nuevo canal oficial para enriquecer tu cat\u00e1logo:"
                    else "Se han a\u00f1adido nuevos canales oficiales a la plataforma:", null,
                            Color.`copy_wmQWz5c$default`(white, 0.85f), ResultKt.getSp(14), null, null, 0L, null,
                            ResultKt.getSp(20), 0, false, 0, null, null, composerImpl, 3456, 6, 64498)
                    OffsetKt.Spacer(composerImpl, SizeKt.height_3ABfNKs(modifierCompanion, 14.0f))
                    // The channel list column puts 8 units of space between rows and aligns them
                    // to the start.
                    val channelListPolicy = ColumnKt.columnMeasurePolicy(Arrangement.SpacedAligned(8.0f,
                            `SaversKt$$ExternalSyntheticLambda0`(2)), startAlignment, composerImpl, 6)
                    val channelListKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val channelListLocals = composerImpl.currentCompositionLocalScope()
                    val channelListModifier = AbsoluteAlignment.materializeModifier(composerImpl, modifierCompanion)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, channelListPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, channelListLocals, setCompositionLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(channelListKeyHash, composerImpl, setCompositeKeyHash, composerImpl, applyOnDeactivated)
                    Updater.set_impl(composerImpl, channelListModifier, setModifier)
                    // A replace group wraps the loop, so a changing number of channel rows
                    // recomposes as one unit. end(false) after the loop closes it.
                    composerImpl.startReplaceGroup(-135419210)
                    val channelCount = newChannels.size
                    var channelIndex = 0
                    // One row per entry of the channel list, walked by index. Each row opens a
                    // node and closes it with end(true) at the end of its iteration, so opens and
                    // closes stay balanced.
                    while (channelIndex < channelCount) {
                        val item = newChannels.get(channelIndex)
                        channelIndex++
                        val channel = item as ManagedChannel
                        // Each row fills the width, is clipped to 10-radius corners, gets a white
                        // background at 8% alpha, and has 14 horizontal and 10 vertical padding.
                        val channelRowModifier = OffsetKt.padding_VpY3zN4(ImageKt.background_bw27NRU(ClipKt.clip(SizeKt.fillMaxWidth(modifierCompanion,
                                1.0f), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f)),
                                Color.`copy_wmQWz5c$default`(Color.White, 0.08f), rectangleShape), 14.0f, 10.0f)
                        val channelRowPolicy = RowKt.rowMeasurePolicy(start, centerVertically, composerImpl, 48)
                        val channelRowKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                        val channelRowLocals = composerImpl.currentCompositionLocalScope()
                        val channelRowMaterialized = AbsoluteAlignment.materializeModifier(composerImpl, channelRowModifier)
                        val channelRowConstructor = ComposeUiNode.Companion.Constructor
                        composerImpl.startReusableNode()
                        if (composerImpl.inserting) {
                            composerImpl.createNode(channelRowConstructor)
                        } else {
                            composerImpl.useNode()
                        }
                        Updater.set_impl(composerImpl, channelRowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                        Updater.set_impl(composerImpl, channelRowLocals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                        Updater.init_impl(composerImpl, channelRowKeyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                        Updater.reconcile_impl(composerImpl, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
                        Updater.set_impl(composerImpl, channelRowMaterialized, ComposeUiNode.Companion.SetModifier)
                        // The leading emoji depends on isForum: one glyph when it is true, a
                        // different one otherwise.
                        TextKt.Text_fLXpl1I(if (channel.isForum) "\ud83d\udcfa" else "\ud83c\udfac", null, 0L,
                                ResultKt.getSp(18), null, null, 0L, null, 0L, 0, false, 0, null, null, composerImpl, 3072,
                                0, 65526)
                        OffsetKt.Spacer(composerImpl, SizeKt.width_3ABfNKs(modifierCompanion, 10.0f))
                        val channelName = channel.name
                        val accent = ColorKt.Color(4278248959L)
                        val boldWeight = FontWeight.Bold
                        // Channel name in the accent color, bold, at 15sp.
                        TextKt.Text_fLXpl1I(channelName, null, accent, ResultKt.getSp(15), boldWeight, null, 0L, null, 0L, 0,
                                false, 0, null, null, composerImpl, 200064, 0, 65490)
                        composerImpl.end(true)
                    }
                    // end(false) closes the replace group and the following end(true) closes the
                    // channel list column, matching the two opens before the loop.
                    composerImpl.end(false)
                    composerImpl.end(true)
                    OffsetKt.Spacer(composerImpl, SizeKt.height_3ABfNKs(modifierCompanion, 16.0f))
                    val footerWhite = Color.White
                    // Footer hint in white at 65% alpha, 12sp.
                    TextKt.Text_fLXpl1I("Ya puedes activarlo desde el Selector de Canales o disfrutarlo en tu cat\u00e1logo.",
                            null, Color.`copy_wmQWz5c$default`(footerWhite, 0.65f), ResultKt.getSp(12), null, null, 0L, null,
                            0L, 0, false, 0, null, null, composerImpl, 3462, 0, 65522)
                    OffsetKt.Spacer(composerImpl, SizeKt.height_3ABfNKs(modifierCompanion, 22.0f))
                    // This remembered Boolean state records whether the accept button has focus.
                    // It starts false and is updated by the focus-change callback below.
                    var rememberedFocused = composerImpl.rememberedValue()
                    if (rememberedFocused === empty) {
                        rememberedFocused = Updater.`mutableStateOf$default`(false)
                        composerImpl.updateRememberedValue(rememberedFocused)
                    }
                    val acceptFocused = rememberedFocused as MutableState<*>
                    val endAlignment = Alignment.Companion.End
                    // The accept button aligns to the end of the column and takes the shared focus
                    // requester, so the launched effect focuses this button. Its background is
                    // white while focused and the accent color otherwise.
                    val acceptBackground = ImageKt.background_bw27NRU(ClipKt.clip(FocusTraversalKt.focusRequester(HorizontalAlignElement(endAlignment),
                            focusRequester), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f)),
                            if (!(acceptFocused.value as Boolean)) ColorKt.Color(4278248959L) else footerWhite, rectangleShape)
                    // The click handler is rebuilt only when a different activity instance
                    // arrives; otherwise the remembered one is reused. The key handler below
                    // follows the same rule.
                    val activityChanged = composerImpl.changedInstance(activity)
                    var onAccept = composerImpl.rememberedValue()
                    if (activityChanged || onAccept === empty) {
                        onAccept = `ComponentActivity$$ExternalSyntheticLambda0`(activity, 2)
                        composerImpl.updateRememberedValue(onAccept)
                    }
                    val acceptClickable = ImageKt.`clickable_oSLSa3U$default`(acceptBackground, false, null, onAccept as Function0<*>,
                            15)
                    var onAcceptFocusChanged = composerImpl.rememberedValue()
                    if (onAcceptFocusChanged === empty) {
                        onAcceptFocusChanged = MainActivityExternalSyntheticLambda100(acceptFocused, 9)
                        composerImpl.updateRememberedValue(onAcceptFocusChanged)
                    }
                    // onFocusChanged sits before focusable in the chain, so it observes that
                    // focusable's focus and writes it into acceptFocused.
                    val acceptFocusable = ImageKt.`focusable$default`(FocusTraversalKt.onFocusChanged(acceptClickable,
                            onAcceptFocusChanged as Function1<*, *>), false, null, 3)
                    val activityChangedForKeys = composerImpl.changedInstance(activity)
                    var onAcceptKeyEvent = composerImpl.rememberedValue()
                    if (activityChangedForKeys || onAcceptKeyEvent === empty) {
                        onAcceptKeyEvent = `BroadcastFrameClock$withFrameNanos$2$1`(3, activity)
                        composerImpl.updateRememberedValue(onAcceptKeyEvent)
                    }
                    // Key events are handled on the focused button before the outer padding of 24
                    // by 10 is applied.
                    val acceptModifier = OffsetKt.padding_VpY3zN4(Key_androidKt.onKeyEvent(acceptFocusable,
                            onAcceptKeyEvent as Function1<*, *>), 24.0f, 10.0f)
                    val acceptBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val acceptBoxKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val acceptBoxLocals = composerImpl.currentCompositionLocalScope()
                    val acceptBoxModifier = AbsoluteAlignment.materializeModifier(composerImpl, acceptModifier)
                    val acceptBoxConstructor = ComposeUiNode.Companion.Constructor
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(acceptBoxConstructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, acceptBoxPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composerImpl, acceptBoxLocals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.init_impl(composerImpl, acceptBoxKeyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composerImpl, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
                    Updater.set_impl(composerImpl, acceptBoxModifier, ComposeUiNode.Companion.SetModifier)
                    val acceptTextColor = ColorKt.Color(4278914064L)
                    val acceptWeight = FontWeight.Black
                    // Button label, bold black weight at 14sp, in a fixed dark color.
                    TextKt.Text_fLXpl1I("Aceptar", null, acceptTextColor, ResultKt.getSp(14), acceptWeight, null, 0L, null, 0L, 0,
                            false, 0, null, null, composerImpl, 200070, 0, 65490)
                    `FileSystem$$ExternalSyntheticOutline2`.m(composerImpl, true, true, true)
                } else {
                    // Skipping keeps the whole dialog as composed last time.
                    composerImpl.skipToGroupEnd()
                }
                unit
            }
            // Branch 16 hands the captured server, the HTTP session and two Ints from p1 and p2 to
            // LocalStreamingServerV2.resolveSession, returning its result unchanged.
            16 -> LocalStreamingServerV2.resolveSession(`f$0` as LocalStreamingServerV2,
                    `f$1` as NanoHTTPD.IHTTPSession, p1 as Int, p2 as Int)
            // Branch 17 draws the warning shown when no channel is selected. It has two buttons:
            // exit without saving, which calls the captured onExit, and keep choosing, which gets
            // focus first. dialogState is passed to the click and key handlers of both buttons.
            17 -> {
                val onExit = `f$0` as Function0<*>
                val dialogState = `f$1` as MutableState<*>
                val composer = p1 as Composer
                val changed = p2 as Int
                val unit = Unit
                val needsUpdate = (changed and 3) != 2
                val skipFlag = changed and 1
                val composerImpl = composer as ComposerImpl
                if (composerImpl.shouldExecute(skipFlag, needsUpdate)) {
                    // Two focus requesters come from two separate slots, read in this fixed order.
                    // The first belongs to the continue button and the second to the exit button.
                    val rememberedContinue = composerImpl.rememberedValue()
                    val empty = Composer.Companion.Empty
                    val continueRequester = (if (rememberedContinue === empty)
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(composerImpl) else rememberedContinue) as FocusRequester
                    val rememberedExit = composerImpl.rememberedValue()
                    val exitRequester = (if (rememberedExit === empty)
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(composerImpl) else rememberedExit) as FocusRequester
                    var focusEffect = composerImpl.rememberedValue()
                    if (focusEffect === empty) {
                        // The one-time focus effect captures the continue requester, so that
                        // button is the one focused when the dialog opens.
                        focusEffect = XuperTvHomeScreenKtPrivacyDialog1Lambda1(continueRequester, null, 3)
                        composerImpl.updateRememberedValue(focusEffect)
                    }
                    Updater.LaunchedEffect(composerImpl, unit, focusEffect as Function2<*, *, *>)
                    val modifierCompanion = Modifier.Companion
                    val clipped = ClipKt.clip(SizeKt.width_3ABfNKs(modifierCompanion, 480.0f),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(16.0f))
                    val dialogBackground = ColorKt.Color(4280164398L)
                    val rectangleShape = ColorKt.RectangleShape
                    // Same layering as the announcement dialog: width, clip, background, a 1.0
                    // border at 60% alpha, then padding of 24 inside.
                    val dialogModifier = OffsetKt.padding_3ABfNKs(ImageKt.border_xT4_qwU(ImageKt.background_bw27NRU(clipped,
                            dialogBackground, rectangleShape), 1.0f, Color.`copy_wmQWz5c$default`(ColorKt.Color(4293870660L), 0.6f),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(16.0f)), 24.0f)
                    val topStart = Alignment.Companion.TopStart
                    val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val boxKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val boxLocals = composerImpl.currentCompositionLocalScope()
                    val boxModifier = AbsoluteAlignment.materializeModifier(composerImpl, dialogModifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    Updater.set_impl(composerImpl, boxPolicy, setMeasurePolicy)
                    val setCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    Updater.set_impl(composerImpl, boxLocals, setCompositionLocals)
                    val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    Updater.init_impl(composerImpl, boxKeyHash, setCompositeKeyHash)
                    val applyOnDeactivated = ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion
                    Updater.reconcile_impl(composerImpl, applyOnDeactivated)
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    Updater.set_impl(composerImpl, boxModifier, setModifier)
                    val columnPolicy = ColumnKt.columnMeasurePolicy(OffsetKt.Top,
                            Alignment.Companion.Start, composerImpl, 0)
                    val columnKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val columnLocals = composerImpl.currentCompositionLocalScope()
                    val columnModifier = AbsoluteAlignment.materializeModifier(composerImpl, modifierCompanion)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, columnLocals, setCompositionLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(columnKeyHash, composerImpl, setCompositeKeyHash, composerImpl, applyOnDeactivated)
                    Updater.set_impl(composerImpl, columnModifier, setModifier)
                    val boldWeight = FontWeight.Bold
                    val titleSize = ResultKt.getSp(18)
                    var foreground = Color.White
                    // Title in white at 18sp, bold.
                    TextKt.Text_fLXpl1I("\u26a0\ufe0f Ning\u00fan canal seleccionado", null, foreground, titleSize, boldWeight, null,
                            0L, null, 0L, 0, false, 0, null, null, composerImpl, 200070, 0, 65490)
                    // Body text at 14sp with a 20sp line height. The m helper call supplies its
                    // color argument.
                    TextKt.Text_fLXpl1I("Debes marcar al menos un canal para que NovaTV pueda sincronizar y reproducir contenido.\n\nPuedes seguir eligiendo o salir descartando los cambios.",
                            null, `FileSystem$$ExternalSyntheticOutline2`.m(modifierCompanion, 12.0f, composerImpl, 3439329279L),
                            ResultKt.getSp(14), null, null, 0L, null, ResultKt.getSp(20), 0, false, 0, null, null,
                            composerImpl, 3462, 6, 64498)
                    OffsetKt.Spacer(composerImpl, SizeKt.height_3ABfNKs(modifierCompanion, 20.0f))
                    val fullWidth = SizeKt.fillMaxWidth(modifierCompanion, 1.0f)
                    val endAlignment = Alignment.Companion.End
                    // The button row fills the width, pushes its buttons to the end with 12 units
                    // between them, and centres them vertically.
                    val buttonRowPolicy = RowKt.rowMeasurePolicy(Arrangement.SpacedAligned(12.0f,
                            `Arrangement$$ExternalSyntheticLambda0`(endAlignment, 0)),
                            Alignment.Companion.CenterVertically, composerImpl, 54)
                    val buttonRowKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val buttonRowLocals = composerImpl.currentCompositionLocalScope()
                    val buttonRowModifier = AbsoluteAlignment.materializeModifier(composerImpl, fullWidth)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, buttonRowPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, buttonRowLocals, setCompositionLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(buttonRowKeyHash, composerImpl, setCompositeKeyHash, composerImpl, applyOnDeactivated)
                    Updater.set_impl(composerImpl, buttonRowModifier, setModifier)
                    // Tracks whether the exit button is focused; it starts false.
                    var rememberedExitFocused = composerImpl.rememberedValue()
                    if (rememberedExitFocused === empty) {
                        rememberedExitFocused = Updater.`mutableStateOf$default`(false)
                        composerImpl.updateRememberedValue(rememberedExitFocused)
                    }
                    val exitFocused = rememberedExitFocused as MutableState<*>
                    val exitFocusTarget = FocusTraversalKt.focusRequester(modifierCompanion, exitRequester)
                    var exitFocusProperties = composerImpl.rememberedValue()
                    if (exitFocusProperties === empty) {
                        // The exit button's focus-properties block captures the continue
                        // requester, and the continue button's block captures the exit requester,
                        // so each button's focus properties refer to the other button.
                        exitFocusProperties = MovieDetailScreenKtExternalSyntheticLambda2(continueRequester, 3)
                        composerImpl.updateRememberedValue(exitFocusProperties)
                    }
                    val exitClipped = ClipKt.clip(FocusTraversalKt.focusProperties(exitFocusTarget, exitFocusProperties as Function1<*, *>),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f))
                    val backgroundAlpha: Float
                    // Example: when focused, the exit button gets a white background at 25% alpha,
                    // a 2.0 border and a full-white border color. When unfocused, the background
                    // is at 10%, the border is 1.0 and the border color is white at 30%.
                    if (exitFocused.value as Boolean) {
                        backgroundAlpha = 0.25f
                    } else {
                        backgroundAlpha = 0.1f
                    }
                    val exitBackground = ImageKt.background_bw27NRU(exitClipped, Color.`copy_wmQWz5c$default`(foreground, backgroundAlpha),
                            rectangleShape)
                    val exitBorderWidth = if (exitFocused.value as Boolean) 2.0f else 1.0f
                    // `white` always ends up holding the full white value and is used for the exit
                    // label and the continue border. Only `foreground`, used for the exit border,
                    // is dimmed, and only when the button is unfocused.
                    val white: Long
                    if (exitFocused.value as Boolean) {
                        white = foreground
                    } else {
                        val dimmed = Color.`copy_wmQWz5c$default`(foreground, 0.3f)
                        white = foreground
                        foreground = dimmed
                    }
                    val exitBordered = ImageKt.border_xT4_qwU(exitBackground, exitBorderWidth, foreground,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f))
                    // changed(onExit) compares by equality, unlike the changedInstance checks used
                    // for the activity in branch 15. A new but equal onExit therefore keeps the
                    // remembered handlers.
                    val exitChanged = composerImpl.changed(onExit)
                    var onExitClick = composerImpl.rememberedValue()
                    if (exitChanged || onExitClick === empty) {
                        // The click handler captures both onExit and dialogState.
                        onExitClick = XuperTvHomeScreenKtExternalSyntheticLambda135(onExit, dialogState, 1)
                        composerImpl.updateRememberedValue(onExitClick)
                    }
                    val exitClickable = ImageKt.`clickable_oSLSa3U$default`(exitBordered, false, null, onExitClick as Function0<*>,
                            15)
                    var onExitFocusChanged = composerImpl.rememberedValue()
                    if (onExitFocusChanged === empty) {
                        onExitFocusChanged = MainActivityExternalSyntheticLambda100(exitFocused, 21)
                        composerImpl.updateRememberedValue(onExitFocusChanged)
                    }
                    val exitFocusable = SQLite.`tvSoundFeedback$default`(ImageKt.`focusable$default`(FocusTraversalKt.onFocusChanged(exitClickable,
                            onExitFocusChanged as Function1<*, *>), false, null, 3))
                    val exitChangedForKeys = composerImpl.changed(onExit)
                    var onExitKeyEvent = composerImpl.rememberedValue()
                    if (exitChangedForKeys || onExitKeyEvent === empty) {
                        // The key handler captures the same two values as the click handler and is
                        // rebuilt under the same condition.
                        onExitKeyEvent = `Latch$await$2$2`(onExit, 6, dialogState)
                        composerImpl.updateRememberedValue(onExitKeyEvent)
                    }
                    val exitModifier = OffsetKt.padding_VpY3zN4(Key_androidKt.onKeyEvent(exitFocusable,
                            onExitKeyEvent as Function1<*, *>), 16.0f, 10.0f)
                    val exitBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val exitBoxKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val exitBoxLocals = composerImpl.currentCompositionLocalScope()
                    val exitBoxModifier = AbsoluteAlignment.materializeModifier(composerImpl, exitModifier)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, exitBoxPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, exitBoxLocals, setCompositionLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(exitBoxKeyHash, composerImpl, setCompositeKeyHash, composerImpl, applyOnDeactivated)
                    Updater.set_impl(composerImpl, exitBoxModifier, setModifier)
                    val semiBoldWeight = FontWeight.SemiBold
                    // Exit label in white at 13sp, semi-bold.
                    TextKt.Text_fLXpl1I("Salir sin guardar", null, white, ResultKt.getSp(13), semiBoldWeight, null, 0L, null,
                            0L, 0, false, 0, null, null, composerImpl, 200070, 0, 65490)
                    // Closes the exit button's node before the continue button's node is opened.
                    composerImpl.end(true)
                    var rememberedContinueFocused = composerImpl.rememberedValue()
                    if (rememberedContinueFocused === empty) {
                        rememberedContinueFocused = Updater.`mutableStateOf$default`(false)
                        composerImpl.updateRememberedValue(rememberedContinueFocused)
                    }
                    val continueFocused = rememberedContinueFocused as MutableState<*>
                    val continueFocusTarget = FocusTraversalKt.focusRequester(modifierCompanion, continueRequester)
                    var continueFocusProperties = composerImpl.rememberedValue()
                    if (continueFocusProperties === empty) {
                        continueFocusProperties = MovieDetailScreenKtExternalSyntheticLambda2(exitRequester, 4)
                        composerImpl.updateRememberedValue(continueFocusProperties)
                    }
                    val continueClipped = ClipKt.clip(FocusTraversalKt.focusProperties(continueFocusTarget, continueFocusProperties as Function1<*, *>),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f))
                    val continueIsFocused = continueFocused.value as Boolean
                    val accent = ColorKt.Color(4278248959L)
                    // The continue background is the accent color at 85% alpha when unfocused and
                    // full accent when focused. Its border is 2.0 in white when focused and 0.0
                    // otherwise.
                    val continueBordered = ImageKt.border_xT4_qwU(ImageKt.background_bw27NRU(continueClipped,
                            if (!continueIsFocused) Color.`copy_wmQWz5c$default`(accent, 0.85f) else accent, rectangleShape),
                            if (continueFocused.value as Boolean) 2.0f else 0.0f, white,
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f))
                    var onContinueClick = composerImpl.rememberedValue()
                    if (onContinueClick === empty) {
                        // Unlike the exit handlers, the continue click and key handlers capture
                        // only dialogState. They are built once and never rebuilt.
                        onContinueClick = MainActivityExternalSyntheticLambda21(dialogState, 22)
                        composerImpl.updateRememberedValue(onContinueClick)
                    }
                    val continueClickable = ImageKt.`clickable_oSLSa3U$default`(continueBordered, false, null,
                            onContinueClick as Function0<*>, 15)
                    var onContinueFocusChanged = composerImpl.rememberedValue()
                    if (onContinueFocusChanged === empty) {
                        onContinueFocusChanged = MainActivityExternalSyntheticLambda100(continueFocused, 22)
                        composerImpl.updateRememberedValue(onContinueFocusChanged)
                    }
                    val continueFocusable = SQLite.`tvSoundFeedback$default`(ImageKt.`focusable$default`(FocusTraversalKt.onFocusChanged(continueClickable,
                            onContinueFocusChanged as Function1<*, *>), false, null, 3))
                    var onContinueKeyEvent = composerImpl.rememberedValue()
                    if (onContinueKeyEvent === empty) {
                        onContinueKeyEvent = MovieDetailScreenKtMovieDetailScreen9Lambda1(dialogState, 1)
                        composerImpl.updateRememberedValue(onContinueKeyEvent)
                    }
                    val continueModifier = OffsetKt.padding_VpY3zN4(Key_androidKt.onKeyEvent(continueFocusable,
                            onContinueKeyEvent as Function1<*, *>), 16.0f, 10.0f)
                    val continueBoxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val continueBoxKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val continueBoxLocals = composerImpl.currentCompositionLocalScope()
                    val continueBoxModifier = AbsoluteAlignment.materializeModifier(composerImpl, continueModifier)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, continueBoxPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, continueBoxLocals, setCompositionLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(continueBoxKeyHash, composerImpl, setCompositeKeyHash, composerImpl, applyOnDeactivated)
                    Updater.set_impl(composerImpl, continueBoxModifier, setModifier)
                    // Continue label in black, bold, at 13sp.
                    TextKt.Text_fLXpl1I("Seguir eligiendo", null, Color.Black, ResultKt.getSp(13), boldWeight, null, 0L,
                            null, 0L, 0, false, 0, null, null, composerImpl, 200070, 0, 65490)
                    // The four closes match the four nodes still open: the continue button, the
                    // button row, the column and the dialog box, in that order.
                    composerImpl.end(true)
                    composerImpl.end(true)
                    composerImpl.end(true)
                    composerImpl.end(true)
                } else {
                    composerImpl.skipToGroupEnd()
                }
                unit
            }
            // Branch 18 re-calls the global announcement dialog with its announcement and dismiss
            // callback.
            18 -> {
                val announcement = `f$0` as GlobalAnnouncement
                val onDismiss = `f$1` as Function0<*>
                val composer = p1 as Composer
                SimilarTitlesRowKt.GlobalAnnouncementDialog(announcement, onDismiss, composer,
                        Updater.updateChangedFlags(1))
                Unit
            }
            // Branch 19 re-calls the insufficient-storage dialog with its info and dismiss
            // callback.
            19 -> {
                val info = `f$0` as InsufficientStorageInfo
                val onDismiss = `f$1` as Function0<*>
                val composer = p1 as Composer
                SimilarTitlesRowKt.InsufficientStorageDialog(info, onDismiss, composer,
                        Updater.updateChangedFlags(1))
                Unit
            }
            // Branch 20 re-calls the badges row. It casts `f$1` to the list and `f$0` to the
            // modifier because the (list, modifier, marker) constructor stored them that way.
            20 -> {
                val badges = `f$1` as List<*>
                val modifier = `f$0` as Modifier
                val composer = p1 as Composer
                ResultKt.TechBadgesRow(badges, modifier, composer, Updater.updateChangedFlags(1))
                Unit
            }
            else -> {
                // Reached by any classId outside 0 through 20. It re-calls the expired-access
                // dialog for the captured profile with its dismiss callback.
                val profile = `f$0` as UserProfile
                val onDismiss = `f$1` as Function0<*>
                val composer = p1 as Composer
                XuperTvHomeScreenKt.ExpiredAccessDialog(profile, onDismiss, composer, Updater.updateChangedFlags(1))
                Unit
            }
        }
    }

    // The third int only tells this constructor apart from the others.
    constructor(first: Any?, second: Any?, marker: Int, classId: Int) {
        // classId comes last here, and marker is never stored or read. first and second go to
        // `f$0` and `f$1` in the order given.
        `$r8$classId` = classId
        `f$0` = first
        `f$1` = second
    }

    /**
     * classId sits in the middle in this form. Branch 3 uses it to build its branch 4 partner,
     * with first in `f$0` and second in `f$1`.
     */
    constructor(first: Any?, classId: Int, second: Any?) {
        `$r8$classId` = classId
        `f$0` = first
        `f$1` = second
    }
}
