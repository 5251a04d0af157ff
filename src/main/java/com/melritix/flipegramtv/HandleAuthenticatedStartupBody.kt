package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.UserProfile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.TdApi

internal suspend fun handleAuthenticatedStartupBody(model: MainViewModel, scope: CoroutineScope) {
        val userProfileFlow = model._userProfile
        val selectedChannelIdsFlow = model._selectedChannelIds
        val telegramService = model.telegramService
                val hasCategories = model._categories.value.isNotEmpty()
                
                if (hasCategories) {
                    // Ya hay categorías cargadas.
                } else {
                    // Sin categorías todavía: se cargan en el hilo principal
                    withContext(Dispatchers.Main) { model.loadInitialCategories() }
                }

                val userSelectedConfiguredChannels = model.hasUserConfiguredChannels()
                val initialSelected = model.initialChannelIds
                // Seeds the selection from stored ids before any network call, so the UI has a
                // value immediately.
                selectedChannelIdsFlow.value = initialSelected

                // 1. Obtener ID de Telegram de forma determinística
                val meDeferred = CompletableDeferred<TdApi.User?>()
                model.clientManager.client?.send(TdApi.GetMe()) { result ->
                    if (result is TdApi.User) meDeferred.complete(result)
                    else meDeferred.complete(null)
                }
                // A failed or non-User GetMe result ends up as 0, which the rest of the function
                // treats as "no Telegram id".
                val me = try { meDeferred.await() } catch (e: Exception) { null }
                val myId = me?.id ?: 0L

                // 2. Cargar perfil (Firebase solo fetch si necesitamos consultar el backend)
                val profile: UserProfile = if (myId != 0L) {
                    FirebaseTelemetryManager.fetchUserProfile(myId).also {
                        userProfileFlow.value = it
                        Log.i("MainViewModel", "Perfil Firebase resuelto en arranque: id=$myId, rol=${it.rol}, demo=${it.isDemo}, vip=${it.isVip}")
                    }
                } else {
                    userProfileFlow.value
                }

                // 3. Si tenemos canales pre-configurados en disco, pintar la UI inmediatamente.
                if (userSelectedConfiguredChannels && initialSelected.isNotEmpty()) {
                    // Set before onChannelsSelected so the catalog load is already marked as
                    // triggered when it starts.
                    model.hasTriggeredCatalogLoad = true
                    withContext(Dispatchers.Main) {
                        model.onChannelsSelected(initialSelected, null, pushToRoot = false)
                    }
                }

                // Operación diferida al segundo plano
                if (myId != 0L) {
                    // Runs in the caller's scope without being awaited, so the notification never
                    // delays catalog startup.
                    scope.launch(Dispatchers.IO) {
                        model.checkAndSendAuthNotification(myId, profile)
                    }
                }

                if (userSelectedConfiguredChannels && initialSelected.isNotEmpty()) {
                    // Si ya tenemos canales, NO esperamos a Telegram para nada. Refrescamos desatendido.
                    telegramService.refreshChats()
                } else {
                    // Si NO tenemos canales esperamos máximo 3 segundos
                    telegramService.refreshChats()
                    // Waits at most 15 × 200 ms = 3 s, and stops early once any channel arrives.
                    var waitSteps = 0
                    while (waitSteps < 15 && telegramService.userChannels.value.isEmpty()) {
                        delay(200)
                        waitSteps++
                    }

                    // 4. Seleccionar automáticamente según plan, con la lista oficial de la tienda remota
                    if (model._officialChannels.value.isEmpty()) model.refreshOfficialChannels()
                    val filtered = model.filterChannelsForProfile(telegramService.userChannels.value, profile)

                    val autoSelected = when {
                        // Unlimited plans get every allowed channel; other plans get the first 3,
                        // e.g. 5 allowed channels give 3.
                        profile.hasUnlimitedChannels -> filtered.map { it.id }.toSet()
                        filtered.isNotEmpty() -> filtered.take(3).map { it.id }.toSet()
                        else -> emptySet()
                    }

                    selectedChannelIdsFlow.value = autoSelected
                    // An empty selection is never persisted, so stored ids from an earlier session
                    // stay on disk.
                    if (autoSelected.isNotEmpty()) {
                        model.saveChannelIds(autoSelected)
                    }

                    // 5. Disparar la carga REAL del catálogo para que los datos lleguen
                    model.hasTriggeredCatalogLoad = true
                    // Runs even when the selection is empty.
                    withContext(Dispatchers.Main) {
                        model.onChannelsSelected(autoSelected, null, pushToRoot = false)
                    }
                }
}
