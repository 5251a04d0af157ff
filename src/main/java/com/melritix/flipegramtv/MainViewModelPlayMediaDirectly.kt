package com.melritix.flipegramtv

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.toMediaItem
import kotlinx.coroutines.launch

fun MainViewModel.playMediaDirectly(mediaId: String, startPositionMs: Long) {
    viewModelScope.launch {
        // Esperar a que el Splash termine
        while (_currentScreen.value == AppScreen.SPLASH_LOADING) {
            // Polls every 200 ms; the loop ends only when the screen leaves SPLASH_LOADING or
            // viewModelScope is cancelled.
            kotlinx.coroutines.delay(200)
        }
        // Buscamos el MediaItem completo en Room usando el id
        val item = channelMediaCacheDao.getById(mediaId)?.toMediaItem()
        if (item != null) {
            Log.i("MainViewModel", "playMediaDirectly: iniciando reproducción directa de '${item.title}' (pos=${startPositionMs}ms)")
            // An empty poster falls back to the backdrop, and a null logo becomes an empty string.
            // startPlayback resolves the stream URL itself.
            startPlayback(
                fileId = item.fileId,
                title = item.title,
                mediaId = item.id,
                posterUrl = item.posterUrl.ifEmpty { item.backdropUrl },
                isSeries = item.isSeries,
                topicId = item.topicId,
                chatId = item.chatId,
                messageId = item.messageId,
                fileSize = item.fileSize,
                durationMs = item.durationMs,
                fileName = item.rawFileName,
                backdropUrl = item.backdropUrl,
                channelPosterUrl = item.posterUrl,
                logoUrl = item.logoUrl ?: "",
                startPositionMs = startPositionMs,
                multipartJson = item.multipartJson
            )
        } else {
            // An unknown id is only logged, and nothing plays.
            Log.w("MainViewModel", "playMediaDirectly: item no encontrado en Room para mediaId=$mediaId")
        }
    }
}

// ---------- SYNC SILENCIOSO DE MEMBRESÍAS DE CANALES ----------
fun MainViewModel.syncMembershipsSilently(startPositionMs: Long) {
    viewModelScope.launch {
        // Failures are only logged, so this sync never reaches the UI.
        try {
            syncChannelMemberships(startPositionMs)
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error silencioso en syncChannelMemberships: ${e.message}")
        }
    }
}
