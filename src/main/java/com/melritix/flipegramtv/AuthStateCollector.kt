/*
 * Turns each emitted Telegram login state into navigation on the view model, always replacing the
 * whole back stack with one screen entry. None of the branches navigate while the splash loading
 * screen is showing, but a password hint is still stored then. An authenticated state picks the
 * catalog home or the channel selector and also launches the model's authenticated startup on the
 * IO dispatcher. That startup runs in the view model's scope, so emit returns without waiting for
 * it.
 */
package com.melritix.flipegramtv

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

class AuthStateCollector(private val model: MainViewModel) : FlowCollector<TelegramAuthState> {
    override suspend fun emit(value: TelegramAuthState) {
        val currentScreen = model._currentScreen
        val pass2fa = AppScreen.PASSWORD_2FA
        val qrLogin = AppScreen.QR_LOGIN
        val phoneLogin = AppScreen.PHONE_LOGIN
        val splashLoading = AppScreen.SPLASH_LOADING
        if (value is TelegramAuthState.Authenticated) {
            val hasConfigured = model.hasUserConfiguredChannels()
            val initialIsEmpty = model.initialChannelIds.isEmpty()
            // Both conditions are needed: configured channels with an empty initial id list still
            // lead to the channel selector, not the catalog.
            val targetScreen = if (hasConfigured && !initialIsEmpty) {
                AppScreen.CATALOG_HOME
            } else {
                AppScreen.CHANNEL_SELECTOR
            }
            // The immediate jump happens only from the QR, phone or password screen; from any
            // other screen, such as the catalog, the stack is left alone.
            if (currentScreen.value != splashLoading && (currentScreen.value == qrLogin || currentScreen.value == phoneLogin || currentScreen.value == pass2fa)) {
                Log.i("MainViewModel", "Navegación automática inmediata tras login exitoso: ${currentScreen.value} -> $targetScreen")
                model.replaceNavStack(listOf(NavEntry(targetScreen)))
            }
            val scope = model.viewModelScope
            scope.launch(Dispatchers.IO) {
                model.handleAuthenticatedStartup()
            }
        } else {
            if (value is TelegramAuthState.QrCodeReady || value is TelegramAuthState.WaitPhoneNumber) {
                // Leaving the phone login screen out stops a QR or phone-number state from pulling
                // a user back to the QR screen while they type a number.
                if (currentScreen.value != splashLoading && currentScreen.value != phoneLogin) {
                    model.replaceNavStack(listOf(NavEntry(qrLogin)))
                }
            } else if (value is TelegramAuthState.CodeRequested) {
                if (currentScreen.value != splashLoading) {
                    model.replaceNavStack(listOf(NavEntry(phoneLogin)))
                }
            } else if (value is TelegramAuthState.PasswordRequested) {
                // The hint is stored before the splash check, so the password screen has it even
                // when navigation happens later.
                model.passwordHint.value = value.hint
                if (currentScreen.value != splashLoading) {
                    model.replaceNavStack(listOf(NavEntry(pass2fa)))
                }
            } else if (value !is TelegramAuthState.Error && value is TelegramAuthState.Initial && currentScreen.value != splashLoading && currentScreen.value != phoneLogin) {
                model.replaceNavStack(listOf(NavEntry(qrLogin)))
            }
        }
    }
}
