package com.melritix.flipegramtv

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.data.telegram.JoinResult
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Confirma la edición de canales: intenta unirse a los canales nuevos con invite link,
 * valida la membresía de los canales personales y persiste la selección resultante.
 */
internal suspend fun MainViewModel.confirmChannelEdit(newSelected: Set<Long>) {
    // Without an edit snapshot, the current initial selection is the baseline for the diff.
    val oldSelected = _channelEditSnapshot ?: initialChannelIds
    
    // Only newly added ids are joined or checked; ids kept from before pass through without any
    // membership check.
    val toJoin = newSelected - oldSelected
    // Los canales removidos no se abandonan en Telegram; solo se intenta unir a los nuevos.
    val final = oldSelected.intersect(newSelected).toMutableSet()
    
    val failedToJoin = mutableListOf<String>()
    // An empty official list falls back to the built-in one, so official channels still find their
    // invite link.
    val currentOfficial = _officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
    
    for (id in toJoin) {
        val officialChannel = currentOfficial.find { it.id == id }
        // Only a known channel with a non-blank link is joined; anything else is just checked for
        // existing membership.
        if (officialChannel != null && officialChannel.inviteLink.isNotBlank()) {
            val joinResult = telegramService.ensureJoined(
                chatId = id,
                inviteLink = officialChannel.inviteLink,
                isOfficial = officialChannel.isOfficial
            )
            // AlreadyMember counts as success; any other result drops the id.
            if (joinResult is JoinResult.Success || joinResult is JoinResult.AlreadyMember) {
                final.add(id)
            } else {
                Log.w("MainViewModel", "confirmChannelEdit: Fallo JOIN a canal ${officialChannel.name} ($id): $joinResult")
                failedToJoin.add(officialChannel.name)
            }
        } else {
            // Canal personal o sin invite link: se verifica si el usuario ya es miembro.
            val isMember = telegramService.isUserMemberOfChat(id)
            if (isMember) {
                final.add(id)
            } else {
                Log.w("MainViewModel", "confirmChannelEdit: Usuario no es miembro del canal personal $id")
                failedToJoin.add("Canal $id")
            }
        }
    }
    
    // Example: old {1,2}, new {2,3,4}, 3 joined, 4 failed, gives {2,3}.
    _selectedChannelIds.value = final
    updateVisibilityFlags(final)
    
    // Persistir la selección con las membresías validadas
    val prefs = app.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
    prefs.edit().putStringSet("selected_channel_ids", final.map { it.toString() }.toSet()).apply()
    Log.i("MainViewModel", "confirmChannelEdit: Persistido exitosamente con membresias validadas -> $final")
    
    _channelEditSnapshot = null
    _draftChannelIds.value = null
    
    // Results are reported on the main thread, after state and prefs are written.
    withContext(Dispatchers.Main) {
        confirmChannelEditResultOnMain(failedToJoin, final)
    }
}
