/*
 * Runs the zero-argument MainActivity callbacks that act directly on the view model, chosen by
 * classId. Id 0 ends a channel edit and reloads the catalog, ids 1 to 3 leave the player without
 * keeping playback, and 4 closes the low-storage dialog. Id 5 resets Telegram auth and returns to
 * QR login, and 6 confirms the global announcement. Every other id closes the channel-limit dialog
 * and calls notifyDetailClosed.
 */
package com.melritix.flipegramtv

import android.content.Context

class MainActivityLambda8(
    private val activity: MainActivity,
    private val classId: Int
) : Function0<Unit> {

    // classId selects which of the shared callbacks this instance performs
    override fun invoke() {
    when (classId) {
        0 -> {
            activity.viewModel.cancelChannelEdit()
            activity.viewModel.reloadCatalogForSelection()
        }
        1 -> {
            activity.viewModel.onExitPlayer(keepPlaying = false)
        }
        2 -> {
            activity.viewModel.onExitPlayer(keepPlaying = false)
        }
        3 -> {
            activity.viewModel.onExitPlayer(keepPlaying = false)
        }
        4 -> {
            activity.viewModel._insufficientStorageState.value = null
        }
        5 -> {
            // These are cleared first, so the next home screen opens on currentHomeTabName with no
            // initial settings index.
            activity.viewModel.tabBeforeChannelSelector = null
            activity.viewModel.settingsIndexBeforeChannelSelector = null
            activity.viewModel.telegramService.resetAuth()
            activity.viewModel.navigateTo(AppScreen.QR_LOGIN)
        }
        6 -> {
            val ann = activity.viewModel._activeGlobalAnnouncement.value
            val id = ann?.id
            // A missing or blank id is not saved, but the announcement is cleared either way.
            if (id != null && id.isNotBlank()) {
                val prefs = activity.viewModel.app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
                prefs.edit().putString("last_confirmed_announcement_id", id).apply()
                android.util.Log.i("MainViewModel", "Aviso global $id confirmado y guardado en SharedPreferences.")
            }
            activity.viewModel._activeGlobalAnnouncement.value = null
        }
        else -> {
            activity.viewModel._showChannelLimitDialog.value = false
            activity.viewModel.notifyDetailClosed()
        }
    }
}
}
