/*
 * Fills the home screen's lazy list in a fixed order: a hero billboard item, an optional
 * continue-watching row, then one item per section. Each item's content comes from a helper object
 * built from the constructor's data, focus requesters, list states and callbacks. The helpers are
 * created once per invoke, and every item is given a stable key.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * Captures every value the list content needs, so invoking it with a LazyListScope alone is enough
 * to declare all the items.
 */
class XuperTvHomeScreenLambda203(
    private val continueWatching: List<MediaItem>,
    private val sections: List<HomeSection>,
    private val heroItem: MediaItem?,
    private val heroKey: Long,
    private val heroRequester: FocusRequester,
    private val onHeroClick: Function1<MediaItem, Unit>,
    private val requester1: FocusRequester,
    private val requester2: FocusRequester,
    private val requester3: FocusRequester,
    private val hasContinue: Boolean,
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val focusOwner: FocusManager,
    private val firstItemRequester: Function0<Unit>,
    private val onPlay: Function1<MediaItem, Unit>,
    private val onDetails: Function1<MediaItem, Unit>,
    private val onRemove: Function1<MediaItem, Unit>,
    private val onQuickAdd: Function1<MediaItem, Unit>,
    private val onVlc: Function1<MediaItem, Unit>,
    private val onFavoriteMedia: Function1<MediaItem, Unit>,
    private val heroText: String,
    private val heroSet: Set<*>,
    private val onContinueSelect: Function1<MediaItem, Unit>,
    private val onContinueRemove: Function1<MediaItem, Unit>,
    private val onItemSelected: Function1<MediaItem, Unit>,
    private val onItemMenu: Function1<MediaItem, Unit>,
    private val primaryText: String,
    private val secondaryText: String,
    private val posterWidth: Int,
    private val posterHeight: Int,
    private val continueListState: LazyListState,
    private val selectedIndex: Int,
    private val onRowFocused: Function1<MediaItem, Unit>,
    private val sectionText: String,
    private val onSectionSelect: Function1<MediaItem, Unit>,
    private val onSectionFocus: Function1<MediaItem, Unit>,
    private val onSectionMore: Function1<MediaItem, Unit>,
    private val onSectionItemClick: Function1<MediaItem, Unit>,
    private val onSectionItemMenu: Function1<MediaItem, Unit>,
    private val sectionStates: Map<*, *>
) : Function1<LazyListScope, Unit> {

    // Declaration order sets the visual order: the hero is always index 0, and the continue row,
    // when present, sits between it and the sections.
    override operator fun invoke(value: LazyListScope) {
        // Built outside the item lambda, so the item content captures this one instance rather
        // than building a new one each time the item composes.
        val heroBillboard = XuperTvHomeScreenLambda224(
            heroItem, heroKey, heroRequester, onHeroClick, requester1, requester2, requester3, hasContinue,
            listState, continueWatching, sections, scope, focusOwner, firstItemRequester, onPlay, onDetails,
            onRemove, onQuickAdd, onVlc, onFavoriteMedia, heroText, heroSet
        )
        value.item(key = "hero_billboard", contentType = "hero_billboard") {
            // The helper receives the item scope, the current composer and a flags value of 0.
            heroBillboard(this, currentComposer, 0)
        }
        // The row is added only when the list has entries; hasContinue is passed through as given
        // rather than derived from this list here.
        if (continueWatching.isEmpty().not()) {
            val continueRow = XuperTvHomeScreenLambda225(
                continueWatching, sections, requester3, heroRequester, requester2, onContinueSelect,
                onContinueRemove, onItemSelected, onItemMenu, primaryText, secondaryText, posterWidth,
                posterHeight, continueListState, selectedIndex, onRowFocused, hasContinue
            )
            // A fixed key lets the list keep this row's state and scroll position across
            // recompositions, even when the hero content changes.
            value.item(key = "continue_watching", contentType = "continue_watching") {
                continueRow(this, currentComposer, 0)
            }
        }
        // A single helper serves every section; each section item calls it with its own index.
        val sectionItem = XuperContentFeedSectionItem(
            sections, secondaryText, sectionText, continueWatching, requester3, heroRequester, requester2,
            onSectionSelect, onSectionFocus, onItemSelected, onItemMenu, onSectionMore, onDetails,
            onSectionItemClick, onSectionItemMenu, primaryText, posterWidth, posterHeight, selectedIndex,
            onRowFocused, hasContinue, sectionStates
        )
        // Keys are section indices, so saved item state follows the position rather than the
        // section: with sections A, B and C, removing A makes B take key 0.
        value.itemsIndexed(sections, key = { index, _ -> index }) { index, _ ->
            sectionItem(this, index, currentComposer, 0)
        }
    }
}
