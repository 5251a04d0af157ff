package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.profileSyncLoop(model: MainViewModel) {
    while (isActive) {
        // Waits 20 s before every pass, so the first check runs 20 s after start.
        delay(20_000L)
        model.checkGlobalAnnouncement()
        if (model.telegramService.authState.value is TelegramAuthState.Authenticated) {
            // Refreshed only while authenticated; nothing is sent when client is null.
            refreshUserProfile(model)
        }
    }
}
