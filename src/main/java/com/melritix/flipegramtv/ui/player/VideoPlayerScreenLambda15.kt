/*
 * Bundles several unrelated callbacks into one two-argument function whose behaviour is chosen by
 * classId, which the constructor used sets. Each constructor stores its captured values in slot0
 * to slot5, and invoke casts them back. Depending on classId it applies an audio track choice to
 * an ExoPlayer (0), forwards to the phone or QR login screen composable (1, 2), builds a channel
 * sort-order dialog directly through the Composer (3), or forwards to SimilarItemCard (any other
 * id). Slot layout differs per constructor, so a constructor and the branch that reads it must
 * always be changed together.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context
import android.view.View
import androidx.collection.`ObjectListKt$$ExternalSyntheticOutline0`
import androidx.compose.animation.core.AnimateAsStateKt
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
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
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.sqlite.SQLite
import androidx.tv.material3.TextKt
import com.melritix.flipegramtv.`MainActivity$$ExternalSyntheticLambda100`
import com.melritix.flipegramtv.`MainActivityKt$$ExternalSyntheticLambda0`
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.ui.auth.TelegramPhoneLoginScreenKt
import com.melritix.flipegramtv.ui.auth.TelegramQrLoginScreenKt
import com.melritix.flipegramtv.ui.channels.ChannelSortOrder
import com.melritix.flipegramtv.ui.components.SimilarTitlesRowKt
import com.melritix.flipegramtv.ui.home.`XuperTvHomeScreenKt$PrivacyDialog$1$1$1`
import com.melritix.flipegramtv.ui.search.`SearchScreenKt$$ExternalSyntheticLambda10`
import kotlin.ResultKt
import kotlinx.coroutines.CoroutineScope
import okio.`FileSystem$$ExternalSyntheticOutline2`

/**
 * Its fields are all read-only, so an instance only carries what it captured and can be invoked
 * any number of times; what p1 and p2 mean depends on the branch selected by classId.
 */
class VideoPlayerScreenLambda15 : Function2<Any?, Any?, Unit> {
    /**
     * Fixed at construction. The first, second and fourth constructors hard-code 0, 4 and 3; the
     * generic constructor takes it as a parameter and fills slots in the order branches 1 and 2
     * read them.
     */
    val classId: Int
    /**
     * slot0 to slot5 are untyped captures whose meaning depends on classId; invoke casts each one
     * to the type its branch expects, so a slot holding the wrong type fails with
     * ClassCastException when invoked, not when constructed.
     */
    val slot0: Any?
    val slot1: Any?
    val slot2: Any?
    val slot3: Any?
    val slot4: Any?
    val slot5: Any?

    constructor(
        player: ExoPlayer,
        onShowPinDialog: Function1<*, *>,
        selectedIndex: MutableState<*>,
        scope: CoroutineScope,
        noticeKey: MutableState<*>,
        noticeMessage: MutableState<*>
    ) {
        // Slots follow parameter order here. Branch 0 reads slot2 as a MutableState<Int?> that
        // receives p2, and slot4 and slot5 as the key and message states handed to triggerNotice.
        classId = 0
        slot0 = player
        slot1 = onShowPinDialog
        slot2 = selectedIndex
        slot3 = scope
        slot4 = noticeKey
        slot5 = noticeMessage
    }

    /**
     * Used with classId 4. Slots are filled out of parameter order so they line up with the
     * default branch: item in slot0, onFocusChanged in slot1, focusRequester in slot2, modifier in
     * slot3, onClick in slot4, onBlur in slot5. changed is accepted but not stored.
     */
    constructor(
        item: MediaItem,
        focusRequester: FocusRequester,
        onClick: Function0<*>,
        onFocusChanged: Function1<*, *>,
        onBlur: Function0<*>,
        modifier: Modifier,
        changed: Int
    ) {
        classId = 4
        slot0 = item
        slot2 = focusRequester
        slot4 = onClick
        slot1 = onFocusChanged
        slot5 = onBlur
        slot3 = modifier
    }

    /**
     * The modifier always goes to slot3 and the three callbacks to slot2, slot4 and slot5, which
     * is the layout branches 1 and 2 read back; changed is not stored.
     */
    constructor(
        first: Any?,
        second: Any?,
        firstCallback: Function<*>,
        secondCallback: Function<*>,
        thirdCallback: Function0<*>,
        modifier: Modifier,
        changed: Int,
        classId: Int
    ) {
        this.classId = classId
        slot0 = first
        slot1 = second
        slot2 = firstCallback
        slot4 = secondCallback
        slot5 = thirdCallback
        slot3 = modifier
    }

    constructor(
        scope: CoroutineScope,
        sortListState: LazyListState,
        context: Context,
        view: View,
        orderFocusKey: MutableState<*>,
        orderFeedbackKey: MutableState<*>
    ) {
        // Used for the sort dialog; scope is placed in slot3 and the list state in slot0 because
        // that is where branch 3 reads them.
        classId = 3
        slot3 = scope
        slot0 = sortListState
        slot1 = context
        slot5 = view
        slot2 = orderFocusKey
        slot4 = orderFeedbackKey
    }

    /**
     * In branch 0, p1 is an AudioTrackOption and p2 an Int. Branches 1, 2 and the default treat p1
     * as the Composer and ignore p2. Branch 3 reads p1 as the Composer and p2 as the Int changed
     * flags.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            0 -> {
                val player: ExoPlayer = slot0 as ExoPlayer
                val onShowPinDialog: (Any?) -> Unit = slot1 as (Any?) -> Unit
                val lastFeedbackMessage: MutableState<Int?> = slot2 as MutableState<Int?>
                val scope: CoroutineScope = slot3 as CoroutineScope
                val feedbackKey: MutableState<Any?> = slot4 as MutableState<Any?>
                val feedbackMessage: MutableState<Any?> = slot5 as MutableState<Any?>
                val option: AudioTrackOption = p1 as AudioTrackOption
                val message: Int = p2 as Int

                // The Int passed as p2 is written to the slot2 state before the player is touched.
                lastFeedbackMessage.value = message
                // Track selection parameters are immutable, so a copy is built with buildUpon.
                // setOverrideForType replaces any existing override for the same track type with
                // one pinning trackIndex inside the option's group, and assigning the result back
                // makes the player reselect tracks.
                player.trackSelectionParameters = player.trackSelectionParameters
                    .buildUpon()
                    .setOverrideForType(
                        TrackSelectionOverride(
                            option.trackGroup.mediaTrackGroup,
                            option.trackIndex
                        )
                    )
                    .build()
                // The notice text is built from the option's label; the key and message states
                // come from slot4 and slot5.
                triggerNotice(scope, feedbackKey, feedbackMessage, "🔊 Audio: ${option.label}")
                // Runs last, after the override and the notice, with false as its argument.
                onShowPinDialog(false)
            }

            1 -> {
                val authState: TelegramAuthState = slot0 as TelegramAuthState
                val onPhoneSubmit: (Any?) -> Unit = slot1 as (Any?) -> Unit
                val onQrLoginRequested: (Any?) -> Unit = slot2 as (Any?) -> Unit
                val onShowPhoneLogin: (Any?) -> Unit = slot4 as (Any?) -> Unit
                val onBack: () -> Unit = slot5 as () -> Unit
                val modifier: Modifier = slot3 as Modifier
                val composer: Composer = p1 as Composer

                // Pure forwarding: p2 is ignored and the changed flags passed on come from
                // updateChangedFlags(1).
                TelegramPhoneLoginScreenKt.TelegramPhoneLoginScreen(
                    authState, onPhoneSubmit, onQrLoginRequested, onShowPhoneLogin, onBack, modifier, composer,
                    Updater.updateChangedFlags(1)
                )
            }

            2 -> {
                val qrUrl: String = slot0 as String
                val authState: TelegramAuthState = slot1 as TelegramAuthState
                val onBack: () -> Unit = slot2 as () -> Unit
                val onShowPhoneLogin: () -> Unit = slot4 as () -> Unit
                val onShowPasswordLogin: () -> Unit = slot5 as () -> Unit
                val modifier: Modifier = slot3 as Modifier
                val composer: Composer = p1 as Composer

                // Same forwarding pattern as branch 1, with the QR URL string taken from slot0 and
                // the auth state from slot1.
                TelegramQrLoginScreenKt.TelegramQrLoginScreen(
                    qrUrl, authState, onBack, onShowPhoneLogin, onShowPasswordLogin, modifier, composer,
                    Updater.updateChangedFlags(1)
                )
            }

            3 -> {
                val scope: CoroutineScope = slot3 as CoroutineScope
                val sortListState: LazyListState = slot0 as LazyListState
                val context: Context = slot1 as Context
                val view: View = slot5 as View
                val orderFocusKey: MutableState<Any?> = slot2 as MutableState<Any?>
                val orderFeedbackKey: MutableState<Any?> = slot4 as MutableState<Any?>
                val composer: Composer = p1 as Composer
                val changedFlags: Int = p2 as Int
                // These alignments and arrangements are looked up once and reused by every box,
                // row and column emitted below.
                val centerVertically = Alignment.Companion.CenterVertically
                val spaceBetween = OffsetKt.SpaceBetween
                val start = Alignment.Companion.Start
                val top = OffsetKt.Top
                val topStart = Alignment.Companion.TopStart
                // shouldCompose is false only when the low two bits are exactly 2 (changedFlags 2
                // gives false; 0, 1 and 3 give true). When shouldExecute returns false,
                // skipToGroupEnd keeps the previous output.
                val shouldCompose = (changedFlags and 3) != 2
                val composerImpl = composer as ComposerImpl
                if (composerImpl.shouldExecute(changedFlags and 1, shouldCompose)) {
                    val companion = Modifier.Companion
                    // Dialog container
                    val dialogModifier = ClipKt.clip(
                        SizeKt.width_3ABfNKs(companion, 520.0f),
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(16.0f)
                    )
                    val dialogBackground = ColorKt.Color(4279507238L)
                    val rectangleShape = ColorKt.RectangleShape
                    // Order matters here. The background is drawn inside the 520-wide area clipped
                    // to 16 rounded corners. The 2-wide border is drawn over it with the same
                    // radius. The 24 padding comes last, so it insets the content rather than the
                    // background or border.
                    val paddedModifier = OffsetKt.padding_3ABfNKs(
                        ImageKt.border_xT4_qwU(
                            ImageKt.background_bw27NRU(dialogModifier, dialogBackground, rectangleShape),
                            2.0f,
                            ColorKt.Color(4278248959L),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(16.0f)
                        ),
                        24.0f
                    )
                    // The outer Box node is emitted by hand. Its measure policy, composition
                    // locals and materialized modifier are resolved first; then a node is created
                    // or reused, and its properties are written through Updater. Every box, row
                    // and column below repeats this sequence.
                    val boxPolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                    val boxKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val boxLocals = composerImpl.currentCompositionLocalScope()
                    val boxModifier = AbsoluteAlignment.materializeModifier(composerImpl, paddedModifier)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // createNode runs only while the composer is inserting this group for the
                    // first time. On recomposition the existing node is reused, and the set_impl
                    // calls only apply values that differ.
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
                    Updater.set_impl(composerImpl, boxPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
                    Updater.set_impl(composerImpl, boxLocals, setLocals)
                    val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
                    // The key hash goes through init_impl, which applies only while inserting,
                    // unlike the set_impl calls around it.
                    Updater.init_impl(composerImpl, boxKeyHash, setKeyHash)
                    val applyAssertion = ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion
                    Updater.reconcile_impl(composerImpl, applyAssertion)
                    val setModifier = ComposeUiNode.Companion.SetModifier
                    Updater.set_impl(composerImpl, boxModifier, setModifier)

                    // The Column stacks the title row and then one entry per sort order from top
                    // to bottom, start-aligned.
                    val columnPolicy = ColumnKt.columnMeasurePolicy(top, start, composerImpl, 0)
                    val columnKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val columnLocals = composerImpl.currentCompositionLocalScope()
                    val columnModifier = AbsoluteAlignment.materializeModifier(composerImpl, companion)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, columnLocals, setLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(columnKeyHash, composerImpl, setKeyHash, composerImpl, applyAssertion)
                    Updater.set_impl(composerImpl, columnModifier, setModifier)

                    // Title
                    val titleRowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    // Full width with SpaceBetween pushes the title and the hint text to opposite
                    // ends of the row, vertically centred.
                    val titleRowPolicy = RowKt.rowMeasurePolicy(spaceBetween, centerVertically, composerImpl, 54)
                    val titleRowKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                    val titleRowLocals = composerImpl.currentCompositionLocalScope()
                    val titleRowMaterialized = AbsoluteAlignment.materializeModifier(composerImpl, titleRowModifier)
                    composerImpl.startReusableNode()
                    if (composerImpl.inserting) {
                        composerImpl.createNode(constructor)
                    } else {
                        composerImpl.useNode()
                    }
                    Updater.set_impl(composerImpl, titleRowPolicy, setMeasurePolicy)
                    Updater.set_impl(composerImpl, titleRowLocals, setLocals)
                    `ObjectListKt$$ExternalSyntheticOutline0`.m(titleRowKeyHash, composerImpl, setKeyHash, composerImpl, applyAssertion)
                    Updater.set_impl(composerImpl, titleRowMaterialized, setModifier)
                    val white = Color.White
                    TextKt.Text_fLXpl1I(
                        "Ordenar Canales", null, white, ResultKt.getSp(20), FontWeight.Bold, null, 0L,
                        null, 0L, 0, false, 0, null, null, composerImpl, 200070, 0, 65490
                    )
                    // The hint uses white at half alpha and size 12, so it reads as secondary to
                    // the bold 20-size title.
                    TextKt.Text_fLXpl1I(
                        "D-Pad / OK para elegir", null, Color.`copy_wmQWz5c$default`(white, 0.5f),
                        ResultKt.getSp(12), null, null, 0L, null, 0L, 0, false, 0, null, null, composerImpl, 3462, 0,
                        65522
                    )
                    `FileSystem$$ExternalSyntheticOutline2`.m(composerImpl, true, companion, 16.0f, composerImpl)

                    // List of options
                    composerImpl.startReplaceGroup(-759073532)
                    // Every ChannelSortOrder constant becomes one focusable entry, in declaration
                    // order.
                    for (option: ChannelSortOrder in ChannelSortOrder.values()) {
                        // An entry is active when it is the very instance held in orderFocusKey. A
                        // null value makes no entry active, so no focus effect and no check mark
                        // are emitted.
                        val isActive: Boolean = (orderFocusKey.value as ChannelSortOrder?) === option
                        // The focus flag is remembered per entry and reset to false whenever the
                        // ordinal at this position differs from the previous composition.
                        val ordinalChanged = composerImpl.changed(option.ordinal)
                        var focusedValue = composerImpl.rememberedValue()
                        val empty = Composer.Companion.Empty
                        if (ordinalChanged || focusedValue === empty) {
                            focusedValue = Updater.`mutableStateOf$default`(false)
                            composerImpl.updateRememberedValue(focusedValue)
                        }
                        val isFocused: MutableState<Boolean> = focusedValue as MutableState<Boolean>
                        // The FocusRequester is created only when this slot is empty and is never
                        // re-keyed.
                        var requesterValue = composerImpl.rememberedValue()
                        if (requesterValue === empty) {
                            requesterValue = `ObjectListKt$$ExternalSyntheticOutline0`.m(composerImpl)
                        }
                        val focusRequester: FocusRequester = requesterValue as FocusRequester

                        // The active order requests focus when shown
                        if (isActive) {
                            // Active and inactive paths use different group keys. The remembered
                            // effect object therefore lives only in the active group, and
                            // switching an entry between states does not shift the remembered
                            // values that follow.
                            composerImpl.startReplaceGroup(-1874312479)
                            var focusEffect = composerImpl.rememberedValue()
                            if (focusEffect === empty) {
                                focusEffect = `XuperTvHomeScreenKt$PrivacyDialog$1$1$1`(focusRequester, null, 4)
                                composerImpl.updateRememberedValue(focusEffect)
                            }
                            // Keyed on Unit, the effect starts once when the entry enters the
                            // active group and is cancelled when it leaves it.
                            Updater.LaunchedEffect(composerImpl, Unit, focusEffect as Function2<*, *, *>)
                        } else {
                            composerImpl.startReplaceGroup(-1923800755)
                        }
                        composerImpl.end(false)

                        // The target scale is 1.03 while focused and 1.0 otherwise, reached over a
                        // 120 ms tween. For example, gaining focus animates 1.0 towards 1.03 and
                        // losing it animates back.
                        val scale: State<*> = AnimateAsStateKt.animateFloatAsState(
                            if (isFocused.value) 1.03f else 1.0f,
                            ArcSplineKt.`tween$default`(120, null, 6),
                            "sortItemScale", composerImpl, 3120, 20
                        )

                        // The checks are joined with a non-short-circuit or, so every changed call
                        // runs and records its value each time, keeping slot positions aligned.
                        // The action is rebuilt when the ordinal, scope instance, list state or
                        // context instance changes; orderFocusKey and orderFeedbackKey are
                        // captured but not checked.
                        val selectInvalid = composerImpl.changed(option.ordinal) or
                            composerImpl.changedInstance(scope) or
                            composerImpl.changed(sortListState) or
                            composerImpl.changedInstance(context)
                        var selectValue = composerImpl.rememberedValue()
                        if (selectInvalid || selectValue === empty) {
                            selectValue = `SearchScreenKt$$ExternalSyntheticLambda10`(
                                option, scope, context, orderFocusKey, orderFeedbackKey, sortListState
                            )
                            composerImpl.updateRememberedValue(selectValue)
                        }
                        val onSelect = selectValue as Function0<*>

                        // Option entry
                        val itemModifier = OffsetKt.`padding_VpY3zN4$default`(
                            SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, 4.0f, 1
                        )
                        // The graphicsLayer block is built from the animated scale state and is
                        // rebuilt only when that state object changes.
                        val scaleChanged = composerImpl.changed(scale)
                        var layerValue = composerImpl.rememberedValue()
                        if (scaleChanged || layerValue === empty) {
                            layerValue = `MainActivityKt$$ExternalSyntheticLambda0`(scale, 7)
                            composerImpl.updateRememberedValue(layerValue)
                        }
                        // graphicsLayer is outermost, so the scale also enlarges the clip,
                        // background and border. Focus wins over active: a focused active entry
                        // gets a white background and a 3-wide border, an unfocused active one a
                        // translucent purple fill and a 1.5 border, and any other entry a faint
                        // white fill and no border.
                        val decoratedModifier = FocusTraversalKt.focusRequester(
                            ImageKt.border_xT4_qwU(
                                ImageKt.background_bw27NRU(
                                    ClipKt.clip(
                                        ColorKt.graphicsLayer(itemModifier, layerValue as Function1<*, *>),
                                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f)
                                    ),
                                    if (isFocused.value) Color.White
                                    else if (isActive) Color.`copy_wmQWz5c$default`(
                                        com.melritix.flipegramtv.ui.theme.ColorKt.TevePurplePrimary, 0.35f
                                    )
                                    else Color.`copy_wmQWz5c$default`(Color.White, 0.05f),
                                    rectangleShape
                                ),
                                if (isFocused.value) 3.0f else if (isActive) 1.5f else 0.0f,
                                if (isFocused.value) ColorKt.Color(4278248959L)
                                else if (isActive) com.melritix.flipegramtv.ui.theme.ColorKt.TevePurpleLight
                                else Color.Transparent,
                                RoundedCornerShapeKt.RoundedCornerShape_0680j_4(10.0f)
                            ),
                            focusRequester
                        )
                        // The focus callback is rebuilt only when the isFocused state instance
                        // changes.
                        val focusStateChanged = composerImpl.changed(isFocused)
                        var focusCallback = composerImpl.rememberedValue()
                        if (focusStateChanged || focusCallback === empty) {
                            focusCallback = `MainActivity$$ExternalSyntheticLambda100`(isFocused, 17)
                            composerImpl.updateRememberedValue(focusCallback)
                        }
                        // onFocusChanged sits before focusable, so it observes the focus state of
                        // this entry's own focus target.
                        val soundModifier = SQLite.`tvSoundFeedback$default`(
                            ImageKt.`focusable$default`(
                                FocusTraversalKt.onFocusChanged(decoratedModifier, focusCallback as Function1<*, *>),
                                false, null, 3
                            )
                        )
                        // One interaction source is remembered per entry and passed to clickable.
                        var interactionValue = composerImpl.rememberedValue()
                        if (interactionValue === empty) {
                            interactionValue = MutableInteractionSourceImpl()
                            composerImpl.updateRememberedValue(interactionValue)
                        }
                        val interactionSource = interactionValue as MutableInteractionSourceImpl
                        // The click handler captures view and onSelect and is rebuilt when either
                        // changes.
                        val clickInvalid = composerImpl.changedInstance(view) or composerImpl.changed(onSelect)
                        var clickValue = composerImpl.rememberedValue()
                        if (clickInvalid || clickValue === empty) {
                            clickValue = `Recomposer$$ExternalSyntheticLambda6`(view, 21, onSelect)
                            composerImpl.updateRememberedValue(clickValue)
                        }
                        val clickableModifier = ImageKt.`clickable_O2vRcR0$default`(
                            soundModifier, interactionSource, clickValue as Function0<*>
                        )
                        // The key handler has the same keys as the click handler, so both always
                        // use the same onSelect.
                        val keyInvalid = composerImpl.changedInstance(view) or composerImpl.changed(onSelect)
                        var keyValue = composerImpl.rememberedValue()
                        if (keyInvalid || keyValue === empty) {
                            keyValue = `Latch$await$2$2`(view, 7, onSelect)
                            composerImpl.updateRememberedValue(keyValue)
                        }
                        // Padding comes last so the 16 horizontal and 12 vertical inset lies
                        // inside the highlighted, bordered area.
                        val contentModifier = OffsetKt.padding_VpY3zN4(
                            Key_androidKt.onKeyEvent(clickableModifier, keyValue as Function1<*, *>), 16.0f, 12.0f
                        )

                        // The entry's Box uses the same node sequence as the dialog Box, including
                        // init_impl for the key hash.
                        val itemBoxPolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(topStart, false)
                        val itemBoxKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                        val itemBoxLocals = composerImpl.currentCompositionLocalScope()
                        val itemBoxModifier = AbsoluteAlignment.materializeModifier(composerImpl, contentModifier)
                        composerImpl.startReusableNode()
                        if (composerImpl.inserting) {
                            composerImpl.createNode(constructor)
                        } else {
                            composerImpl.useNode()
                        }
                        Updater.set_impl(composerImpl, itemBoxPolicy, setMeasurePolicy)
                        Updater.set_impl(composerImpl, itemBoxLocals, setLocals)
                        Updater.init_impl(composerImpl, itemBoxKeyHash, setKeyHash)
                        Updater.reconcile_impl(composerImpl, applyAssertion)
                        Updater.set_impl(composerImpl, itemBoxModifier, setModifier)

                        // The row puts the text column at the start and, for the active entry, the
                        // check mark at the end.
                        val itemRowModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                        val itemRowPolicy = RowKt.rowMeasurePolicy(spaceBetween, centerVertically, composerImpl, 54)
                        val itemRowKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                        val itemRowLocals = composerImpl.currentCompositionLocalScope()
                        val itemRowMaterialized = AbsoluteAlignment.materializeModifier(composerImpl, itemRowModifier)
                        composerImpl.startReusableNode()
                        if (composerImpl.inserting) {
                            composerImpl.createNode(constructor)
                        } else {
                            composerImpl.useNode()
                        }
                        Updater.set_impl(composerImpl, itemRowPolicy, setMeasurePolicy)
                        Updater.set_impl(composerImpl, itemRowLocals, setLocals)
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(itemRowKeyHash, composerImpl, setKeyHash, composerImpl, applyAssertion)
                        Updater.set_impl(composerImpl, itemRowMaterialized, setModifier)

                        // Title and description
                        val weightElement = LayoutWeightElement(1.0f, true)
                        val textColumnPolicy = ColumnKt.columnMeasurePolicy(top, start, composerImpl, 0)
                        val textColumnKeyHash = composerImpl.compositeKeyHashCode.hashCode()
                        val textColumnLocals = composerImpl.currentCompositionLocalScope()
                        val textColumnModifier = AbsoluteAlignment.materializeModifier(composerImpl, weightElement)
                        composerImpl.startReusableNode()
                        if (composerImpl.inserting) {
                            composerImpl.createNode(constructor)
                        } else {
                            composerImpl.useNode()
                        }
                        Updater.set_impl(composerImpl, textColumnPolicy, setMeasurePolicy)
                        Updater.set_impl(composerImpl, textColumnLocals, setLocals)
                        `ObjectListKt$$ExternalSyntheticOutline0`.m(textColumnKeyHash, composerImpl, setKeyHash, composerImpl, applyAssertion)
                        Updater.set_impl(composerImpl, textColumnModifier, setModifier)
                        // Title style follows focus first. Focused gives black text in weight
                        // Black; active but unfocused gives white Bold; any other entry gives
                        // white Medium.
                        TextKt.Text_fLXpl1I(
                            option.title, null,
                            if (isFocused.value) Color.Black else Color.White,
                            ResultKt.getSp(15),
                            if (isFocused.value) FontWeight.Black
                            else if (isActive) FontWeight.Bold else FontWeight.Medium,
                            null, 0L, null, 0L, 0, false, 0, null, null, composerImpl, 3072, 0, 65490
                        )
                        // The description turns SemiBold with a fixed colour when focused;
                        // otherwise it is white at 0.6 alpha in Normal weight.
                        TextKt.Text_fLXpl1I(
                            option.description, null,
                            if (isFocused.value) ColorKt.Color(4280164398L)
                            else Color.`copy_wmQWz5c$default`(Color.White, 0.6f),
                            ResultKt.getSp(12),
                            if (isFocused.value) FontWeight.SemiBold else FontWeight.Normal,
                            null, 0L, null, 0L, 0, false, 0, null, null, composerImpl, 3072, 0, 65490
                        )
                        // Closes the text column node opened above.
                        composerImpl.end(true)

                        // Check mark on the active order
                        if (isActive) {
                            // The check mark is emitted only in the active entry, with separate
                            // group keys for the active and inactive paths as with the focus
                            // effect; its colour depends on focus.
                            composerImpl.startReplaceGroup(-1878876657)
                            TextKt.Text_fLXpl1I(
                                "✓", null,
                                if (isFocused.value) ColorKt.Color(4283385573L) else ColorKt.Color(4278248959L),
                                ResultKt.getSp(18), FontWeight.Black, null, 0L,
                                null, 0L, 0, false, 0, null, null, composerImpl, 199686, 0, 65490
                            )
                        } else {
                            composerImpl.startReplaceGroup(-1933513661)
                        }
                        // Ends the check-mark replace group; the next two calls close this entry's
                        // row and box, in reverse order of opening.
                        composerImpl.end(false)
                        composerImpl.end(true)
                        composerImpl.end(true)
                    }
                    `FileSystem$$ExternalSyntheticOutline2`.m(composerImpl, false, true, true)
                } else {
                    // When shouldExecute returned false, the dialog's existing nodes and
                    // remembered values are left untouched.
                    composerImpl.skipToGroupEnd()
                }
            }

            else -> {
                // Reached for classId 4 and any other id not matched above. It forwards the slots
                // laid out by the MediaItem constructor to SimilarItemCard and ignores p2.
                val item: MediaItem = slot0 as MediaItem
                val focusRequester: FocusRequester = slot2 as FocusRequester
                val onClick: () -> Unit = slot4 as () -> Unit
                val onFocusChanged: (Any?) -> Unit = slot1 as (Any?) -> Unit
                val onBlur: () -> Unit = slot5 as () -> Unit
                val modifier: Modifier = slot3 as Modifier
                val composer: Composer = p1 as Composer

                SimilarTitlesRowKt.SimilarItemCard(
                    item, focusRequester, onClick, onFocusChanged, onBlur, modifier, composer,
                    Updater.updateChangedFlags(1)
                )
            }
        }
    }
}
