/*
 * Models sign-in progress as a closed set of states: steps without data are singleton objects,
 * while other steps carry a phone number, QR link, password hint or error text.
 */
package com.melritix.flipegramtv.data.telegram

sealed class TelegramAuthState {
    object Initial : TelegramAuthState()
    object Loading : TelegramAuthState()
    object WaitPhoneNumber : TelegramAuthState()
    data class CodeRequested(val phoneNumber: String, val error: String? = null) : TelegramAuthState()
    object Authenticated : TelegramAuthState()
    data class Error(val message: String) : TelegramAuthState()
    data class QrCodeReady(val link: String) : TelegramAuthState()
    data class PasswordRequested(val hint: String?, val error: String? = null) : TelegramAuthState()
}
