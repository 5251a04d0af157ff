/*
 * Renders the hero billboard inside a lazy list item. Six remembered actions are built in a fixed
 * order. First come a focus-move action and an up action, driven by hero focus, list state, scope
 * and related inputs. Then come four actions bound to the featured item. Each action is rebuilt
 * only when one of its keyed inputs changes, otherwise the stored instance is reused, which keeps
 * the lambdas passed to XuperHeroBillboard stable between recompositions. The saved state is
 * derived from savedIds on each run rather than remembered.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.`ComposerImpl$$ExternalSyntheticLambda0`
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.ui.auth.Password2FAScreenScopedAction
import kotlinx.coroutines.CoroutineScope

// Lazy list item that shows the hero billboard; its callbacks are remembered per input.
class XuperHeroBillboardItemLambda(val featuredItem: MediaItem?, val heroColor: Long, val primaryFocusRequester: FocusRequester, val onItemFocused: (MediaItem) -> Unit, val detailsFocusRequester: FocusRequester, val favoriteFocusRequester: FocusRequester, val contentFocusRequester: FocusRequester, val isHeroFocused: Boolean, val listState: LazyListState, val feedItems: List<MediaItem>, val secondaryItems: List<MediaItem>, val scope: CoroutineScope, val focusManager: FocusManager, val onNavigateUp: () -> Unit, val onPlay: (MediaItem) -> Unit, val onDetails: (MediaItem) -> Unit, val onAddToList: (MediaItem) -> Unit, val onRemoveFromList: (MediaItem) -> Unit, val onItemOption: (MediaItem) -> Unit, val onItemMore: (MediaItem) -> Unit, val heroLabel: String, val savedIds: Set<String>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Skip check: the masked flags are compared with 16, and the low bit is handed to
        // shouldExecute.
        val parametersChanged = (changed and 0x11) != 16
        if (composer.shouldExecute(parametersChanged, changed and 1)) {
            val item = this.featuredItem
            // A null featured item counts as not saved. Otherwise the item is saved only if its id
            // is in savedIds.
            val isSaved = item != null && this.savedIds.contains(item.id)
            val heroFocused = this.isHeroFocused
            val state = this.listState
            // changed compares by equality and changedInstance by identity. The lists, scope and
            // focus manager are keyed by identity, so a new but equal list still rebuilds the
            // action. Every check is joined with or, so each one records its value.
            val moveInvalid = composer.changed(heroFocused) or composer.changed(state) or
                composer.changedInstance(this.feedItems) or composer.changedInstance(this.secondaryItems) or
                composer.changedInstance(this.scope) or composer.changedInstance(this.focusManager)
            var moveAction = composer.rememberedValue()
            // The content requester is read outside the rebuild, so the same instance goes to both
            // the move action and the billboard.
            val requester = this.contentFocusRequester
            if (moveInvalid || moveAction === Composer.Empty) {
                moveAction = HeroBillboardFocusLambda(heroFocused, state, this.feedItems, this.secondaryItems, this.scope, requester, this.focusManager)
                composer.updateRememberedValue(moveAction)
            }
            val onMove = moveAction as () -> Unit
            // The up action is keyed on hero focus, onNavigateUp, scope and list state, which are
            // the four values it is built from besides its trailing constant.
            val upInvalid = composer.changed(heroFocused) or composer.changed(this.onNavigateUp) or
                composer.changedInstance(this.scope) or composer.changed(state)
            var upAction = composer.rememberedValue()
            if (upInvalid || upAction === Composer.Empty) {
                upAction = Password2FAScreenScopedAction(heroFocused, this.onNavigateUp, this.scope, state, 1)
                composer.updateRememberedValue(upAction)
            }
            val onUp = upAction as () -> Unit
            // The play action is keyed on the item as well as both callbacks, so switching the
            // featured item rebinds the action to the new one.
            val playInvalid = composer.changed(item) or composer.changed(this.onPlay) or composer.changed(this.onDetails)
            var playAction = composer.rememberedValue()
            if (playInvalid || playAction === Composer.Empty) {
                playAction = `ComposerImpl$$ExternalSyntheticLambda0`(12, item, this.onPlay, this.onDetails)
                composer.updateRememberedValue(playAction)
            }
            val onPlayItem = playAction as () -> Unit
            // onDetails is keyed here too, because this action captures it just as the play action
            // does.
            val listInvalid = composer.changed(item) or composer.changed(this.onAddToList) or
                composer.changed(this.onRemoveFromList) or composer.changed(this.onDetails)
            var listAction = composer.rememberedValue()
            if (listInvalid || listAction === Composer.Empty) {
                listAction = XuperTvHomeScreenItemActionLambda(item, this.onAddToList, this.onRemoveFromList, this.onDetails, 6)
                composer.updateRememberedValue(listAction)
            }
            val onListItem = listAction as () -> Unit
            // The option and more actions share one adapter type, distinguished only by their last
            // argument. Each is keyed on the item and its own callback.
            val optionInvalid = composer.changed(item) or composer.changed(this.onItemOption)
            var optionAction = composer.rememberedValue()
            if (optionInvalid || optionAction === Composer.Empty) {
                optionAction = XuperTvHomeScreenItemCallbackLambda(item, this.onItemOption, 0)
                composer.updateRememberedValue(optionAction)
            }
            val onOptionItem = optionAction as () -> Unit
            val moreInvalid = composer.changed(item) or composer.changed(this.onItemMore)
            var moreAction = composer.rememberedValue()
            if (moreInvalid || moreAction === Composer.Empty) {
                moreAction = XuperTvHomeScreenItemCallbackLambda(item, this.onItemMore, 3)
                composer.updateRememberedValue(moreAction)
            }
            val onMoreItem = moreAction as () -> Unit
            // The billboard receives the freshly computed isSaved, the six remembered actions, and
            // the focus requesters unchanged.
            XuperHeroBillboard(item, this.heroColor, isSaved, this.primaryFocusRequester, this.onItemFocused, this.detailsFocusRequester, this.favoriteFocusRequester, requester, onMove, onUp, onPlayItem, onListItem, onOptionItem, onMoreItem, this.heroLabel, composer, 12582912)
        } else {
            // Skipping leaves the earlier billboard and all its remembered actions untouched.
            composer.skipToGroupEnd()
        }
    }
}
