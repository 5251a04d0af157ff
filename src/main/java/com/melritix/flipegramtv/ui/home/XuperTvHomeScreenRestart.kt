/*
 * Keeps a complete snapshot of the arguments to one XuperTvHomeScreen call, so the Compose runtime
 * can rerun the home screen when its recompose scope restarts. The snapshot covers feed data,
 * visibility flags, id sets and maps, callbacks, grid and list scroll states, and the modifier.
 * The runtime calls invoke with its current Composer, and invoke hands every stored value back in
 * its original position. Plain values such as the Booleans, Ints and Strings are fixed at capture
 * time. State objects such as rowsState or gridState are the same instances the first call used,
 * so their scroll positions survive the rerun.
 */
package com.melritix.flipegramtv.ui.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.melritix.flipegramtv.data.model.HomeFeedState
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.telemetry.UserProfile

/**
 * Runs [XuperTvHomeScreen] again with the captured arguments when its recompose scope restarts.
 */
class XuperTvHomeScreenRestart(
    private val categories: List<*>,
    private val feedState: HomeFeedState,
    private val profile: UserProfile,
    private val onSignOut: () -> Unit,
    private val isLoading: Boolean,
    private val isEmpty: Boolean,
    private val isRefreshing: Boolean,
    private val showHero: Boolean,
    private val showSettings: Boolean,
    private val showNav: Boolean,
    private val showSearch: Boolean,
    private val showProfiles: Boolean,
    private val hiddenIds: Set<*>,
    private val favoriteIds: Set<*>,
    private val isPremium: Boolean,
    private val progressById: Map<*, *>,
    private val onItemClick: Function1<Any?, Unit>,
    private val onItemLongClick: Function1<Any?, Unit>,
    private val onItemPlay: Function1<Any?, Unit>,
    private val onItemInfo: Function1<Any?, Unit>,
    private val onCategoryFocus: Function1<Any?, Unit>,
    private val onSearch: Function1<Any?, Unit>,
    private val heroTimeout: Long,
    private val onBack: Function0<Unit>,
    private val onSettings: Function0<Unit>,
    private val onProfile: Function0<Unit>,
    private val onRefresh: Function0<Unit>,
    private val onNavigate: Function1<Any?, Unit>,
    private val onRetry: Function0<Unit>,
    private val onSelectTab: Function1<Any?, Unit>,
    private val onHome: Function0<Unit>,
    private val onSearchSubmit: Function2<Any?, Any?, Unit>,
    private val onPlayHero: Function1<Any?, Unit>,
    private val onCategorySelect: Function2<Any?, Any?, Unit>,
    private val onToggleFavorite: Function1<Any?, Unit>,
    private val focusedCategory: MediaCategory,
    private val heroItems: List<*>,
    private val isHeroMuted: Boolean,
    private val selectedIndex: Int?,
    private val onSelectionCleared: Function0<Unit>,
    private val title: String,
    private val onDismiss: Function1<Any?, Unit>,
    private val gridState: LazyGridState,
    private val topGridState: LazyGridState,
    private val sideGridState: LazyGridState,
    private val featuredGridState: LazyGridState,
    private val searchGridState: LazyGridState,
    private val historyGridState: LazyGridState,
    private val subtitle: String,
    private val badgeCount: Int?,
    private val footer: String,
    private val columnCount: Int,
    private val onRowItemFocus: Function1<Any?, Unit>,
    private val onRowItemClick: Function1<Any?, Unit>,
    private val onRowItemLongClick: Function1<Any?, Unit>,
    private val rowIndexMap: Map<*, *>,
    private val rowStateMap: Map<*, *>,
    private val onRowPlay: Function4<Any?, Any?, Any?, Any?, Unit>,
    private val heroTag: String,
    private val onHeroClick: Function0<Unit>,
    private val heroIndex: Int?,
    private val onHeroDismiss: Function0<Unit>,
    private val rowsState: LazyListState,
    private val settingsState: LazyListState,
    private val settingsMap: Map<*, *>,
    private val settingsTitle: String,
    private val onSettingChange: Function1<Any?, Unit>,
    private val isSettingsOpen: Boolean,
    private val onSettingsClose: Function0<Unit>,
    private val settingsPage: Int,
    private val onPageChange: Function1<Any?, Unit>,
    private val selectedTab: Int,
    private val onTabChange: Function1<Any?, Unit>,
    private val focusedRow: Int,
    private val onRowFocus: Function1<Any?, Unit>,
    private val isFocusTrapped: Boolean,
    private val navItems: List<*>,
    private val modifier: Modifier,
    changedFlags: Int,
) : Function2<Composer, Int, Unit> {
    // The composer received here is the one the rerun composes into; it is passed after modifier
    // as the trailing argument.
    override fun invoke(composer: Composer, changed: Int) {
        // The call is purely positional, and long runs of arguments share a type: the Booleans
        // from isLoading to showProfiles, the six LazyGridState values from gridState to
        // historyGridState, the nullable Ints selectedIndex, badgeCount and heroIndex, and many
        // Function0 and Function1 callbacks. Swapping showSearch and showProfiles, or
        // searchGridState and historyGridState, still compiles but binds the wrong flag or grid
        // state. Each slot must therefore match XuperTvHomeScreen's parameter order, and a
        // parameter added there needs a field here at the same position. Nullable values are
        // passed as captured, null included.
        XuperTvHomeScreen(
            categories, feedState, profile, onSignOut, isLoading, isEmpty, isRefreshing, showHero, showSettings,
            showNav, showSearch, showProfiles, hiddenIds, favoriteIds, isPremium, progressById, onItemClick,
            onItemLongClick, onItemPlay, onItemInfo, onCategoryFocus, onSearch, heroTimeout, onBack, onSettings,
            onProfile, onRefresh, onNavigate, onRetry, onSelectTab, onHome, onSearchSubmit, onPlayHero,
            onCategorySelect, onToggleFavorite, focusedCategory, heroItems, isHeroMuted, selectedIndex,
            onSelectionCleared, title, onDismiss, gridState, topGridState, sideGridState, featuredGridState,
            searchGridState, historyGridState, subtitle, badgeCount, footer, columnCount, onRowItemFocus,
            onRowItemClick, onRowItemLongClick, rowIndexMap, rowStateMap, onRowPlay, heroTag, onHeroClick, heroIndex,
            onHeroDismiss, rowsState, settingsState, settingsMap, settingsTitle, onSettingChange, isSettingsOpen,
            onSettingsClose, settingsPage, onPageChange, selectedTab, onTabChange, focusedRow, onRowFocus,
            isFocusTrapped, navItems, modifier, composer, updateChangedFlags(1)
        )
    }
}
