/*
 * Logs the user out in a fixed order. If asked, it first leaves official channels, then calls the
 * service's logout, clears the cache and resets profile, channel and catalog state. It ends by
 * resetting navigation to the QR login screen on the main dispatcher through LogoutAction id 0.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class LogoutCoroutine(private val leaveOfficialChannels: Boolean, private val model: MainViewModel) {

    suspend fun run() {
        val service = model.telegramService
        if (leaveOfficialChannels) {
            // When no official channels have been loaded, the fallback list from the telemetry
            // manager is used instead.
            val chats = model._officialChannels.value.ifEmpty {
                FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
            }
            val officialChats = chats.filter {
                // Entries with id 0 are dropped, and so is any id the service does not confirm as
                // official.
                it.isOfficial && it.id != 0L && service.isOfficialChatId(it.id)
            }
            Log.i(
                "MainViewModel",
                "Cierre de sesión: Comprobando pertenencia real en ${officialChats.size} canales oficiales..."
            )
            officialChats.forEach { channel ->
                val isUserMember = service.isUserMemberOfChat(channel.id)
                if (!isUserMember) {
                    Log.d(
                        "MainViewModel",
                        "Omitiendo leaveChat para canal ${channel.name} (${channel.id}): el usuario no es miembro activo."
                    )
                    // return@forEach skips only this channel and moves on to the next one.
                    return@forEach
                }
                try {
                    // Each leave is limited to 3 seconds, and a timeout is ignored. Exceptions are
                    // logged and not rethrown, so one failing channel never stops the loop or the
                    // logout.
                    withTimeoutOrNull(3_000L) {
                        service.leaveChat(channel.id)
                    }
                } catch (e: Exception) {
                    Log.w(
                        "MainViewModel",
                        "Error saliendo de canal oficial ${channel.name} (${channel.id}): ${e.message}"
                    )
                }
            }
        }

        // A false result only changes the log level, and the cleanup below runs in both cases.
        val logoutClean = service.logout()
        if (!logoutClean) {
            Log.w(
                "MainViewModel",
                "Logout cooperativo no completó LogOut limpio en 4s; TDLib forzó Close() para liberar recursos."
            )
        } else {
            Log.i("MainViewModel", "Logout cooperativo TDLib completado con éxito.")
        }
        model.cacheManager.clearCache()

        model._userProfile.value = UserProfile()
        model._selectedChannelIds.value = emptySet()
        model._categories.value = emptyList()
        // Clearing this flag, together with the emptied selections and categories, leaves no
        // catalog state from the previous user.
        model.hasTriggeredCatalogLoad = false

        // LogoutAction id 0 replaces the stack with the QR login screen, and it runs on the main
        // dispatcher.
        withContext(Dispatchers.Main) {
            LogoutAction(model, 0).invoke()
        }
    }
}
