/*
 * Bundles six loosely typed captured values with a selector so one Function0 class serves as
 * several handlers: filter selection, sort selection, saveable-state updates, manual poster
 * saving, favorite handling, a back action and an exit animation. The secondary constructors only
 * reorder named arguments into the six slots and fix the selector, so each invoke branch must cast
 * the slots back in that same order. invoke always returns Unit, and a slot holding the wrong type
 * fails with ClassCastException when its branch runs.
 */
package com.melritix.flipegramtv.ui.search

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.`Recomposer$recompositionRunner$2`
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.`MainViewModel$logout$1$1`
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.ManualPosterManager
import com.melritix.flipegramtv.data.telemetry.UserProfile
import com.melritix.flipegramtv.ui.channels.ChannelSortOrder
import com.melritix.flipegramtv.ui.series.`SeriesDetailScreenKt$SeriesDetailScreen$10$4$1$7$1$1$1`
import kotlin.TuplesKt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

public final class SearchScreenKtExternalSyntheticLambda10(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val fifth: Any?,
    @JvmField val sixth: Any?,
    @JvmField val switching_field: Int
) : Function0<Any> {

    /**
     * Selector 2 layout: lazyListState goes to the fourth slot and the two states to the fifth and
     * sixth, matching the casts in branch 2.
     */
    constructor(
        channelSortOrder: ChannelSortOrder,
        coroutineScope: CoroutineScope,
        context: Context,
        currentSortOrder: MutableState<*>,
        isDialogVisible: MutableState<*>,
        lazyListState: LazyListState
    ) : this(channelSortOrder, coroutineScope, context, lazyListState, currentSortOrder, isDialogVisible as Any?, 2)

    /**
     * Same slots as the primary constructor, but the caller's fifth positional argument lands in
     * the sixth slot and the MutableState argument in the fifth.
     */
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        sixth: Any?,
        fifth: MutableState<*>,
        switching_field: Int
    ) : this(first, second, third, fourth, fifth, sixth, switching_field)

    /**
     * Selector 6 layout: scope, callback and the two animatables fill slots one to four and the
     * states slots five and six; the else branch casts them back from there.
     */
    constructor(
        coroutineScope: CoroutineScope,
        firstState: MutableState<*>,
        secondState: MutableState<*>,
        onAnimationFinished: Function0<*>,
        animAlpha: Animatable<*, *>,
        animScale: Animatable<*, *>
    ) : this(coroutineScope, onAnimationFinished, animAlpha, animScale, firstState, secondState as Any?, 6)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
        val unit = Unit
        when (switching_field) {
            0 -> {
                val view = first as View
                val filter = second as SearchFilter
                val userProfile = third as UserProfile
                val onCategorySelected = fourth as Function1<String, Any?>?
                val showVipGate = fifth as MutableState<Any?>
                val selectedFilter = sixth as MutableState<Any?>
                try {
                    // Sound playback is best effort; any exception is swallowed so the selection
                    // below still happens.
                    view.playSoundEffect(0)
                } catch (e: Exception) {
                }
                // A VIP-only filter chosen without VIP access opens the gate and leaves
                // selectedFilter and the callback untouched.
                if (filter.isVipOnly && !userProfile.canAccessVipFeatures) {
                    showVipGate.value = true
                } else {
                    selectedFilter.value = filter
                    if (onCategorySelected != null) {
                        onCategorySelected.invoke(filter.name)
                    }
                }
                return unit
            }
            1 -> {
                val holder = first as SaveableHolder<Any?>
                val saver = second as Saver<Any?, Any>
                val registry = third as SaveableStateRegistry?
                val key = fourth as String
                val inputs = sixth as Array<Any?>
                var registryChanged = false
                // Registry change is judged by identity and key change by equality; either one
                // makes an existing entry re-register under the current key and registry. With the
                // same key and the same registry, only saver, value and inputs are refreshed.
                if (holder.registry !== registry) {
                    holder.registry = registry
                    registryChanged = true
                }
                val changed: Boolean
                if (holder.key != key) {
                    holder.key = key
                    changed = true
                } else {
                    changed = registryChanged
                }
                // Saver, the value from the fifth slot and inputs are refreshed on every call,
                // even when nothing else changed.
                holder.saver = saver
                holder.value = fifth
                holder.inputs = inputs
                val oldEntry = holder.entry
                // With no entry yet, nothing is re-registered here even if the key changed.
                if (oldEntry != null && changed) {
                    oldEntry.unregister()
                    holder.entry = null
                    holder.register()
                }
                return unit
            }
            2 -> {
                val option = first as ChannelSortOrder
                val scope = second as CoroutineScope
                val context = third as Context
                val lazyListState = fourth as LazyListState
                val currentSortOrder = fifth as MutableState<Any?>
                val isDialogVisible = sixth as MutableState<Any?>
                currentSortOrder.value = option
                isDialogVisible.value = false
                // The order is stored and the dialog hidden before the coroutine is launched with
                // the list state.
                scope.launch(block = (`SeriesDetailScreenKt$SeriesDetailScreen$10$4$1$7$1$1$1`(1, lazyListState, null) as suspend CoroutineScope.() -> Unit))
                // Duration 0 is Toast.LENGTH_SHORT; the message shows the chosen option's title.
                Toast.makeText(context, "Ordenado: " + option.title, 0).show()
                return unit
            }
            3 -> {
                val item = first as MediaItem
                val url = second as String
                val context2 = third as Context
                val onUrlUpdated = fourth as Function1<String, Any?>
                val showPosterDialog = fifth as MutableState<Any?>
                val onUpdateSuccess = sixth as Function0<Any?>
                val manager = ManualPosterManager
                // onUrlUpdated runs only when the manager reports the poster was stored, but the
                // dialog is closed and onUpdateSuccess runs either way.
                if (manager.setManualPoster(manager.buildKeyForItem(item), url, context2)) {
                    onUrlUpdated.invoke(url)
                }
                showPosterDialog.value = null
                onUpdateSuccess.invoke()
                return unit
            }
            4 -> {
                val coroutineScope = first as CoroutineScope
                val favoriteDao = second as FavoriteDao
                val item2 = third as MediaItem
                val context3 = fourth as Context
                val targetState = fifth as MutableState<Any?>
                val sourceState = sixth as State<Any?>
                // The work runs in the launched coroutine; this handler returns at once without
                // waiting for it.
                coroutineScope.launch(block = (`Recomposer$recompositionRunner$2`(favoriteDao, item2, context3, sourceState, targetState, null, 6) as suspend CoroutineScope.() -> Unit))
                return unit
            }
            5 -> {
                val state = first as LazyGridState
                val scope2 = second as CoroutineScope
                val onGoSidebar = third as Function0<Any?>?
                val focusRequester = fourth as FocusRequester
                val searchText = fifth as MutableState<Any?>
                val fabFocusRequester = sixth as FocusRequester
                // Back action: clear the search text, jump back to the top of a long grid, or leave the grid
                if ((searchText.value as String).length > 0) {
                    searchText.value = ""
                } else if (state.firstVisibleItemIndex > 15) {
                    // Only reached with empty text: first visible index 16 launches the coroutine
                    // with the grid state and FAB requester, while index 15 falls through to the
                    // sidebar or focus step.
                    scope2.launch(block = (`MainViewModel$logout$1$1`(state, fabFocusRequester, null, 7) as suspend CoroutineScope.() -> Unit))
                } else if (onGoSidebar != null) {
                    onGoSidebar.invoke()
                } else {
                    try {
                        // A failing focus request is ignored, so the back press then does nothing
                        // further.
                        focusRequester.requestFocus()
                    } catch (e2: Exception) {
                    }
                }
                return unit
            }
            else -> {
                // Passes the slots back in the argument order taken by the selector 6 constructor.
                TuplesKt.`IntroSplashScreen$triggerCinematicExit`(
                    first as CoroutineScope,
                    fifth as MutableState<*>,
                    sixth as MutableState<*>,
                    second as Function0<*>,
                    third as Animatable<*, *>,
                    fourth as Animatable<*, *>
                )
                return unit
            }
        }
    }
}
