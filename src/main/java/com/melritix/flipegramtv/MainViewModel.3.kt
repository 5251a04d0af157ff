/*
 * Runs a manual sync that reads every chat in _ownOfficialChatEntries exhaustively through the
 * repository, then refreshes the cache, and offers a catalog lookup on the IO dispatcher. Each run
 * takes a number from syncGeneration. When a newer run bumps that number, the older run stops its
 * loop and skips its cleanup. activeSyncJob and fullSyncJob both hold the current run's job, and
 * _isManualSyncing turns away new calls while a run is flagged.
 */
package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telemetry.UserProfile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Moves the repository call onto the IO dispatcher, so callers must suspend.
     */
    suspend fun getFullCatalogForSection(section: String): List<MediaItem> = withContext(Dispatchers.IO) {
        repository.getFullCatalogForSection(section)
    }

    fun triggerManualSync() {
        // While a run is flagged, a repeated trigger returns without starting anything.
        if (_isManualSyncing.value) {
            Log.d(
                "MainViewModel",
                "triggerManualSync: ya existe una sincronizaci\u00f3n manual activa, ignorando petici\u00f3n duplicada."
            )
            return
        }
        // Bumping the counter here makes any older run break out of its loop and leave the shared
        // flags alone in its finally block.
        val generation = syncGeneration.incrementAndGet()
        val previousJob = activeSyncJob
        activeSyncJob = null
        fullSyncJob?.cancel()
        _isManualSyncing.value = true
        _manualSyncStatusText.value = "Buscando novedades en Telegram..."

        val job = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Waits for the previous job to finish cancelling before this run clears
                // syncedChatIds.
                previousJob?.cancelAndJoin()

                // This early return still passes through finally, which clears _isManualSyncing
                // for this generation.
                if (!repository.isTdLibReady.value) {
                    Log.w("MainViewModel", "⚠ Sync manual omitido: TDLib aún no está listo")
                    return@launch
                }

                _manualSyncStatusText.value = "Buscando novedades en Telegram..."

                // The entries are copied into an ordered map, so the loop keeps their order and is
                // not affected by later state changes.
                val syncTargets = linkedMapOf<Long, String>()
                syncTargets.putAll(_ownOfficialChatEntries.value)

                if (syncTargets.isEmpty()) {
                    return@launch
                }

                synchronized(syncedChatIds) {
                    syncedChatIds.clear()
                }

                var completed = 0
                for ((chatId, title) in syncTargets) {
                    // Checked before each chat, so a newer run stops this one between chats rather
                    // than partway through one.
                    if (syncGeneration.get() != generation) {
                        break
                    }
                    _manualSyncStatusText.value = "Leyendo $title..."

                    repository.syncChatExhaustively(chatId = chatId)
                    synchronized(syncedChatIds) {
                        syncedChatIds.add(chatId)
                    }
                    completed++
                }
                forceCacheRefresh()
                Log.i("MainViewModel", "Sincronizacion manual finalizada — canales procesados: $completed")
            } catch (error: CancellationException) {
                Log.w("MainViewModel", "⚠ Sync manual cancelado")
                // Cancellation is rethrown so it propagates, while other errors are only logged.
                throw error
            } catch (throwable: Throwable) {
                Log.e("MainViewModel", "✗ Error en sync manual: ${throwable.message}", throwable)
            } finally {
                // Only the latest generation resets shared state, so an older run that ends late
                // cannot clear the flags of a newer one.
                if (syncGeneration.get() == generation) {
                    _isManualSyncing.value = false
                    activeSyncJob = null
                    fullSyncJob = null
                }
            }
        }
        activeSyncJob = job
        fullSyncJob = job
    }
}
