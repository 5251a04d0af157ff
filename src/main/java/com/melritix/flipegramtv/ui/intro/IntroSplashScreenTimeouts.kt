package com.melritix.flipegramtv.ui.intro

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun markTimeoutElapsed(isTimeoutElapsed: MutableState<Boolean>) {
    /*
     * Timeout de segurança: após 10 segundos a intro fica liberada para sair.
     */
    delay(10000)
    // Set only after the full delay; cancelling the coroutine earlier leaves the flag unchanged.
    isTimeoutElapsed.value = true
}

internal suspend fun clearTimeoutElapsed(isTimeoutElapsed: MutableState<Boolean?>) {
    /*
     * Wait 2 seconds and then clear the value.
     */
    delay(2000)
    isTimeoutElapsed.value = null
}
