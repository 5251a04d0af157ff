package com.melritix.flipegramtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Work on the channel is cancelled before the purge, so running sync jobs stop before its cached
 * rows are deleted. Favourites and playback progress are kept.
 */
suspend fun MainViewModel.repairChannel(channelId: Long) {
    android.util.Log.i(
        "MainViewModel",
        "Reparando canal $channelId: cancelando syncs y purgando cache local sin tocar favoritos ni progreso..."
    )
    // 1. Cancelar cualquier trabajo en curso del canal
    channelSyncJobManager.cancelChannel(
        channelId = channelId,
        reason = "Reparación de canal solicitada por usuario"
    )

    // 2. Purgar datos locales derivados del canal. Favoritos y progreso de vídeo no se borran.
    channelMediaCacheDao.deleteByChatId(channelId)

    // Restablecer estado/progreso a 0 para forzar re-escaneo desde el principio. The setters keep
    // a stored id over 0, so the ids are removed as the one-time forum repair does.
    setChannelSyncStatus(channelId, MainViewModel.ChannelSyncStatus.INTERRUPTED, 0L)
    app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE).edit()
        .remove("last_synced_msg_id_$channelId").remove("last_scanned_message_id_$channelId").apply()

    // 3. Limpiar caches locales y estado visual temporal
    withContext(Dispatchers.Main) {
        sectionItemsCache.clear()
        derivedSectionCache.clear()
        // Only this channel's category is removed. The id must match the "chat_<id>" format built
        // when the catalog is reloaded.
        _categories.value = _categories.value.filter { it.id != "chat_$channelId" }
    }

    // 4. Disparar recarga de base de datos (cache frio de disco actualizado)
    loadColdDiskCache()

    // 5. Disparar re-sincronización manual
    triggerManualSync()
    android.util.Log.i("MainViewModel", "Canal $channelId reparado y re-escaneo iniciado.")
}
