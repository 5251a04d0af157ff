/*
 * Reacts to each chat list emitted for MainViewModel. Variant 0 only recomputes visibility flags
 * from the current channel selection. Any other variant waits for an authenticated Telegram
 * session, then preloads channels in the background, filters the list for the user's profile and
 * starts the catalog load. The load starts only while hasTriggeredCatalogLoad is false, using
 * either the saved selection or an auto-selection that is also stored.
 */
package com.melritix.flipegramtv

import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChannelsFlowCollector(
    private val model: MainViewModel,
    /** 0 = solo recalcula la visibilidad; 1 = además dispara la carga inicial del catálogo. */
    private val variant: Int
) : FlowCollector<List<TelegramChatInfo>> {
    override suspend fun emit(value: List<TelegramChatInfo>) {
        // Any variant other than 0 takes the else branch, so every nonzero value acts as the
        // catalog-load mode.
        when (variant) {
            0 -> {
                // La lista de chats cambió: recalcular la visibilidad.
                model.updateVisibilityFlags(model._selectedChannelIds.value)
            }
            else -> {
                val physChannels = value
                // Unauthenticated emissions do nothing here; a later emission after login runs
                // this branch again.
                if (model.telegramService.authState.value is TelegramAuthState.Authenticated) {
                    if (physChannels.isNotEmpty()) {
                        // The preload is launched without waiting on viewModelScope's IO
                        // dispatcher, so it can overlap the filtering and catalog load below.
                        model.viewModelScope.launch(Dispatchers.IO) {
                            model.preloadChannels()
                        }
                    }
                    // A first selection waits for the store's official list rather than taking the built-in one.
                    if (!model.hasUserConfiguredChannels() && model._officialChannels.value.isEmpty()) {
                        // withContext suspends emit until the refresh finishes, so the filtering
                        // and auto-selection below run after it.
                        withContext(Dispatchers.IO) { model.refreshOfficialChannels() }
                    }
                    val filteredChannels = model.filterChannelsForProfile(physChannels, model._userProfile.value)
                    // Both branches set the flag before calling executeLoadCatalog, so later
                    // emissions skip this block while the flag stays true.
                    if (filteredChannels.isNotEmpty() && !model.hasTriggeredCatalogLoad) {
                        val hasUserChannels = model.hasUserConfiguredChannels()
                        val currentSelected = model._selectedChannelIds.value
                        if (hasUserChannels) {
                            // El usuario ya configuró canales — cargar tal cual están
                            model.hasTriggeredCatalogLoad = true
                            model.executeLoadCatalog(currentSelected)
                        } else {
                            // Primera ejecución: auto-seleccionar canales según el plan
                            val channelLimit = if (model._userProfile.value.hasUnlimitedChannels) Long.MAX_VALUE else 3L
                            val autoSelected = if (channelLimit == Long.MAX_VALUE) {
                                filteredChannels.map { it.id }.toSet()
                            } else {
                                filteredChannels.take(channelLimit.toInt()).map { it.id }.toSet()
                            }
                            // The selection is published and saved before loading, so the stored
                            // state and the loaded catalog use the same set.
                            model._selectedChannelIds.value = autoSelected
                            model.saveChannelIds(autoSelected)
                            model.hasTriggeredCatalogLoad = true
                            model.executeLoadCatalog(autoSelected)
                        }
                    }
                }
            }
        }
    }
}
