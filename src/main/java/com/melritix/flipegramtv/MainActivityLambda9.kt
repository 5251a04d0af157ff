/*
 * Runs MainActivity's one-argument callbacks, casting the argument according to classId. Id 0
 * toggles a channel in the draft selection, ids 1 and 3 play the given next episode, and ids 2 and
 * 4 store whether the player menu is open. Every other id, 5 being the one in use, sends the 2FA
 * password.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telegram.EpisodeItem

class MainActivityLambda9(
    private val activity: MainActivity,
    private val classId: Int
) : Function1<Any?, Unit> {

    // classId selects which of the shared callbacks this instance performs
    override fun invoke(poster: Any?) {
    when (classId) {
        1 -> {
            val ep = poster as EpisodeItem
            activity.viewModel.playNextEpisode(ep)
        }
        2 -> {
            val enabled = poster as Boolean
            activity.viewModel.isPlayerMenuOpen = enabled
        }
        0 -> {
            val chId = poster as Long
            // When no draft exists yet, the saved selection is the starting point, so the first
            // toggle creates the draft.
            val draft = activity.viewModel._draftChannelIds.value ?: activity.viewModel._selectedChannelIds.value
            if (draft.contains(chId)) {
                val newDraft = draft.filter { it != chId }.toSet()
                activity.viewModel._draftChannelIds.value = newDraft
                activity.viewModel.updateVisibilityFlags(newDraft)
                android.util.Log.i("MainViewModel", "toggleChannelDraft: deseleccionado $chId, draft=${newDraft}")
            } else {
                val isUnlimited = activity.viewModel._userProfile.value.hasUnlimitedChannels
                // Deselecting is never blocked, but adding is refused for a limited profile that
                // already holds three channels. Example: draft {a, b, c} plus d shows the limit
                // dialog and leaves the draft unchanged, while toggling b gives {a, c}.
                if (!isUnlimited && draft.size >= 3) {
                    activity.viewModel._showChannelLimitDialog.value = true
                } else {
                    val newDraft = draft + chId
                    activity.viewModel._draftChannelIds.value = newDraft
                    activity.viewModel.updateVisibilityFlags(newDraft)
                    android.util.Log.i("MainViewModel", "toggleChannelDraft: seleccionado $chId, draft=${newDraft}")
                }
            }
        }
        3 -> {
            val ep = poster as EpisodeItem
            activity.viewModel.playNextEpisode(ep)
        }
        4 -> {
            val enabled = poster as Boolean
            activity.viewModel.isPlayerMenuOpen = enabled
        }
        else -> {
            val password = poster as String
             activity.viewModel.telegramService.sendPassword(password)
        }
    }
}
}
