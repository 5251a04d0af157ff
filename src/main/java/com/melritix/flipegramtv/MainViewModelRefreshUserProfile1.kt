/*
 * Asks TDLib for the signed-in user, then, on the IO dispatcher, replaces the stored user profile
 * with the one fetched from Firebase for that id and syncs channel memberships. If the same
 * account's role changed, role-transition handling runs. On a first run with no configured or
 * selected channels, a default selection is saved and, while the splash screen is still showing,
 * applied on the main thread.
 */
package com.melritix.flipegramtv

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.TdApi

/**
 * Pide el usuario actual a TDLib y carga su perfil desde Firebase.
 */
fun refreshUserProfile(model: MainViewModel) {
    model.viewModelScope.launch {
            // When the client is null, nothing is sent and nothing changes; any result other than
            // a TdApi.User is ignored.
            model.clientManager.client?.send(TdApi.GetMe()) { result ->
                if (result is TdApi.User) {
                    model.viewModelScope.launch(Dispatchers.IO) {
                        // The previous profile is read before it is overwritten, so the role
                        // comparison below can still see the old role.
                        val oldProfile = model._userProfile.value
                        val firestoreProfile = FirebaseTelemetryManager.fetchUserProfile(result.id)
                        model._userProfile.value = firestoreProfile
                        Log.i("MainViewModel", "Perfil Firebase cargado: id=${firestoreProfile.telegramId}, rol=${firestoreProfile.rol}, supporter=${firestoreProfile.isSupporter}")
                        model.syncChannelMemberships(result.id)
                        // A role change of the same account resets the selection to the new role's
                        // defaults.
                        if (oldProfile.telegramId == result.id && oldProfile.rol != firestoreProfile.rol) {
                            model.handleRoleTransition(result.id, firestoreProfile)
                        }

                        // Asignar canales iniciales en la primera instalación (sin canales configurados)
                        if (!model.hasUserConfiguredChannels() && model._selectedChannelIds.value.isEmpty()) {
                            if (model._officialChannels.value.isEmpty()) model.refreshOfficialChannels()
                            val availableChannels = model.telegramService.userChannels.value
                            val filteredChannels = model.filterChannelsForProfile(availableChannels, firestoreProfile)
                            // Profiles with unlimited channels get every filtered channel; others
                            // get the first three, so five filtered channels yield three ids.
                            val defaultSelection = if (firestoreProfile.hasUnlimitedChannels) {
                                filteredChannels.map { it.id }.toSet()
                            } else {
                                filteredChannels.take(3).map { it.id }.toSet()
                            }
                            if (defaultSelection.isNotEmpty()) {
                                Log.i("MainViewModel", "Primera instalación limpia: Asignando canales iniciales por defecto: $defaultSelection")
                                model.saveChannelIds(defaultSelection)
                                // Outside the splash screen the selection is only saved, with no
                                // navigation.
                                if (model._currentScreen.value == AppScreen.SPLASH_LOADING) {
                                    // This coroutine runs on IO, so the UI-facing selection call
                                    // is moved to the main dispatcher.
                                    withContext(Dispatchers.Main) {
                                    model.onChannelsSelected(defaultSelection, null, pushToRoot = false)
                                    }
                                }
                            }
                        }
                    }
                }
            }
    }
}
