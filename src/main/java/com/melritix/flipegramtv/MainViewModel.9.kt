package com.melritix.flipegramtv

import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds navigation, playback and catalog-maintenance state, reusing the services and caches owned
 * by TeveFlipeApp.
 */
class MainViewModel(application: android.app.Application) : AndroidViewModel(application) {

    private val app = application as TeveFlipeApp
    private val telegramService = app.telegramService
    private val clientManager = app.clientManager
    private val sectionItemsCache = app.sectionItemsCache
    private val derivedSectionCache = app.derivedSectionCache
    private val channelMediaCacheDao = app.channelMediaCacheDao

    // Se inicializa con CATALOG_HOME para evitar estados vacíos
    private val _navStack = MutableStateFlow<List<NavEntry>>(listOf(
        NavEntry(AppScreen.CATALOG_HOME)
    ))

    private val _currentScreen = MutableStateFlow<AppScreen>(AppScreen.CATALOG_HOME)

    private val _activeSeriesItem = MutableStateFlow<MediaItem?>(null)

    private var screenBeforePlayer: AppScreen = AppScreen.CATALOG_HOME
    private val _activePlaybackSession = MutableStateFlow<PlaybackSession?>(null)

    /**
     * Reparación única para foros personales.
     * En cada llamada purga filas planas contaminadas, corrige banderas de tópicos y pliega
     * multipartes en Room. Si la reparación aún no está marcada, respalda la base de datos y
     * reinicia la sincronización de los foros personales.
     */
    suspend fun performPersonalForumsOneTimeRepair() {
        val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        
        // ⚡ 1. Purga de filas planas contaminadas; se ejecuta en cada llamada.
        try {
            val purgedCount = channelMediaCacheDao.purgeAllContaminatedFlatRows()
            if (purgedCount > 0) {
                Log.i("MainViewModel", "⚡ performPersonalForumsOneTimeRepair: $purgedCount filas planas contaminadas purgadas automáticamente.")
            }
            
            // Corrige banderas de foro corruptas (isForumTopic=0 en tópicos reales).
            val fixedCount = channelMediaCacheDao.fixCorruptedTopicFlags()
            if (fixedCount > 0) {
                Log.i("MainViewModel", "⚡ performPersonalForumsOneTimeRepair: $fixedCount episodios corregidos con isForumTopic=0.")
            }
            
            // Plegado multiparte en Room.
            foldAndPersistMultipartInRoom(emptyList())
        } catch (e: Exception) {
            Log.w("MainViewModel", "Aviso purgando filas contaminadas o plegando multiparte: ${e.message}")
        }

        // ⚡ 2. Verificar bandera de reparación
        if (prefs.getBoolean("personal_forums_repaired_v2", false)) {
            // This check sits after step 1 on purpose, so the purge, flag fix and fold run on
            // every call even once the repair is marked done.
            return
        }
        
        try {
            val channels = telegramService.getUserChannels().value
            val personalForumChannels = channels.filter { !isOfficialChannel(it.id) && it.isForum }
            
            // Sin foros personales: se marca como reparado solo si ya hay canales cargados.
            if (personalForumChannels.isEmpty()) {
                // An empty channel list may only mean channels are not loaded yet. Setting the
                // flag then would skip the repair for good, so the next call checks again.
                if (channels.isNotEmpty()) {
                    prefs.edit().putBoolean("personal_forums_repaired_v2", true).apply()
                }
                return
            }

            Log.i("MainViewModel", "performPersonalForumsOneTimeRepair: Iniciando respaldo y reparación para ${personalForumChannels.size} foros personales...")
            
            // Respaldo de la base de datos (y su WAL) antes de reparar.
            try {
                val mainDb = app.getDatabasePath("watch_progress_db")
                if (mainDb.exists()) {
                    val backupDb = java.io.File(mainDb.parentFile, "watch_progress_db_pre_forum_repair.bak")
                    // Kotlin's copyTo does not overwrite by default. If a backup already exists it
                    // throws, the inner catch logs it, and the repair continues without a new
                    // backup.
                    mainDb.copyTo(backupDb)
                    // The WAL is copied too because committed pages may still live only in the
                    // -wal file, which can leave the main file alone out of date.
                    val walFile = java.io.File(mainDb.path + "-wal")
                    if (walFile.exists()) {
                        walFile.copyTo(java.io.File(backupDb.path + "-wal"))
                    }
                    Log.i("MainViewModel", "performPersonalForumsOneTimeRepair: Respaldo de BD generado exitosamente en ${backupDb.name}")
                }
            } catch (e: Exception) {
                Log.w("MainViewModel", "Aviso creando respaldo de BD: ${e.message}")
            }
            
            val editor = prefs.edit()
            for (fg in personalForumChannels) {
                val purgedRows = channelMediaCacheDao.deleteContaminatedFlatRows(fg.id)
                Log.i("MainViewModel", "performPersonalForumsOneTimeRepair: Canal '${fg.title}' (${fg.id}): $purgedRows filas planas contaminadas eliminadas.")
                
                // Resetting status, cursor and these keys makes the next sync scan each forum from
                // its first message.
                setChannelSyncStatus(fg.id, ChannelSyncStatus.NOT_STARTED, 0)
                saveChannelCursor(fg.id, 0L)
                editor.remove("last_scanned_message_id_${fg.id}")
                editor.remove("last_synced_msg_id_${fg.id}")
                editor.remove("is_fully_synced_${fg.id}")
            }
            editor.putBoolean("personal_forums_repaired_v2", true).apply()

            // The caches are cleared before the reload so it cannot serve items derived from the
            // purged rows.
            sectionItemsCache.clear()
            derivedSectionCache.clear()
            executeLoadCatalog(personalForumChannels.map { it.id }.toSet())
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error en performPersonalForumsOneTimeRepair: ${e.message}", e)
        }
    }

    fun playNextEpisode(nextEpisode: EpisodeItem) {
        val activeGroup = _activeSeriesItem.value
        val activeSession = _activePlaybackSession.value
        val seriesTitle = activeGroup?.title?.trim().orEmpty()
        val episodeTitle = nextEpisode.title.trim()
        // The check ignores case. With series "Foo", episode "foo 1x02" stays as is, while "1x02"
        // becomes "Foo - 1x02".
        val combinedTitle = if (seriesTitle.isNotEmpty() && !episodeTitle.startsWith(seriesTitle, ignoreCase = true)) {
            "$seriesTitle - $episodeTitle"
        } else episodeTitle
        // A blank group value falls through to the current session's value, then to "".
        val fallbackPoster = activeGroup?.posterUrl?.takeIf { it.isNotBlank() } ?: activeSession?.posterUrl ?: ""
        val fallbackBackdrop = activeGroup?.backdropUrl?.takeIf { it.isNotBlank() } ?: activeSession?.backdropUrl ?: ""
        val fallbackLogo = activeGroup?.logoUrl?.takeIf { it.isNotBlank() } ?: activeSession?.logoUrl ?: ""
        // The poster is preferred and the backdrop is the fallback. Both may be empty.
        val fallbackArt = if (fallbackPoster.isNotEmpty()) fallbackPoster else fallbackBackdrop
        // Al volver a la fila Continuar viendo del catálogo, el foco aterriza en el siguiente episodio.
        if (screenBeforePlayer == AppScreen.CATALOG_HOME && getLastFocusedRowKey() == "CONTINUE_WATCHING") {
            setLastFocusedMovieId(nextEpisode.id)
        }
        // Libera watchdog y archivo del episodio anterior antes de iniciar el siguiente.
        activeSession?.let { old ->
            if (old.fileId != 0 && old.fileId != nextEpisode.fileId) {
                clientManager.stopStorageWatchdog()
                clientManager.cancelDownload(old.fileId)
                app.purgeStreamingFragments(old.fileId)
            }
        }
        startPlayback(
            fileId = nextEpisode.fileId,
            title = combinedTitle,
            messageId = nextEpisode.id,
            posterUrl = fallbackArt,
            isSeries = true,
            topicId = nextEpisode.topicId,
            chatId = nextEpisode.chatId,
            channelMessageId = nextEpisode.messageId,
            fileSize = nextEpisode.fileSize,
            durationMs = nextEpisode.durationSeconds * 1000L,
            backdropUrl = fallbackBackdrop,
            channelPosterUrl = fallbackPoster,
            channelLogoUrl = fallbackLogo,
            startPositionMs = 0L,
            recommendedNextItemsOverride = { listOf(nextEpisode) }
        )
    }

    fun popNav(): NavEntry? {
        val current = _navStack.value
        // The root entry is never removed. Callers get null and the stack is left unchanged.
        if (current.size <= 1) return null // Debe quedar al menos una pantalla
        val removed = current.last()
        val newStack = current.dropLast(1)
        _navStack.value = newStack
        _currentScreen.value = newStack.last().screen
        Log.d("MainViewModel", "NavStack POP: ${removed.screen} -> ${newStack.last().screen} | Profundidad: ${newStack.size}")
        return removed
    }

    fun processCategoryItems(channelId: Long, rawItems: List<MediaItem>, isSaga: Boolean, isManualGrup: Boolean): List<MediaItem> {
        val containsTopicItems = rawItems.any { it.isForumTopic && it.id.contains("_topic_") }
        val useConsolidate = isManualGrup || isSaga || containsTopicItems
        
        val filteredRawItems = if (containsTopicItems) {
            // Excluye el tópico 1 (General).
            rawItems.filter { it.isForumTopic && it.id.contains("_topic_") && it.topicId != 1 }
        } else { rawItems }

        return if (useConsolidate) {
            consolidateSeriesItems(filteredRawItems).map {
                when {
                    // Saga takes precedence: a saga channel with topics is never marked as a
                    // collection.
                    isSaga -> it.copy(isSeries = true, libraryCategory = "Saga", isCollection = false)
                    containsTopicItems && !isOfficialChannel(channelId) -> it.copy(isSeries = true, libraryCategory = "Colección", isCollection = true)
                    else -> it
                }
            }
        } else {
            // Sin consolidación: pliega multipartes con el agrupador central.
            com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper.foldMultipartItems(filteredRawItems)
        }
    }

    fun purgeBrokenMedia(messageId: Long, channelId: Long, mediaId: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Both caches are cleared after the delete so derived sections no longer show the
            // removed item.
            channelMediaCacheDao.deleteByChatAndMessageId(channelId, messageId)
            sectionItemsCache.clear()
            derivedSectionCache.clear()
        }
    }

    // Purga definitiva de elementos borrados hace más de 7 días.
    suspend fun purgeExpiredDeleted(): Int {
        return try {
            // 604800000 ms is 7 × 24 × 60 × 60 × 1000, which is seven days.
            val cutoff = System.currentTimeMillis() - 604800000L
            val purgedCount = channelMediaCacheDao.purgeExpiredDeleted(cutoff)
            if (purgedCount > 0) {
                android.util.Log.i("MainViewModel", "Purga definitiva de 7 días: $purgedCount elementos eliminados purgados de Room.")
            }
            purgedCount
        } catch (e: Exception) {
            android.util.Log.e("MainViewModel", "Error en purga de 7 días: ${e.message}")
            // On failure this returns 0, the same as when nothing was purged.
            0
        }
    }

}
