package com.melritix.flipegramtv.data.stream.v2.multipart

import android.content.Context
import android.util.Log

import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v2.TelegramRangeReader
import com.melritix.flipegramtv.data.telegram.TelegramClientManager

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * Motor de verificación en segundo plano para paquetes multiparte en Telegram.
 * Guarda en SharedPreferences las claves rechazadas y verificadas, de modo que los
 * paquetes comprimidos se descartan de la base de datos sin volver a leer la red.
 */
object MultipartBackgroundValidator {

    private const val TAG = "MultipartBgValidator"
    private const val PREFS_NAME = "teveflipe_prefs"
    private const val KEY_REJECTED = "rejected_multipart_keys"

    // Clave dinánmica para paquetes verificados como nativos (STORE)
    private const val KEY_VERIFIED = "verified_multipart_keys"

    // Semáforo global que limita a 2 las validaciones concurrentes
    internal val validationSemaphore = Semaphore(2)

    // Rastreador thread-safe de claves en ejecución para evitar validaciones duplicadas
    internal val activeValidationKeys = ConcurrentHashMap.newKeySet<String>()

    // Claves conocidas de paquetes comprimidos; se tratan siempre como rechazadas
    val KNOWN_COMPRESSED_KEYS = setOf(
        "-1003763464899_111149056",
        "-1003763464899_114294784",
        "-5498750167_48543825920",
        "-5498750167_48563748864",
        "-5498750167_48581574656",
        "-5498750167_17659068416",
        "-5498750167_17649631232",
        "-5498750167_17629708288",
        "-5498750167_17633902592",
        "-1003763464899_660602880",
        "-1004467288762_4965007360",
        "-1003763464899_2246049792"
    )

    /**
     * Limpia completamente la memoria segura de paquetes marcados previamente como inválidos.
     */
    fun clearRejectedKeys(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only keys stored on disk are removed. KNOWN_COMPRESSED_KEYS still count as rejected
        // afterwards.
        prefs.edit().remove(KEY_REJECTED).apply()
        Log.i(TAG, "Lista de $KEY_REJECTED purgada")
    }

    /**
     * Devuelve la unión de las claves comprimidas conocidas y las rechazadas en disco.
     */
    fun getRejectedKeys(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val dynamicKeys = prefs.getStringSet(KEY_REJECTED, null) ?: emptySet()
        // Known keys are always part of the result. Nothing stored on disk can remove them.
        return KNOWN_COMPRESSED_KEYS + dynamicKeys
    }

    /**
     * Devuelve las claves verificadas dinánmicamente en disco.
     */
    fun getVerifiedKeys(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getStringSet(KEY_VERIFIED, null) ?: emptySet()
    }

    /**
     * Extrae la clave compuesta (chatId_messageId) de la Parte 0 de un MediaItem.
     */
    fun getPart0Key(item: MediaItem): String? {
        val json = item.multipartJson
        if (json.isNullOrBlank()) return null
        return try {
            val parts = MultipartGrouper.deserializeParts(json)
            val part0 = parts.firstOrNull()
            // If the JSON holds no parts, the item's own messageId is used. For chatId 42 and a
            // part 0 messageId of 7, the key is "42_7".
            val realMid = part0?.messageId ?: item.messageId
            "${item.chatId}_$realMid"
        } catch (e: Exception) {
            "${item.chatId}_${item.messageId}"
        }
    }

    /**
     * Known keys are checked first, without reading preferences.
     */
    fun isRejected(context: Context, key: String): Boolean {
        // 1. Validar coincidencia directa con las claves comprimidas conocidas
        if (KNOWN_COMPRESSED_KEYS.contains(key)) return true

        // 2. Consultar las claves rechazadas guardadas en disco.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing stored set means no key has been rejected dynamically.
        val rejectedSet = prefs.getStringSet(KEY_REJECTED, null) ?: return false
        return rejectedSet.contains(key)
    }

    fun isRejectedItem(context: Context, item: MediaItem): Boolean {
        // Items without multipart JSON have no key and are never reported as rejected.
        val key = getPart0Key(item) ?: return false
        return isRejected(context, key)
    }

    /**
     * Verifica síncronamente si un paquete multiparte ha sido previamente verificado como nativo.
     */
    fun isVerified(context: Context, key: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing stored set means no key has been verified yet.
        val verifiedSet = prefs.getStringSet(KEY_VERIFIED, null) ?: return false
        return verifiedSet.contains(key)
    }

    /**
     * Añade inmediatamente la clave a la lista de rechazados dinánmicos para descarte instantáneo.
     * Garantiza atomicidad y persistencia en disco usando synchronized.
     */
    fun markRejected(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        synchronized(this) {
            // getStringSet's returned set must not be modified, so it is copied first. The lock
            // makes the read, add and write one step, so two calls in this process cannot
            // overwrite each other's keys. The write itself is asynchronous through apply.
            val currentSet = prefs.getStringSet(KEY_REJECTED, null)?.toMutableSet() ?: mutableSetOf()
            if (currentSet.add(key)) {
                prefs.edit().putStringSet(KEY_REJECTED, currentSet).apply()
                Log.w(TAG, "Clave añadida a $KEY_REJECTED: $key (Total en lista negra: ${currentSet.size})")
            }
        }
    }

    /**
     * Añade la clave a la lista de verificados nativos en disco.
     * Previene validaciones redundantes.
     */
    fun markVerified(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        synchronized(this) {
            val currentSet = prefs.getStringSet(KEY_VERIFIED, null)?.toMutableSet() ?: mutableSetOf()
            if (currentSet.add(key)) {
                prefs.edit().putStringSet(KEY_VERIFIED, currentSet).apply()
                Log.d(TAG, "Clave añadida a $KEY_VERIFIED: $key (Total verificadas: ${currentSet.size})")
            }
        }
    }

    /**
     * Permite rehabilitar un paquete que fue marcado como comprimido.
     */
    fun removeRejected(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        synchronized(this) {
            // With no stored set there is nothing to remove. A key from KNOWN_COMPRESSED_KEYS can
            // never be rehabilitated here.
            val currentSet = prefs.getStringSet(KEY_REJECTED, null)?.toMutableSet() ?: return
            if (currentSet.remove(key)) {
                prefs.edit().putStringSet(KEY_REJECTED, currentSet).apply()
                Log.i(TAG, "Clave $key removida de $KEY_REJECTED")
            }
        }
    }

    /**
     * Realiza la inspección proactiva para paquetes multiparte en segundo plano.
     * Si detecta compresión, bloquea la clave en disco y purga el archivo local.
     * Si detecta contenido STORE puro, marca la clave como verificada.
     */
    fun validatePendingMultiparts(
        context: Context,
        items: List<MediaItem>,
        scope: CoroutineScope,
        clientManager: TelegramClientManager,
        channelMediaCacheDao: ChannelMediaCacheDao,
        onInvalidDetected: (MediaItem, String) -> Unit
    ) {
        // Items without multipart JSON are skipped entirely and never deleted or marked.
        val multiparts = items.filter { !it.multipartJson.isNullOrBlank() }
        if (multiparts.isEmpty()) return

        for (item in multiparts) {
            val key = getPart0Key(item) ?: continue

            // 1. Si ya está en la lista negra dinánmica persistente, eliminarlo de inmediato
            if (isRejected(context, key)) {
                // The delete runs in the background and its errors are swallowed. The callback
                // below runs at once on the caller's thread, before the delete finishes.
                scope.launch(Dispatchers.IO) {
                    try {
                        channelMediaCacheDao.deleteById(item.id)
                    } catch (e: Exception) {
                        // Error ignorable
                    }
                }
                onInvalidDetected(item, "Lista negra persistente")
                continue
            }

            // Si ya está verificado como nativo en disco, omitir análisis de descarga
            if (isVerified(context, key)) {
                continue
            }

            // Prevenir duplicidad de ejecución para la misma clave
            if (!activeValidationKeys.add(key)) {
                continue
            }

            // 2. Lanzar validación en segundo plano dentro de una corrutina
            scope.launch(Dispatchers.IO) {
                try {
                    // Acquire sits inside the outer try so the key is still removed from
                    // activeValidationKeys if the coroutine fails while waiting. Release sits in
                    // its own finally, so it runs only after a successful acquire.
                    validationSemaphore.acquire()
                    try {
                        val parts = try {
                            MultipartGrouper.deserializeParts(item.multipartJson ?: "")
                        } catch (e: Exception) {
                            emptyList()
                        }

                        // Returning here still runs both finally blocks, releasing the permit and
                        // freeing the key. With no parts, nothing is marked, so a later call
                        // retries the item.
                        if (parts.isEmpty()) return@launch
                        val part0 = parts.first()

                        // Reutilizar el fileId si ya está en el mapa de descargas; si no, pedir uno fresco por messageId
                        val freshFid = if (part0.fileId != 0 && clientManager.fileDownloadMap.containsKey(part0.fileId)) {
                            part0.fileId
                        } else {
                            clientManager.getFreshVideoFileId(item.chatId, part0.messageId) ?: part0.fileId
                        }

                        val rangeReader = TelegramRangeReader(clientManager)

                        // Descargar como máximo los 16 KB iniciales de la Parte 0,
                        // con un timeout de 15 segundos para no retener el semáforo indefinidamente
                        val part0TartDelta = kotlin.math.min(16384L, part0.fileSize)
                        val part0bytes = rangeReader.readSegment(freshFid, 0L, 0L, part0TartDelta, priority = 16, timeoutMs = 15000L)

                        // A null or empty read marks nothing, so the key stays pending and is
                        // inspected again on a later call.
                        if (part0bytes == null || part0bytes.isEmpty()) {
                            Log.w(TAG, "Timeout o fallo de red leyendo 16 KB de Parte 0 para '${item.title}' (fileId=$freshFid)")
                            // Cancelar la descarga y borrar el archivo parcial
                            clientManager.cancelDownload(freshFid)
                            clientManager.deleteFile(freshFid)
                            return@launch
                        }

                        // Inspeccionar el buffer de los primeros 16 KB
                        val result = ArchiveVolumeInspector.inspectVolume(
                            buffer = part0bytes,
                            volumeIndex = 0,
                            volumeCount = parts.size,
                            volumeSize = part0.fileSize
                        )

                        // Results that are neither Unsupported nor one of the four store kinds
                        // leave the key unmarked. Such items are inspected again every time.
                        val isCompressed = result is VolumeInspectionResult.Unsupported

                        if (isCompressed) {
                            val reason = (result as VolumeInspectionResult.Unsupported).reason
                            Log.w(TAG, "🚫 [PRE_FILTRO] Paquete multiparte COMPRIMIDO / INCOMPATIBLE detectado: '${item.title}' ($key). Razón: $reason")

                            // 1. Marcar en la lista negra dinámica persistente
                            markRejected(context, key)

                            // 2. Eliminar el elemento de la base de datos
                            channelMediaCacheDao.deleteById(item.id)

                            // 3. Cancelar y purgar permanentemente la descarga y el archivo físico del disco local de TDLib
                            clientManager.cancelDownload(freshFid)
                            clientManager.deleteFile(freshFid)

                            // 4. Purgar fragmentos de streaming de disco inmediatamente
                            TeveFlipeApp.instance.purgeStreamingFragments(freshFid)

                            // 5. Notificar en el hilo principal
                            withContext(Dispatchers.Main) {
                                // Here the callback runs on Main, unlike the blacklist path, which
                                // calls it on the caller's thread.
                                onInvalidDetected(item, reason)
                            }

                        } else if (result is VolumeInspectionResult.PureSplit ||
                            result is VolumeInspectionResult.SevenZipStore ||
                            result is VolumeInspectionResult.ZipStore ||
                            result is VolumeInspectionResult.Rar5Store) {

                            Log.i(TAG, "✅ [PRE_FILTRO] Paquete multiparte STORE VERIFICADO: '${item.title}' ($key) -> $result")

                            // Marcar como verificado en disco
                            markVerified(context, key)

                            // Cancelar la descarga y limpiar los 16 KB descargados de TDLib local
                            clientManager.cancelDownload(freshFid)
                            clientManager.deleteFile(freshFid)
                        }

                    } finally {
                        validationSemaphore.release()
                    }
                } catch (e: Exception) {
                    // Failures are only logged. The key is not marked, so it is retried on a later
                    // call.
                    Log.e(TAG, "Error validando en segundo plano '${item.title}': ${e.message}")
                } finally {
                    activeValidationKeys.remove(key)
                }
            }
        }
    }
}
