/*
 * Holds a login state as a read-only StateFlow that the class alone writes. startQrAuthentication
 * goes to Loading, waits one second and then publishes a QR token it builds locally.
 * onUserAuthenticated and logOut set the state directly, without calling any Telegram client.
 */
package com.melritix.flipegramtv.data.telegram

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TelegramAuthManager(
    val apiId: Int = 0,
    val apiHash: String = "YOUR_API_HASH"
) {

    private val _authState = MutableStateFlow<TelegramAuthState>(TelegramAuthState.Initial)
    val authState: StateFlow<TelegramAuthState> = _authState.asStateFlow()

    suspend fun startQrAuthentication() {
        _authState.value = TelegramAuthState.Loading
        delay(1000)
        
        // Adding the current milliseconds gives each call a different token string.
        val simulatedQrToken = "tg://login?token=AQAA_teveflipe_session_${System.currentTimeMillis()}"
        _authState.value = TelegramAuthState.QrCodeReady(simulatedQrToken)
    }

    fun onUserAuthenticated() {
        _authState.value = TelegramAuthState.Authenticated
    }

    fun logOut() {
        _authState.value = TelegramAuthState.Initial
    }
}
