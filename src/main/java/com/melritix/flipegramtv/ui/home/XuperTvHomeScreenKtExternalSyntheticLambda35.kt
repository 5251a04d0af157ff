/*
 * Packs four different no-argument actions into one class. The constructor that is used sets the
 * class id and the id picks the action, which restores a hero candidate, applies a search query,
 * resets a tick and progress before launching a job, or clears a state before launching an IO job.
 * Each constructor spreads its five captured values over the same f$ slots, but in a different
 * order. So invoke() must cast each slot back according to the id. Every branch returns Unit.
 */
package com.melritix.flipegramtv.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.`LazyGridState$scrollToItem$2`
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelayKt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.`FlowKt__ShareKt$launchSharing$1`
import kotlinx.coroutines.flow.internal.`ChannelFlow$collect$2`

class XuperTvHomeScreenKtExternalSyntheticLambda35 : () -> Any? {
    // Selects which of the merged lambda bodies runs in invoke().
    @JvmField val `$r8$classId`: Int
    /**
     * The untyped slots change meaning with the id: for example, f$0 holds a String for id 1 but a
     * CoroutineScope for ids 2 and 3.
     */
    @JvmField val `f$0`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$1`: MutableState<Any?>
    @JvmField val `f$3`: Any?
    @JvmField val `f$2`: Any?

    constructor(query: String, coroutineScope: CoroutineScope, searchQuery: MutableState<Any?>, searchFocused: MutableState<Any?>, gridState: LazyGridState) {
        // For id 1 the query lands in f$0 and the scope in f$4, which is the layout branch 1 reads
        // back.
        this.`$r8$classId` = 1
        this.`f$0` = query
        this.`f$4` = coroutineScope
        this.`f$1` = searchQuery
        this.`f$3` = searchFocused
        this.`f$2` = gridState
    }

    /**
     * For id 0, f$2 holds a MutableIntState, while the other constructors put a LazyGridState or a
     * Context in that slot.
     */
    constructor(candidates: List<*>, state: MutableState<Any?>, selectedIndex: MutableIntState, currentByCategory: MutableState<Any?>, currentLabel: MutableState<Any?>) {
        this.`$r8$classId` = 0
        this.`f$0` = candidates
        this.`f$1` = state
        this.`f$2` = selectedIndex
        this.`f$3` = currentByCategory
        this.`f$4` = currentLabel
    }

    /**
     * For id 2 the scope goes to f$0, the float tick to f$4 and the result state to f$3.
     */
    constructor(coroutineScope: CoroutineScope, effectTick: MutableFloatState, currentProgress: MutableState<Any?>, context: Context?, resultState: MutableState<Any?>) {
        this.`$r8$classId` = 2
        this.`f$0` = coroutineScope
        this.`f$4` = effectTick
        this.`f$1` = currentProgress
        this.`f$2` = context
        this.`f$3` = resultState
    }

    /**
     * For id 3 the DAO goes to f$3, the media item to f$4 and the Context to f$2.
     */
    constructor(coroutineScope: CoroutineScope, state: MutableState<Any?>, watchProgressDao: WatchProgressDao?, mediaItem: MediaItem?, context: Context?) {
        this.`$r8$classId` = 3
        this.`f$0` = coroutineScope
        this.`f$1` = state
        this.`f$3` = watchProgressDao
        this.`f$4` = mediaItem
        this.`f$2` = context
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        val state = this.`f$1`
        when (this.`$r8$classId`) {
            0 -> {
                val candidates = this.`f$0` as List<*>
                val selectedIndex = this.`f$2` as MutableIntState
                val currentByCategory = this.`f$3` as MutableState<Any?>
                val currentLabel = this.`f$4` as MutableState<Any?>
                // The flag is set to false on every call, even when the candidate list is empty
                // and nothing else changes.
                state.value = false
                if (!candidates.isEmpty()) {
                    // getOrNull returns null for an index out of range, so with 3 candidates a
                    // selected index of 5 falls back to the first one. A null element at a valid
                    // index also falls back.
                    var dynamicHeroCandidate = candidates.getOrNull(selectedIndex.intValue) as DynamicHeroCandidate?
                    if (dynamicHeroCandidate == null) {
                        dynamicHeroCandidate = candidates[0] as DynamicHeroCandidate
                    }
                    val fallbackCandidate = dynamicHeroCandidate
                    // Item and label come from the same candidate, so the two states stay in step.
                    currentByCategory.value = fallbackCandidate.item
                    currentLabel.value = fallbackCandidate.categoryLabel
                }
                return Unit
            }
            1 -> {
                val query = this.`f$0` as String
                val coroutineScope = this.`f$4` as CoroutineScope
                val searchQuery = this.`f$1`
                val searchFocused = this.`f$3` as MutableState<Any?>
                val gridState = this.`f$2` as LazyGridState
                searchQuery.value = query
                searchFocused.value = null
                // Both state writes happen before the scroll coroutine is launched in the captured
                // scope with the grid state.
                DelayKt.`launch$default`(coroutineScope, null, `LazyGridState$scrollToItem$2`(gridState, null, 3), 3)
                return Unit
            }
            2 -> {
                val coroutineScope = this.`f$0` as CoroutineScope
                val effectTick = this.`f$4` as MutableFloatState
                val context = this.`f$2` as Context?
                val resultState = this.`f$3` as MutableState<Any?>
                // Tick and progress are reset before the launch, and the same state objects are
                // handed to the launched block.
                effectTick.floatValue = 0.0f
                val currentProgress = this.`f$1`
                currentProgress.value = null
                DelayKt.`launch$default`(coroutineScope, null, `FlowKt__ShareKt$launchSharing$1`(context, resultState, effectTick, currentProgress, null, 13), 3)
                return Unit
            }
            else -> {
                val coroutineScope = this.`f$0` as CoroutineScope
                val watchProgressDao = this.`f$3` as WatchProgressDao?
                val mediaItem = this.`f$4` as MediaItem?
                val context = this.`f$2` as Context?
                state.value = null
                // The job runs on Dispatchers.IO with the DAO, item and Context as they are; the
                // nullable DAO and item get no null check here.
                DelayKt.`launch$default`(coroutineScope, Dispatchers.IO, `ChannelFlow$collect$2`(watchProgressDao, mediaItem, context, null, 23), 2)
                return Unit
            }
        }
    }
}
