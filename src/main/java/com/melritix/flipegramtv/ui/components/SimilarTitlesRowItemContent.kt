/*
 * Supplies the content of one lazy list item in one of two forms, chosen by classId, which the
 * constructor used fixes. Form 0 draws a MediaItem through SimilarTitlesRowKt.SimilarItemCard.
 * Form 1 builds a poster tile for a TmdbCandidate inline. The list calls invoke with its item
 * scope, the item index, the Composer and change flags. The index picks an element of items and is
 * compared with the first and last positions to set up focus entry and edge rules. Callbacks and
 * focus properties live in remembered slots and are rebuilt only when their inputs change, so the
 * order of the rememberedValue calls must stay fixed.
 */
package com.melritix.flipegramtv.ui.components

import android.content.Context
import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.Modifier
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusTraversalKt
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.layout.`ContentScale$Companion`
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.emoji2.text.flatbuffer.Utf8Safe
import androidx.tv.material3.TextKt
import coil.compose.SingletonAsyncImageKt
import coil.request.ImageRequest
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbCandidate
import com.melritix.flipegramtv.ui.search.`SearchScreenKt$SearchScreen$5$5$1$2$3$1`
import kotlin.ResultKt
import kotlin.TuplesKt
import okhttp3.internal.http2.`Http2Connection$ReaderRunnable`
import okio.`FileSystem$$ExternalSyntheticOutline2`

/**
 * Lazy list item content shared by two lists: variant 0 renders a similar title card,
 * variant 1 renders a poster candidate tile.
 */
class SimilarTitlesRowItemContent : Function4<Any?, Any?, Any?, Any?, Any?> {
    /**
     * Set only by the constructors: the candidate constructor stores 1 and the media item
     * constructor stores 0. invoke takes the first branch for 0 and the second branch for any
     * other value.
     */
    val classId: Int
    /**
     * Indexed directly with the index the list passes, so the list must not report more items than
     * this holds. Elements are cast to MediaItem in form 0 and to TmdbCandidate in form 1; an
     * element of any other type throws ClassCastException.
     */
    val items: List<*>
    /**
     * Attached to the item at index 0 only, and only when it is not null.
     */
    val firstItemFocusRequester: FocusRequester?
    val onFocusStateChanged: Function1<*, *>
    /**
     * Read only to find the last index. In form 0 it is a plain List; in form 1 it is a
     * MutableState holding a List, and its value is read each time a tile composes.
     */
    val itemsState: Any?
    val upFocusRequester: FocusRequester?
    val onNavigateUp: Any?
    val onItemClick: Any?

    constructor(
        candidates: List<*>,
        firstItemFocusRequester: FocusRequester?,
        onSelect: Function1<*, *>,
        candidatesState: MutableState<*>,
        upFocusRequester: FocusRequester?,
        selectedIndex: MutableIntState,
        context: Context
    ) {
        // Candidate tile form. The fields keep their shared names, so here onNavigateUp carries
        // the selected index state and onItemClick carries the Context used to build image
        // requests.
        classId = 1
        items = candidates
        this.firstItemFocusRequester = firstItemFocusRequester
        onFocusStateChanged = onSelect
        itemsState = candidatesState
        this.upFocusRequester = upFocusRequester
        onNavigateUp = selectedIndex
        onItemClick = context
    }

    /**
     * Similar title form: every field holds what its parameter name says, and itemsState is the
     * list whose last index marks the final card.
     */
    constructor(
        items: List<*>,
        itemsState: List<*>,
        firstItemFocusRequester: FocusRequester?,
        upFocusRequester: FocusRequester?,
        onNavigateUp: Function0<*>,
        onFocusStateChanged: Function1<*, *>,
        onItemClick: Function1<*, *>
    ) {
        classId = 0
        this.items = items
        this.itemsState = itemsState
        this.firstItemFocusRequester = firstItemFocusRequester
        this.upFocusRequester = upFocusRequester
        this.onNavigateUp = onNavigateUp
        this.onFocusStateChanged = onFocusStateChanged
        this.onItemClick = onItemClick
    }

    /**
     * Always returns Unit. companion is the bare Modifier that every chain below starts from, and
     * empty is the marker rememberedValue returns for a slot that was never written.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val companion = `Modifier$Companion`.`$$INSTANCE`
        var modifier: Modifier = companion
        val empty = `Composer$Companion`.Empty
        when (classId) {
            0 -> {
                val scope = p1 as LazyItemScopeImpl
                val index = (p2 as Number).toInt()
                val it = p3 as Composer
                val changedFlags = (p4 as Number).toInt()
                val itemClick = onItemClick as Function1<*, *>
                // When the caller's flags give no verdict for the scope (the bits under mask 6 are
                // zero), the composer is asked: 4 means the scope changed, 2 means it did not. The
                // index gets 32 or 16 the same way under mask 0x30. For example, flags 0 with
                // scope and index both unchanged give dirty 2 or 16 = 18.
                var dirty = if ((changedFlags and 6) == 0) {
                    changedFlags or (if (!(it as ComposerImpl).changed(scope)) 2 else 4)
                } else {
                    changedFlags
                }
                if ((changedFlags and 0x30) == 0) {
                    dirty = dirty or (if (!(it as ComposerImpl).changed(index)) 16 else 32)
                }
                // Tracing the example: 18 masked with 0x93 stays 18, which is not 146, so the body
                // runs. The value 146 also needs the 128 bit and a clear 1 bit from the caller; 18
                // or 128 gives 146, while 147 would still run.
                val shouldCompose = (dirty and 0x93) != 146
                val composer = it as ComposerImpl
                // When shouldExecute declines, skipToGroupEnd keeps the card emitted earlier
                // instead of rebuilding it.
                if (composer.shouldExecute(dirty and 1, shouldCompose)) {
                    val item = items[index] as MediaItem
                    // Closed by the end(false) right after the card call; the branch has no early
                    // exit, so the group is always balanced.
                    composer.startReplaceGroup(1478670333)
                    val isFirst = index == 0
                    // isLast is measured against itemsState, not items. If itemsState has five
                    // elements, only index 4 is last, whatever the length of items.
                    val isLast = index == TuplesKt.getLastIndex(itemsState as List<*>)
                    if (isFirst && firstItemFocusRequester != null) {
                        modifier = FocusTraversalKt.focusRequester(modifier, firstItemFocusRequester)
                    }
                    // The focus properties function is built from upFocusRequester, isFirst and
                    // isLast with selector 0. It sits in the next remembered slot and is rebuilt
                    // when the slot is empty or any of those three values changes.
                    val tmp = composer.changed(upFocusRequester) or composer.changed(isFirst) or composer.changed(isLast)
                    var f = composer.rememberedValue()
                    if (tmp || f === empty) {
                        f = `SimilarTitlesRowKt$SimilarTitlesRow$2$2$1$2$1$1`(upFocusRequester, isFirst, isLast, 0)
                        composer.updateRememberedValue(f)
                    }
                    // Applied on top of the requester modifier, so the first card both takes entry
                    // focus and follows the edge rules.
                    val itemModifier = FocusTraversalKt.focusProperties(modifier, f as Function1<*, *>)
                    val navigateUp = onNavigateUp as Function0<*>
                    // The click action wraps itemClick and item with selector 1. It is rebuilt
                    // when either changes, so when a new item moves into this index it gets its
                    // own action.
                    val tmp8 = composer.changed(itemClick) or composer.changed(item)
                    var f2 = composer.rememberedValue()
                    if (tmp8 || f2 === empty) {
                        f2 = `SearchScreenKt$SearchScreen$5$5$1$2$3$1`(itemClick, item, 1)
                        composer.updateRememberedValue(f2)
                    }
                    // SimilarItemCard receives upFocusRequester and the navigate-up callback
                    // directly, and also the modifier that carries the focus properties.
                    SimilarTitlesRowKt.SimilarItemCard(item, upFocusRequester, navigateUp, onFocusStateChanged, f2 as Function0<*>, itemModifier, composer, 0)
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // The flag handling matches form 0 with the conditions written the other way
                // round: a changed value gives 4 or 32, an unchanged one gives 2 or 16.
                val scope = p1 as LazyItemScopeImpl
                val index = (p2 as Number).toInt()
                val it = p3 as Composer
                val changedFlags = (p4 as Number).toInt()
                val center = `Alignment$Companion`.Center
                var dirty = if ((changedFlags and 6) == 0) {
                    changedFlags or (if ((it as ComposerImpl).changed(scope)) 4 else 2)
                } else {
                    changedFlags
                }
                if ((changedFlags and 0x30) == 0) {
                    dirty = dirty or (if ((it as ComposerImpl).changed(index)) 32 else 16)
                }
                val shouldCompose = (dirty and 0x93) != 146
                val composer = it as ComposerImpl
                if (composer.shouldExecute(dirty and 1, shouldCompose)) {
                    val candidate = items[index] as TmdbCandidate
                    // Opens the tile's replace group; it is closed by the last end(false) of this
                    // branch.
                    composer.startReplaceGroup(-2136660245)
                    // The focused flag starts as false. It is created only when the slot is empty
                    // and is never rebuilt by a key. The focus callback below receives it, and the
                    // border and the hint read it.
                    var focusedValue = composer.rememberedValue()
                    if (focusedValue === empty) {
                        focusedValue = Updater.`mutableStateOf$default`(false)
                        composer.updateRememberedValue(focusedValue)
                    }
                    val isFocused = focusedValue as MutableState<*>
                    val isFirst = index == 0
                    // Reading value during composition ties this tile to that state, so replacing
                    // the list recomputes isLast. For example, with three candidates only index 2
                    // is last.
                    val isLast = index == TuplesKt.getLastIndex((itemsState as MutableState<*>).value as List<*>)
                    // Each tile is a fixed 180 by 290 dp. The first tile also gets the entry
                    // requester, when one was given.
                    val sizedModifier = SizeKt.height_3ABfNKs(SizeKt.width_3ABfNKs(modifier, 180.0f), 290.0f)
                        .then(if (isFirst && firstItemFocusRequester != null) FocusTraversalKt.focusRequester(modifier, firstItemFocusRequester) else modifier)
                    // Keyed only on isFirst and isLast, and built with selector 2 instead of the 0
                    // used in form 0.
                    val tmp = composer.changed(isFirst) or composer.changed(isLast)
                    var f = composer.rememberedValue()
                    if (tmp || f === empty) {
                        f = `SimilarTitlesRowKt$SimilarTitlesRow$2$2$1$2$1$1`(upFocusRequester, isFirst, isLast, 2)
                        composer.updateRememberedValue(f)
                    }
                    val propsModifier = FocusTraversalKt.focusProperties(sizedModifier, f as Function1<*, *>)
                    // Uses the index bits of dirty. With 32 the second test is true and the
                    // callback is rebuilt. With 16, 16 xor 48 is 32, which is not above 32, so
                    // changed(index) is never asked and the stored callback is reused. With 0, 48
                    // is above 32 and the composer decides.
                    val indexChanged = ((dirty and 0x70) xor 0x30) > 32 && composer.changed(index) || (dirty and 0x30) == 32
                    var onFocus = composer.rememberedValue()
                    if (indexChanged || onFocus === empty) {
                        // Built from the index, the focused flag and the selected index state, so
                        // it is rebuilt whenever the index changes and keeps pointing at this
                        // tile's position.
                        onFocus = `ChangePosterDialogKt$ChangePosterDialog$4$2$1$1$2$2$1$1$itemModifier$2$1`(
                            index, isFocused, onNavigateUp as MutableIntState, 1
                        )
                        composer.updateRememberedValue(onFocus)
                    }
                    // Added after focusProperties in the chain, so the focus callback sits on the
                    // same element that the requester and the properties configure.
                    val focusModifier = FocusTraversalKt.onFocusChanged(propsModifier, onFocus as Function1<*, *>)
                    val onSelect = onFocusStateChanged
                    // Rebuilt when onSelect or the candidate changes, so the click always passes
                    // the candidate now shown at this index.
                    val tmp8 = composer.changed(onSelect) or composer.changed(candidate)
                    var f2 = composer.rememberedValue()
                    if (tmp8 || f2 === empty) {
                        f2 = `Http2Connection$ReaderRunnable`(onSelect, 4, candidate)
                        composer.updateRememberedValue(f2)
                    }
                    // The order is focus chain, then clickable, then clip, then border. Clip and
                    // border share a 12 dp rounded shape. The border is 3 dp wide in the fixed
                    // focus colour while focused, and 1 dp of white at 15% alpha otherwise.
                    val cardModifier = ImageKt.border_xT4_qwU(
                        ClipKt.clip(
                            ImageKt.`clickable_oSLSa3U$default`(focusModifier, false, null, f2 as Function0<*>, 15),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0f)
                        ),
                        if (isFocused.value as Boolean) 3.0f else 1.0f,
                        if (isFocused.value as Boolean) ColorKt.Color(4278248959L)
                        else Color.`copy_wmQWz5c$default`(Color.White, 0.15f),
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0f)
                    )

                    // Outer card box
                    val topStart = `Alignment$Companion`.TopStart
                    // Every box below follows one pattern. It takes a measure policy, the
                    // composite key hash, the current locals and the materialized modifier. It
                    // then calls startReusableNode, creates a node when inserting or reuses the
                    // existing one on recomposition, and writes the policy, locals, hash and
                    // modifier into that node. Each such node is later closed with end(true).
                    val cardPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val cardHash = composer.compositeKeyHashCode.hashCode()
                    val cardLocals = composer.currentCompositionLocalScope()
                    val cardMaterialized = AbsoluteAlignment.materializeModifier(composer, cardModifier)
                    val constructor = `ComposeUiNode$Companion`.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
                    Updater.set_impl(composer, cardPolicy, setMeasurePolicy)
                    val setLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
                    Updater.set_impl(composer, cardLocals, setLocals)
                    val setHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
                    // Applied through set, so the key hash is written whenever it differs from the
                    // node's current one.
                    Updater.set_impl(composer, cardHash, setHash)
                    val applyOnDeactivated = `ComposeUiNode$Companion`.ApplyOnDeactivatedNodeAssertion
                    // Runs after the policy, locals and hash are written and before the modifier,
                    // matching the order the other boxes use.
                    Updater.reconcile_impl(composer, applyOnDeactivated)
                    val setModifier = `ComposeUiNode$Companion`.SetModifier
                    Updater.set_impl(composer, cardMaterialized, setModifier)
                    val rectangle = ColorKt.RectangleShape

                    // Poster image, or a title placeholder when there is no poster
                    if (candidate.posterUrl.length > 0) {
                        composer.startReplaceGroup(-1808017895)
                        // The request is built with the Context stored in onItemClick and a 200 ms
                        // crossfade. The image fills the whole tile, cropped, and the title is its
                        // content description.
                        SingletonAsyncImageKt.AsyncImage_gl8XCv8(
                            ImageRequest.Builder(onItemClick as Context)
                                .data(candidate.posterUrl).crossfade(200).build(), candidate.title,
                            SizeKt.FillWholeMaxSize, null, null, null, `ContentScale$Companion`.Crop, 0.0f, null,
                            0, false, null, composer, 1573248, 0, 4024
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1807315900)
                        // When there is no poster URL, a solid box fills the tile, and its centre
                        // alignment places the title in the middle.
                        val placeholderModifier = ImageKt.background_bw27NRU(
                            SizeKt.FillWholeMaxSize,
                            ColorKt.Color(4280427827L), rectangle
                        )
                        val placeholderPolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                        val placeholderHash = composer.compositeKeyHashCode.hashCode()
                        val placeholderLocals = composer.currentCompositionLocalScope()
                        val placeholderMaterialized = AbsoluteAlignment.materializeModifier(composer, placeholderModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, placeholderPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, placeholderLocals, setLocals)
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(placeholderHash, composer, setHash, composer, applyOnDeactivated)
                        Updater.set_impl(composer, placeholderMaterialized, setModifier)
                        // The title has 12 dp padding, 14 sp, bold, with text alignment value 3.
                        TextKt.Text_fLXpl1I(
                            candidate.title, OffsetKt.padding_3ABfNKs(modifier, 12.0f), Color.White,
                            ResultKt.getSp(14), FontWeight.Bold, null,
                            0L, TextAlign(3), 0L, 0, false, 0, null, null, composer, 200112, 0, 64976
                        )
                        // end(true) closes the placeholder box node and end(false) closes its
                        // replace group. This matches the single end(false) in the poster branch,
                        // so both branches leave the same depth.
                        composer.end(true)
                        composer.end(false)
                    }

                    // Media type badge
                    val boxScope = BoxScopeInstance.INSTANCE
                    // Padding comes before the clip and background, so the 8 dp margin stays
                    // outside the coloured area. The background colour is picked by isSeries, and
                    // 7 by 3 dp of inner padding surround the label.
                    val typeBadgeModifier = OffsetKt.padding_VpY3zN4(
                        ImageKt.background_bw27NRU(
                            ClipKt.clip(
                                OffsetKt.padding_3ABfNKs(boxScope.align(modifier, topStart), 8.0f),
                                RoundedCornerShapeKt.RoundedCornerShape_0680j_4(6.0f)
                            ),
                            ColorKt.Color(if (candidate.isSeries) 4286331629L else 4278355143L), rectangle
                        ), 7.0f, 3.0f
                    )
                    val typeBadgePolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val typeBadgeHash = composer.compositeKeyHashCode.hashCode()
                    val typeBadgeLocals = composer.currentCompositionLocalScope()
                    val typeBadgeMaterialized = AbsoluteAlignment.materializeModifier(composer, typeBadgeModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, typeBadgePolicy, setMeasurePolicy)
                    Updater.set_impl(composer, typeBadgeLocals, setLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(typeBadgeHash, composer, setHash, composer, applyOnDeactivated)
                    Updater.set_impl(composer, typeBadgeMaterialized, setModifier)
                    // The label is "SERIE" for series and "PELÍCULA" otherwise, white, 10 sp,
                    // extra bold.
                    TextKt.Text_fLXpl1I(
                        if (candidate.isSeries) "SERIE" else "PEL\u00cdCULA", null, Color.White, ResultKt.getSp(10),
                        FontWeight.ExtraBold, null, 0L, null, 0L, 0, false, 0, null, null, composer,
                        200064, 0, 65490
                    )
                    // Closes the type badge node, returning the composer to the card's children.
                    composer.end(true)

                    // Release year badge
                    if (candidate.releaseYear.length > 0) {
                        composer.startReplaceGroup(-1804874247)
                        // Uses the same shape, margin and clipping as the type badge, but is
                        // aligned top end, has black at 75% alpha, and has 6 by 2 dp padding.
                        val yearBadgeModifier = OffsetKt.padding_VpY3zN4(
                            ImageKt.background_bw27NRU(
                                ClipKt.clip(
                                    OffsetKt.padding_3ABfNKs(boxScope.align(modifier, `Alignment$Companion`.TopEnd), 8.0f),
                                    RoundedCornerShapeKt.RoundedCornerShape_0680j_4(6.0f)
                                ),
                                Color.`copy_wmQWz5c$default`(Color.Black, 0.75f), rectangle
                            ), 6.0f, 2.0f
                        )
                        val yearBadgePolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                        val yearBadgeHash = composer.compositeKeyHashCode.hashCode()
                        val yearBadgeLocals = composer.currentCompositionLocalScope()
                        val yearBadgeMaterialized = AbsoluteAlignment.materializeModifier(composer, yearBadgeModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, yearBadgePolicy, setMeasurePolicy)
                        Updater.set_impl(composer, yearBadgeLocals, setLocals)
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(yearBadgeHash, composer, setHash, composer, applyOnDeactivated)
                        Updater.set_impl(composer, yearBadgeMaterialized, setModifier)
                        TextKt.Text_fLXpl1I(
                            candidate.releaseYear, null, Color.White, ResultKt.getSp(10),
                            FontWeight.Bold, null, 0L, null, 0L, 0, false, 0, null, null, composer, 200064, 0,
                            65490
                        )
                        // Closes the year badge node, and the following end(false) closes the
                        // group opened in whichever branch ran.
                        composer.end(true)
                    } else {
                        composer.startReplaceGroup(-1834879829)
                    }
                    composer.end(false)

                    // Bottom caption over a gradient
                    val gradientModifier = SizeKt.fillMaxWidth(
                        boxScope.align(modifier, `Alignment$Companion`.BottomCenter), 1.0f
                    )
                    // The vertical gradient runs from transparent at the top of the strip to black
                    // at 95% alpha at the bottom, so text over the poster stays readable.
                    val colors = arrayOf(
                        Color(Color.Transparent),
                        Color(Color.`copy_wmQWz5c$default`(Color.Black, 0.95f))
                    )
                    // Padding is applied after the background, so the gradient covers the full
                    // strip and the text sits 8 dp in from its edges.
                    val captionModifier = OffsetKt.padding_VpY3zN4(
                        ImageKt.`background$default`(
                            gradientModifier,
                            Utf8Safe.`verticalGradient_8A_3gB4$default`(TuplesKt.listOf(*colors), 0.0f, 14)
                        ), 8.0f, 8.0f
                    )
                    val captionPolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val captionHash = composer.compositeKeyHashCode.hashCode()
                    val captionLocals = composer.currentCompositionLocalScope()
                    val captionMaterialized = AbsoluteAlignment.materializeModifier(composer, captionModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, captionPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, captionLocals, setLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(captionHash, composer, setHash, composer, applyOnDeactivated)
                    Updater.set_impl(composer, captionMaterialized, setModifier)
                    // The column inside the caption stacks its children from the top and aligns
                    // them to the start. It uses the bare modifier, so it takes only the space its
                    // content needs.
                    val columnPolicy = ColumnKt.columnMeasurePolicy(
                        OffsetKt.Top,
                        `Alignment$Companion`.Start, composer, 0
                    )
                    val columnHash = composer.compositeKeyHashCode.hashCode()
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnMaterialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, columnLocals, setLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(columnHash, composer, setHash, composer, applyOnDeactivated)
                    Updater.set_impl(composer, columnMaterialized, setModifier)
                    // The caption title is white, 12 sp, bold.
                    TextKt.Text_fLXpl1I(
                        candidate.title, null, Color.White, ResultKt.getSp(12), FontWeight.Bold, null,
                        0L, null, 0L, 2, false, 1, null, null, composer, 200064, 3120, 55250
                    )

                    // Selection hint shown while focused
                    if (isFocused.value as Boolean) {
                        // Reached only while the focused flag is true, adding the hint below the
                        // title. The else branch opens an empty group, so the end(false) after the
                        // if stays balanced.
                        `FileSystem$$ExternalSyntheticOutline2`.m(composer, 2007967543, companion, 4.0f, composer)
                        // The hint is a full-width strip with 4 dp rounded corners and 3 dp
                        // vertical padding. It uses the same colour value as the focused border,
                        // with the text centred by the box policy.
                        val hintModifier = OffsetKt.`padding_VpY3zN4$default`(
                            ImageKt.background_bw27NRU(
                                ClipKt.clip(
                                    SizeKt.fillMaxWidth(modifier, 1.0f),
                                    RoundedCornerShapeKt.RoundedCornerShape_0680j_4(4.0f)
                                ),
                                ColorKt.Color(4278248959L), rectangle
                            ), 0.0f, 3.0f, 1
                        )
                        val hintPolicy = BoxKt.maybeCachedBoxMeasurePolicy(center, false)
                        val hintHash = composer.compositeKeyHashCode.hashCode()
                        val hintLocals = composer.currentCompositionLocalScope()
                        val hintMaterialized = AbsoluteAlignment.materializeModifier(composer, hintModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, hintPolicy, setMeasurePolicy)
                        Updater.set_impl(composer, hintLocals, setLocals)
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(hintHash, composer, setHash, composer, applyOnDeactivated)
                        Updater.set_impl(composer, hintMaterialized, setModifier)
                        // The hint text is black, 10 sp, in the heaviest weight, so it stands out
                        // on the coloured strip.
                        TextKt.Text_fLXpl1I(
                            "SELECCIONAR [OK]", null, Color.Black, ResultKt.getSp(10), FontWeight.Black,
                            null, 0L, null, 0L, 0, false, 0, null, null, composer, 200070, 0, 65490
                        )
                        // Closes the hint box node only; the surrounding group is closed by the
                        // end(false) below.
                        composer.end(true)
                    } else {
                        composer.startReplaceGroup(1975383288)
                    }
                    // This closes the hint group. The three end(true) calls then close the column,
                    // caption and card nodes in the reverse of the order they were opened, and the
                    // last end(false) closes the tile group. Changing any emitted node without
                    // keeping this count in step unbalances the composition.
                    composer.end(false)
                    composer.end(true)
                    composer.end(true)
                    composer.end(true)
                    composer.end(false)
                } else {
                    // Skipping keeps the tile emitted earlier, including its remembered focused
                    // flag and callbacks.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
