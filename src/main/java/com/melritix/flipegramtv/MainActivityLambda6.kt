/*
 * Runs one of five no-argument actions for MainActivity, chosen by classId. Id 0 picks the first
 * screen after the intro. The others set a boolean state to false, then either notify the view
 * model that the detail view closed or call logout.
 */
package com.melritix.flipegramtv

import androidx.compose.runtime.MutableState
import com.melritix.flipegramtv.data.telegram.TelegramAuthState

class MainActivityLambda6(
    private val activity: MainActivity,
    private val state: MutableState<*>,
    private val classId: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // An authenticated state with configured channels and a non-empty selection goes
                // to CATALOG_HOME. Any other authenticated case goes to CHANNEL_SELECTOR, and
                // every other auth state goes to QR_LOGIN.
                val firstScreen = if (state.value is TelegramAuthState.Authenticated) {
                    if (activity.viewModel.hasUserConfiguredChannels() && activity.viewModel.selectedChannelIds.value.isNotEmpty()) {
                        AppScreen.CATALOG_HOME
                    } else AppScreen.CHANNEL_SELECTOR
                } else AppScreen.QR_LOGIN
                activity.viewModel.finishIntro(firstScreen)
                return Unit
            }
            1 -> {
                (state as MutableState<Boolean>).value = false
                activity.viewModel.notifyDetailClosed()
                return Unit
            }
            2 -> {
                (state as MutableState<Boolean>).value = false
                // Ids 2 and 3 differ only in the flag passed to logout.
                activity.viewModel.logout(false)
                return Unit
            }
            3 -> {
                (state as MutableState<Boolean>).value = false
                activity.viewModel.logout(true)
                return Unit
            }
            else -> {
                (state as MutableState<Boolean>).value = false
                activity.viewModel.notifyDetailClosed()
                return Unit
            }
        }
    }
}
