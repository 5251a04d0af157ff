package com.melritix.flipegramtv.data.telegram

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.data.storage.StorageUtils
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

class TelegramClientManager private constructor(private val context: Context) : Client.ResultHandler {

    /**
     * Comprueba en segundo plano si el mensaje de vídeo indicado sigue disponible.
     */
    suspend fun checkVideoAvailability(chatId: Long, messageId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val currentClient = client
                // Without a client nothing is sent and the message is reported as unavailable.
                if (currentClient == null) {
                    continuation.resume(false)
                    return@suspendCancellableCoroutine
                }
                currentClient.send(TdApi.GetMessage(chatId, messageId)) { result ->
                    if (continuation.isActive) {
                        continuation.resume(result is TdApi.Message)
                    }
                }
            }
        }
    }

    /**
     * Borra el contenido de los directorios temporales sin tocar los archivos de sesión.
     */
    fun cleanTempStorage() {
        try {
            // The directories are created first so the cache layout exists even when nothing needs
            // deleting.
            ensureTdlibMediaDirectories()
            val tdlibMediaDir = java.io.File(context.cacheDir, "tdlib_media")
            val tempDir = java.io.File(tdlibMediaDir, "temp")
            if (tempDir.exists() && tempDir.isDirectory) {
                // listFiles() returns null on an I/O error, and that directory is then skipped.
                tempDir.listFiles()?.forEach { file ->
                    if (!isSessionFile(file.name)) {
                        file.deleteRecursively()
                    }
                }
            }
            val tdlibTempDir = java.io.File(context.filesDir, "tdlib/temp")
            if (tdlibTempDir.exists() && tdlibTempDir.isDirectory) {
                tdlibTempDir.listFiles()?.forEach { file ->
                    if (!isSessionFile(file.name)) {
                        file.deleteRecursively()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("TelegramClientManager", "Error limpiando almacenamiento temporal: ${e.message}")
        }
    }

    /**
     * Asegura que los directorios necesarios para TDLib existan en almacenamiento interno (cache)
     */
    fun ensureTdlibMediaDirectories() {
        try {
            val tdlibMediaDir = java.io.File(context.cacheDir, "tdlib_media")
            if (!tdlibMediaDir.exists()) {
                tdlibMediaDir.mkdirs()
            }
            
            val tempDir = java.io.File(tdlibMediaDir, "temp")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            
            val videosDir = java.io.File(tdlibMediaDir, "videos")
            if (!videosDir.exists()) {
                videosDir.mkdirs()
            }
            
            val docsDir = java.io.File(tdlibMediaDir, "documents")
            if (!docsDir.exists()) {
                docsDir.mkdirs()
            }

            val streamCacheDir = java.io.File(context.cacheDir, "stream_v2_cache")
            if (!streamCacheDir.exists()) {
                streamCacheDir.mkdirs()
            }

            val multipartCacheDir = java.io.File(context.cacheDir, "stream_v2_multipart_cache")
            if (!multipartCacheDir.exists()) {
                multipartCacheDir.mkdirs()
            }

            val tdlibTempDir = java.io.File(context.filesDir, "tdlib/temp")
            if (!tdlibTempDir.exists()) {
                tdlibTempDir.mkdirs()
            }
        } catch (e: Exception) {
            Log.e("TelegramClientManager", "Error asegurando directorios tdlib_media: ${e.message}")
        }
    }

    fun getAuthState() = authState

    /**
     * Obtiene el tamaño total actual de la caché de medios en bytes
     */
    fun getCacheSizeBytes(): Long {
        var totalSize = 0L
        val bestMediaDir = StorageUtils.getBestMediaDirectory(context)
        val cachedDirs = listOf(
            java.io.File(bestMediaDir, "videos"),
            java.io.File(bestMediaDir, "documents"),
            java.io.File(bestMediaDir, "temp"),
            java.io.File(bestMediaDir, "animations"),
            java.io.File(bestMediaDir, "photos"),
            java.io.File(context.filesDir, "tdlib/videos"),
            java.io.File(context.filesDir, "tdlib/documents"),
            java.io.File(context.filesDir, "tdlib/temp"),
            java.io.File(context.filesDir, "tdlib/photos"),
            java.io.File(context.filesDir, "tdlib/animations"),
            java.io.File(context.cacheDir, "tdlib_media/videos"),
            java.io.File(context.cacheDir, "tdlib_media/documents"),
            java.io.File(context.cacheDir, "tdlib_media/temp"),
            java.io.File(context.cacheDir, "tdlib_media/photos"),
            java.io.File(context.cacheDir, "tdlib_media/animations"),
            java.io.File(context.cacheDir, "image_cache")
        ).toSet().toList()

        for (dir in cachedDirs) {
            if (dir.exists() && dir.isDirectory) {
                for (file in dir.walkTopDown()) {
                    // This walks all depths, unlike clearMediaCache, which only deletes top-level
                    // entries. Session files are never counted.
                    if (file.isFile && !isSessionFile(file.name)) { // ¡También excluimos sesión en el rastreo de tamaño!
                        totalSize += file.length()
                    }
                }
            }
        }
        return totalSize
    }

    /**
     * Consulta el espacio libre disponible en bytes en el dispositivo.
     */
    fun getAvailableDiskSpaceBytes(): Long {
        return StorageUtils.getActiveStorageFreeBytes(context)
    }

    /**
     * Asegura espacio libre para iniciar una reproducción, liberando espacio temporal (caché) si es necesario.
     */
    suspend fun ensureSpaceForPlayback(requiredBytes: Long, excludeFileId: Int = 0): Boolean {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // 700 MB is 734,003,200 bytes, so a 1 GiB file (1,073,741,824 bytes) needs
            // 1,807,745,024 bytes free.
            val marginBytes = 700L * 1024 * 1024 // 700 MB de margen de seguridad por defecto
            val totalRequired = requiredBytes + marginBytes
            
            val freeSpaceBefore = getAvailableDiskSpaceBytes()
            if (freeSpaceBefore >= totalRequired) {
                return@withContext true
            }

            Log.d("TelegramClientManager", "ensureSpaceForPlayback: Espacio libre ($freeSpaceBefore bytes) insuficiente para archivo ($requiredBytes bytes) + margen. Limpiando caché...")
            
            // Se libera espacio en cascada excluyendo el archivo que se está reproduciendo (si lo hay)
            clearMediaCache(excludeFileId)
            
            // Free space is read again after clearing, and the result is false if it is still
            // below the requirement.
            val freeSpaceAfter = getAvailableDiskSpaceBytes()
            Log.d("TelegramClientManager", "ensureSpaceForPlayback: Espacio libre tras limpieza: $freeSpaceAfter bytes")
            
            return@withContext freeSpaceAfter >= totalRequired
        }
    }

    /**
     * Borra el almacenamiento multimedia temporal sin borrar nunca los archivos de sesión de TDLib.
     */
    suspend fun clearMediaCache(excludeFileId: Int = 0): Long {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val sizeBefore = getCacheSizeBytes()
            // An excludeFileId of 0 means nothing is excluded, so every active download is
            // cancelled. The path is resolved before any deletion so the step 2 comparison still
            // has it.
            val excludedPath = if (excludeFileId != 0) getLocalFilePath(excludeFileId) else null

            // 1. Cancelar las descargas activas salvo la del archivo excluido
            getFileDownloadMap().keys.toList().forEach { activeId ->
                if (activeId != excludeFileId) {
                    try {
                        // Passing false for onlyIfPending also cancels downloads that have already
                        // started.
                        getClient()?.send(TdApi.CancelDownloadFile(activeId, false), null)
                    } catch (e: Exception) {
                        // ignorar
                    }
                }
            }

            // 2. Limpiar y borrar los archivos física en disco recursivamente
            val bestMediaDir = StorageUtils.getBestMediaDirectory(context)
            // toSet() only drops exact path duplicates, for example when bestMediaDir equals one
            // of the fixed directories, so no directory is visited twice.
            val targetDirs = listOf(
                java.io.File(bestMediaDir, "videos"),
                java.io.File(bestMediaDir, "documents"),
                java.io.File(bestMediaDir, "temp"),
                java.io.File(bestMediaDir, "animations"),
                java.io.File(bestMediaDir, "photos"),
                java.io.File(context.filesDir, "tdlib/videos"),
                java.io.File(context.filesDir, "tdlib/documents"),
                java.io.File(context.filesDir, "tdlib/temp"),
                java.io.File(context.filesDir, "tdlib/photos"),
                java.io.File(context.filesDir, "tdlib/animations"),
                java.io.File(context.cacheDir, "tdlib_media/videos"),
                java.io.File(context.cacheDir, "tdlib_media/documents"),
                java.io.File(context.cacheDir, "tdlib_media/temp"),
                java.io.File(context.cacheDir, "tdlib_media/photos"),
                java.io.File(context.cacheDir, "tdlib_media/animations"),
                java.io.File(context.cacheDir, "image_cache")
            ).toSet().toList()

            for (dir in targetDirs) {
                if (dir.exists() && dir.isDirectory) {
                    // Only top-level entries are inspected, so the session-name check and the
                    // excluded-path check apply to those names alone. Subdirectories are removed
                    // whole.
                    dir.listFiles()?.forEach { file ->
                        // Regla absoluta y redundante: Nunca borrar archivos de la base de datos de TDLib (sesión)
                        val isSession = isSessionFile(file.name)
                        if (!isSession) {
                            // Omitir el archivo excluido (el que se está reproduciendo) si aplica
                            val isExcludedFile = excludedPath != null && file.absolutePath == excludedPath
                            if (!isExcludedFile) {
                                try {
                                    if (file.isFile) {
                                        file.delete()
                                    } else {
                                        file.deleteRecursively()
                                    }
                                } catch (e: Exception) {
                                    Log.w("TelegramClientManager", "No se pudo borrar ${file.name}: ${e.message}")
                                }
                            }
                        }
                    }
                }
            }

            // 3. Pedir a TDLib que optimice su almacenamiento de vídeos, documentos y animaciones
            try {
                // The null handler means the result is not awaited, so space freed by this request
                // may not show up in the size or free-space readings taken afterwards.
                getClient()?.send(
                    TdApi.OptimizeStorage(
                        0, // size (0 = ninguna meta de tamaño específica)
                        0, // ttl (0 = ninguna meta de tiempo específica)
                        0, // count (0 = ninguna meta de número de archivos)
                        0, // immunityDelay (0 = sin retardo)
                        arrayOf(TdApi.FileTypeVideo(), TdApi.FileTypeDocument(), TdApi.FileTypeAnimation()),
                        null, // chatIds (null = todos los chats)
                        null, // excludedChatIds
                        false,
                        0
                    ), 
                    null
                )
            } catch (e: Exception) {
                Log.e("TelegramClientManager", "Error en OptimizeStorage nativo: ${e.message}")
            }

            // 4. Quitar de la caché en memoria las entradas no excluidas
            getFileDownloadMap().keys.toList().forEach { activeId ->
                if (activeId != excludeFileId) {
                    getFileDownloadMap().remove(activeId)
                }
            }

            val sizeAfter = getCacheSizeBytes()
            val freedBytes = sizeBefore - sizeAfter
            // Other downloads can grow files between the two measurements, so a negative
            // difference is clamped. For example, 500 MB before and 520 MB after reports 0.
            val finalFreed = if (freedBytes < 0) 0L else freedBytes
            
            // The integer division truncates, so 1.5 MB freed is logged as 1 MB.
            Log.d("TelegramClientManager", "Caché purgada con éxito sin tocar sesión: ${finalFreed / (1024 * 1024)} MB liberados (excluido fileId=$excludeFileId)")
            finalFreed
        }
    }

    /**
     * Carga en segundo plano los chats de los canales indicados.
     */
    suspend fun ensureChannelsLoaded(channels: List<ManagedChannel>) {
        withContext(Dispatchers.IO) {
            for (channel in channels) {
                // A failing channel is logged and does not stop the remaining ones from loading.
                try {
                    val chat = getChatSync(channel.chatId)
                    if (chat != null) {
                        cacheChat(chat)
                    }
                } catch (e: Exception) {
                    Log.w("TelegramClientManager", "Error cargando canal ${channel.chatId}: ${e.message}")
                }
            }
        }
    }

    fun fetchChatsByIds(chatIds: LongArray) {
        if (chatIds.isEmpty()) return
        // This returns immediately while the fetch runs on scope. A chat that fails is logged and
        // the rest are still fetched.
        scope.launch(Dispatchers.IO) {
            Log.d("TelegramClientManager", "Iniciando extracción en lote de metadatos para ${chatIds.size} canales seguidos (${chatIds.contentToString()})")
            for (chatId in chatIds) {
                try {
                    val chat = getChatSync(chatId)
                    if (chat != null) {
                        cacheChat(chat)
                    }
                } catch (e: Exception) {
                    Log.w("TelegramClientManager", "⚠️ Error extrayendo chat $chatId de forma aislada: ${e.message}")
                }
            }
            Log.d("TelegramClientManager", "📥 Extracción en lote de metadatos de recomendaciones de ${chatIds.size} canales completada en segundo plano.")
        }
    }

    /**
     * Borra un archivo físico del caché.
     */
    fun deleteFile(fileId: Int, callback: ((Boolean) -> Unit)?) {
        // Deletion is skipped while an external player reads the file, and the callback then gets
        // false, the same as a failed deletion. When client is null nothing is sent and the
        // callback is never invoked.
        if (!LocalStreamingServerV2.isExternalPlaybackActive() && !MainActivity.isExternalPlayerActive) {
            client?.send(TdApi.DeleteFile(fileId)) { result ->
                val deleted = result is TdApi.Ok
                if (deleted) {
                    // The in-memory entry is dropped only when TDLib confirms with TdApi.Ok.
                    getFileDownloadMap().remove(fileId)
                }
                callback?.invoke(deleted)
            }
            return
        }
        Log.i("TelegramClientManager", "deleteFile($fileId) ignorado: reproducción externa (VLC) activa")
        callback?.invoke(false)
    }

    /**
     * Descarga un fragmento del archivo a partir de offset, con la prioridad indicada.
     */
    fun downloadChunk(fileId: Int, offset: Long, limit: Long, priority: Int) {
        ensureTdlibMediaDirectories()
        // Errors are only logged. The caller receives no result from this call.
        client?.send(TdApi.DownloadFile(fileId, priority, offset, limit, false)) { result ->
            if (result is TdApi.Error) {
                Log.e("TelegramClientManager", "downloadChunk error (fileId=$fileId, offset=$offset, limit=$limit): ${result.code} - ${result.message}")
                return@send
            }
            if (result is TdApi.File) {
                Log.d("TelegramClientManager", "downloadChunk ok (fileId=$fileId, offset=$offset, limit=$limit): size=${result.size}, dl=${result.local.downloadedSize}")
            }
        }
    }

    /**
     * Descarga la miniatura si aún no está completa en disco.
     */
    fun downloadThumbnail(fileId: Int) {
        // A fileId of 0 is treated as no thumbnail.
        if (fileId == 0) return
        val cached = getFileDownloadMap()[fileId]
        if (cached != null) {
            val local = cached.local
            // The request is skipped only when the cached entry is complete and the file is still
            // on disk. A file removed by cache cleaning is fetched again.
            if (local.isDownloadingCompleted && local.path.isNotEmpty() && File(cached.local.path).exists()) {
                return
            }
        }
        // Priority 32 is the top of TDLib's 1–32 range. An offset of 0 with a limit of 0 requests
        // the whole file.
        client?.send(TdApi.DownloadFile(fileId, 32, 0L, 0L, false)) { result ->
            if (result is TdApi.File) {
                // The stored File may still be incomplete, in which case the next call sends the
                // request again.
                getFileDownloadMap()[fileId] = result
            }
        }
    }
}
