/*
 * Packs three unrelated callbacks into one function type, chosen by kind: applying a subtitle
 * choice to an ExoPlayer, running a media cache statement on an SQLite connection, and adding item
 * rows to a lazy list. Each secondary constructor fixes the kind and stores its arguments in the
 * captured slots in a permuted order. invoke casts the slots back in that same order, so a
 * constructor and its branch must always change together. The single argument is the subtitle
 * index, the connection or the LazyListScope, depending on kind.
 */
package com.melritix.flipegramtv.ui.player

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.focus.FocusRequester
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.sqlite.SQLiteConnection
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao_Impl
import com.melritix.flipegramtv.ui.components.ChangePosterDialogItemContent
import com.melritix.flipegramtv.ui.home.XuperSettingsContentType
import kotlinx.coroutines.CoroutineScope

/**
 * Shared callback holder; [kind] selects the behaviour:
 * 0 = subtitle track selection, 1 = media cache statement, 2 = lazy list items.
 * The meaning of each captured value depends on [kind].
 */
class VideoPlayerScreenAction private constructor(
    val kind: Int,
    val captured2: Any?,
    val captured0: Any?,
    val captured1: Any?,
    val captured5: Any?,
    val captured6: Any?,
    val captured3: Any?,
    val captured4: Any?
) : (Any?) -> Any? {

    /**
     * Kind 2 stores itemsState in captured2, text in captured0, the focus requesters in captured1
     * and captured5, indexState in captured6, extraState in captured3 and context in captured4.
     */
    constructor(
        itemsState: MutableState<*>,
        text: String,
        firstFocusRequester: FocusRequester,
        secondFocusRequester: FocusRequester,
        indexState: MutableIntState,
        extraState: MutableState<*>,
        context: Context
    ) : this(2, itemsState, text, firstFocusRequester, secondFocusRequester, indexState, extraState, context)

    /**
     * Kind 0 stores optionsState in captured2, player in captured0, callback in captured1, the two
     * notice states in captured5 and captured6, selectedIndexState in captured3 and scope in
     * captured4.
     */
    constructor(
        player: ExoPlayer,
        callback: Function1<Boolean, Any?>,
        optionsState: MutableState<*>,
        selectedIndexState: MutableState<*>,
        scope: CoroutineScope,
        noticeState: MutableState<*>,
        noticeVisibleState: MutableState<*>
    ) : this(0, optionsState, player, callback, noticeState, noticeVisibleState, selectedIndexState, scope)

    /**
     * Kind 1 stores third in captured2 and fourth in captured3, so branch 1 hands the strings to
     * the statement in order first through seventh.
     */
    constructor(
        first: String,
        second: String,
        third: String,
        fourth: String,
        fifth: String,
        sixth: String,
        seventh: String
    ) : this(1, third, first, second, fifth, sixth, fourth, seventh)

    @OptIn(ComposeCompilerApi::class)
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        val unit = Unit
        when (kind) {
            0 -> {
                val player: Player = captured0 as ExoPlayer
                val callback = captured1 as Function1<Boolean, Any?>
                val options: State<List<SubtitleTrackOption>> = captured2 as MutableState<List<SubtitleTrackOption>>
                val selectedIndex = captured3 as MutableState<Int>
                val scope = captured4 as CoroutineScope
                val noticeState = captured5 as MutableState<String>
                val noticeVisibleState = captured6 as MutableState<Boolean>
                // In kind 0 the argument must be an Int, otherwise the cast throws
                // ClassCastException.
                val index = p1 as Int
                val builder = player.trackSelectionParameters.buildUpon()
                // Any index outside the current options turns subtitles off instead of throwing.
                // For example, with 2 options, both -1 and 2 take the else branch.
                if (index >= 0 && index < options.value.size) {
                    val option = options.value[index]
                    // Track type 3 is the text (subtitle) track type
                    builder.setTrackTypeDisabled(3, false).clearOverridesOfType(3)
                        .setOverrideForType(TrackSelectionOverride(option.trackGroup.mediaTrackGroup, option.trackIndex))
                    selectedIndex.value = index
                    triggerNotice(scope, noticeState, noticeVisibleState, "\uD83D\uDCAC Subt\u00edtulos: " + option.label)
                } else {
                    builder.clearOverridesOfType(3).setTrackTypeDisabled(3, true)
                    // -1 records that no subtitle option is selected.
                    selectedIndex.value = -1
                    triggerNotice(scope, noticeState, noticeVisibleState, "\uD83D\uDCAC Subt\u00edtulos desactivados")
                }
                // Nothing reaches the player until the rebuilt parameters are assigned here, after
                // either branch has edited the builder.
                player.trackSelectionParameters = builder.build()
                // The callback receives false after both an enabled and a disabled choice.
                callback.invoke(false)
                return unit
            }
            // The SQLiteConnection passed to invoke is handed to the statement as its last
            // argument.
            1 -> return ChannelMediaCacheDao_Impl.runMediaCacheStatement(
                captured0 as String, captured1 as String, captured2 as String, captured3 as String,
                captured5 as String, captured6 as String, captured4 as String, p1 as SQLiteConnection
            )
            else -> {
                val itemsState = captured2 as MutableState<List<Any?>>
                val text = captured0 as String
                val firstFocusRequester = captured1 as FocusRequester
                val secondFocusRequester = captured5 as FocusRequester
                val indexState = captured6 as MutableIntState
                val extraState = captured3 as MutableState<*>
                val context = captured4 as Context
                val scope = p1 as LazyListScope
                // The list is read once at this point, so the item count and content type reflect
                // its value when this scope is filled.
                val value = itemsState.value
                val size = value.size
                val contentType = XuperSettingsContentType(value, 1)
                val itemContent = ChangePosterDialogItemContent(
                    value, text, firstFocusRequester, itemsState, secondFocusRequester, indexState, extraState, context
                )
                // A null key means items are keyed by position. The content type comes from
                // XuperSettingsContentType over the same list snapshot.
                scope.items(
                    size,
                    null,
                    contentType,
                    composableLambdaInstance(2039820996, true, itemContent) as @Composable LazyItemScope.(Int) -> Unit
                )
                return unit
            }
        }
    }
}
