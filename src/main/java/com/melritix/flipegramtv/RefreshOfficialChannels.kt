/*
 * Fetches the official channel list from Firebase and, only when it differs from the held list,
 * replaces it, recomputes visibility flags for the current selection, clears the derived caches
 * and restarts the Room catalog observer. Returns true only in that case. An empty response keeps
 * the previous list and returns false.
 */
package com.melritix.flipegramtv

import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager

suspend fun MainViewModel.refreshOfficialChannels(): Boolean {
    MainViewModel.logSyncTrace(0L, "config_detected", "consultando canales oficiales desde Firebase")
    val remote = FirebaseTelemetryManager.fetchOfficialChannels()
    if (remote.isEmpty()) {
        android.util.Log.w(
            "MainViewModel",
            "refreshOfficialChannels: respuesta vacía o error de red. Conservando configuración previa."
        )
        return false
    }
    val changed =
        FirebaseTelemetryManager.hasChannelConfigChanged(
            _officialChannels.value,
            remote
        )
    if (changed) {
        MainViewModel.logSyncTrace(0L, "config_detected", "cambios detectados en Firebase: ${remote.size} canales")
        _officialChannels.value = remote
        updateVisibilityFlags(_selectedChannelIds.value)
        // These caches were built from the old channel list, so they are cleared before the
        // observer restarts and refills them.
        sectionItemsCache.clear()
        derivedSectionCache.clear()
        channelCountsCache.clear()
        // Relanzar el observer de Room con la nueva lista de canales
        startRoomCatalogObserver()
        return true
    }
    return false
}
