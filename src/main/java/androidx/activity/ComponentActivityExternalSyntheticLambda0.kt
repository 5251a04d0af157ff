/*
 * Turns a numbered choice into one user-interface action on the activity's view model, covering
 * navigation, channel selection edits, login resets, paging and background refreshes. Each
 * instance is bound to a MainActivity and a classId, and invoke runs only the branch for that id.
 * Most branches call view-model methods or set its fields directly. A few launch coroutines on
 * viewModelScope with Dispatchers.IO and return at once, so their work finishes after invoke has
 * returned. Branches that share their effects stay separate ids, so each callback site keeps its
 * own instance.
 */
package androidx.activity

import android.util.Log
import android.widget.Toast
import androidx.lifecycle.enableSavedStateHandles
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.AppScreen
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.confirmChannelEdit
import com.melritix.flipegramtv.refreshUserProfile
import com.melritix.flipegramtv.NavEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity is read on every call, so each invoke acts on whatever view model the activity
 * holds at that moment.
 */
public class ComponentActivityExternalSyntheticLambda0(
    public val /* synthetic */ activity: MainActivity,
    public val /* synthetic */ classId: Int
) : Function0<Any?> {
    /**
     * Nearly every branch returns Unit. Branch 1 returns activity.savedStateHandlesVM and branch 0
     * returns null. Any classId not listed falls to else, which does exactly what branch 20 does.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(): Any? {
        return when (classId) {
            28 -> {
                // Leaving search: step back in the stack, or reset it to the catalog home
                val model = activity.viewModel
                val impl = model._navStack
                // The stack's top entry decides the step. [CATALOG_HOME, SEARCH] has size 2, so
                // popNav. [SEARCH] alone is replaced by [CATALOG_HOME]. If the top is another
                // screen, or the stack is empty so lastEntry is null, navigateTo(CATALOG_HOME)
                // runs.
                val lastEntry = (impl.value as List<*>).lastOrNull() as NavEntry?
                if (lastEntry?.screen == AppScreen.SEARCH) {
                    if ((impl.value as List<*>).size > 1) {
                        model.popNav()
                    } else {
                        model.replaceNavStack(listOf(NavEntry(AppScreen.CATALOG_HOME)))
                    }
                } else {
                    model.navigateTo(AppScreen.CATALOG_HOME)
                }
                Unit
            }
            27 -> {
                // A missing preference reads as true, so the cleanup runs by default. It is called
                // before finish().
                if (activity.getSharedPreferences("teveflipe_prefs", 0).getBoolean("pref_auto_clean_cache_on_exit", true)) {
                    activity.viewModel.performExitCacheCleanup()
                }
                activity.finish()
                Unit
            }
            // Branches 26 and 25 are identical, as are 24 and 23.
            26 -> {
                activity.viewModel.closeSeriesDetail()
                Unit
            }
            25 -> {
                activity.viewModel.closeSeriesDetail()
                Unit
            }
            24 -> {
                activity.viewModel.closeMovieDetail()
                Unit
            }
            23 -> {
                activity.viewModel.closeMovieDetail()
                Unit
            }
            22 -> {
                activity.viewModel.hasRequestedInitialHomeFocus = true
                Unit
            }
            // Branch 21 clears only the saved settings index and 19 only the saved tab. 17 clears
            // both and resets auth, and 20 also goes to QR_LOGIN.
            21 -> {
                activity.viewModel.settingsIndexBeforeChannelSelector = null
                Unit
            }
            20 -> {
                activity.viewModel.tabBeforeChannelSelector = null
                activity.viewModel.settingsIndexBeforeChannelSelector = null
                activity.viewModel.telegramService.resetAuth()
                activity.viewModel.navigateTo(AppScreen.QR_LOGIN)
                Unit
            }
            19 -> {
                activity.viewModel.tabBeforeChannelSelector = null
                Unit
            }
            18 -> {
                activity.viewModel.closeVerticalGrid()
                Unit
            }
            17 -> {
                activity.viewModel.tabBeforeChannelSelector = null
                activity.viewModel.settingsIndexBeforeChannelSelector = null
                activity.viewModel.telegramService.resetAuth()
                Unit
            }
            16 -> {
                // Load the next local page of the active section, unless it has no more or a load is running
                val model = activity.viewModel
                val activeSectionType = model.activeSectionType
                // With no active section nothing happens, and no flag is touched.
                if (activeSectionType != null) {
                    // Only an explicit false blocks the load. A section with no entry in
                    // sectionHasMore gives null, so loading is still attempted.
                    if (model.sectionHasMore[activeSectionType] == false) {
                        Log.d("MainViewModel", "requestLoadMore: no hay más páginas locales para sección '$activeSectionType'")
                    } else if (model.isPagingInProgress.compareAndSet(false, true)) {
                        // The next-page loader of a section exists nowhere in the code; the flag is
                        // released so that a later request is not blocked.
                        model.isPagingInProgress.set(false)
                    }
                }
                Unit
            }
            15 -> {
                activity.viewModel.navigateTo(AppScreen.SEARCH)
                Unit
            }
            14 -> {
                val model = activity.viewModel
                model.viewModelScope.launch(Dispatchers.IO) { model.refreshTmdbMetadata() }
                // The toast is shown right after the launch, before the IO work ends. Duration 0
                // is Toast.LENGTH_SHORT.
                Toast.makeText(activity, "🔄 Refrescando carátulas y metadatos con títulos limpios...", 0).show()
                Unit
            }
            13 -> {
                // Open the channel selector, remembering to come back to the settings tab
                val model = activity.viewModel
                // The return screen, tab and index are set before the selector entry is pushed, so
                // they hold the new values when it appears.
                model.screenBeforeChannelSelector = AppScreen.CATALOG_HOME
                model.tabBeforeChannelSelector = "SETTINGS"
                model.settingsIndexBeforeChannelSelector = 3
                model.pushNav(NavEntry(AppScreen.CHANNEL_SELECTOR))
                Unit
            }
            12 -> {
                activity.viewModel.navigateTo(AppScreen.PHONE_LOGIN)
                Unit
            }
            11 -> {
                val model = activity.viewModel
                refreshUserProfile(model)
                Unit
            }
            10 -> {
                activity.viewModel.closeVerticalGrid()
                Unit
            }
            9 -> {
                activity.viewModel.dismissNewChannelAnnouncement()
                Unit
            }
            8 -> {
                // Both checks must hold to reach the catalog. Configured channels with an empty
                // selection still lead to CHANNEL_SELECTOR.
                val screen = if (activity.viewModel.hasUserConfiguredChannels() && !(activity.viewModel.selectedChannelIds.value as Collection<*>).isEmpty()) {
                    AppScreen.CATALOG_HOME
                } else {
                    AppScreen.CHANNEL_SELECTOR
                }
                activity.viewModel.navigateTo(screen)
                Unit
            }
            7 -> {
                // The dialog flag is cleared before notifyDetailClosed is called.
                activity.viewModel._showChannelLimitDialog.value = false
                activity.viewModel.notifyDetailClosed()
                Unit
            }
            6 -> {
                activity.viewModel.cancelChannelEdit()
                activity.viewModel.reloadCatalogForSelection()
                Unit
            }
            5 -> {
                val model = activity.viewModel
                // With no draft the shown (committed) selection is confirmed. An empty draft is
                // not null and is still confirmed.
                val draft = model._draftChannelIds.value ?: model._selectedChannelIds.value
                model.viewModelScope.launch(Dispatchers.IO) { model.confirmChannelEdit(draft) }
                Unit
            }
            4 -> {
                activity.viewModel.triggerManualSync()
                Unit
            }
            3 -> {
                val model = activity.viewModel
                // The draft becomes an empty set, not null, so a later branch 5 confirms an empty
                // selection.
                model._draftChannelIds.value = emptySet()
                model.updateVisibilityFlags(emptySet())
                Log.i("MainViewModel", "clearChannelDraft: draft limpiado a vacio")
                Unit
            }
            2 -> {
                activity.viewModel.dismissNewChannelAnnouncement()
                Unit
            }
            1 -> {
                activity.enableSavedStateHandles()
            }
            0 -> {
                // This is the only branch that returns null instead of a value or Unit.
                activity.reportFullyDrawn()
                null
            }
            else -> {
                activity.viewModel.tabBeforeChannelSelector = null
                activity.viewModel.settingsIndexBeforeChannelSelector = null
                activity.viewModel.telegramService.resetAuth()
                activity.viewModel.navigateTo(AppScreen.QR_LOGIN)
                Unit
            }
        }
    }
}
