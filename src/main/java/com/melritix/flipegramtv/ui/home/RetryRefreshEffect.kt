package com.melritix.flipegramtv.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * LaunchedEffect body for the retry action in the expired-access dialog. Calls
 * [onRefreshProfile] then resets [isRetrying] after 1s.
 */
internal suspend fun retryRefreshEffect(
    onRefreshProfile: () -> Unit,
    isRetrying: MutableState<Boolean>
) {
    // The delay is not tied to the refresh finishing. It keeps the retry state on for 1 s after
    // the call.
    onRefreshProfile()
    delay(1000)
    isRetrying.value = false
}
