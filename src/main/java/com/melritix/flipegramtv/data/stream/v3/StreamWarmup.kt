package com.melritix.flipegramtv.data.stream.v3

import android.util.Log
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartSessionRegistry
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Pre-calentamiento de la cabeza del archivo para que el clic en el reproductor
 * sea casi instantáneo.
 *
 * TDLib guarda en disco cualquier prefijo descargado, así que basta con bajar
 * los primeros [HEAD_BYTES] y dejarlos. Si en la cabeza se localiza el índice del
 * archivo, también se baja.
 *
 * Coordinación con el resto del motor:
 *  - [claim] / [claimSync] reservan el archivo para reproducir: cancelan el
 *    calentamiento que esté en marcha y no se le puede lanzar otro encima.
 *  - [release] suelta la reserva, salvo que `TdByteWindow.isStreaming` diga que
 *    el archivo sigue reproduciéndose.
 */
object StreamWarmup {

    private const val TAG = "StreamWarmup"

    /** Cuánto bajar de la cabeza: 2 MB. */
    const val HEAD_BYTES = 2L * 1024 * 1024

    /** Prioridad de las descargas del calentamiento en TDLib. */
    private const val PRIORITY = 24

    /** Anti-rebote: si el mismo archivo ya se calentó hace menos que esto, se omite. */
    private const val FRESH_MS = 10L * 60 * 1000

    /** Cuántos calentamientos pueden estar en marcha a la vez. */
    private const val AT_ONCE = 2

    /** Cada cuánto se vuelve a mirar si una descarga ya tiene los bytes que hacían falta. */
    private const val POLL_MS = 500L

    /** Tiempo máximo para que llegue un tramo pedido; si no entra, se suelta. */
    private const val STRETCH_TIMEOUT_MS = 8_000L

    /** Cuánto se deja seguir la descarga después de la cabeza. */
    private const val CONTINUE_MS = 20_000L

    /**
     * Con poco almacenamiento, tiempo que se conserva el prefijo bajado antes de
     * borrarlo si nadie ha reservado el archivo mientras tanto.
     */
    private const val LOW_STORAGE_KEEP_MS = 5L * 60 * 1000

    private val warmupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()

    /** Archivos reservados para reproducir: no se les puede meter ningún calentamiento. */
    private val claimed = HashSet<Int>()

    /** Cuándo se calentó por última vez cada archivo. */
    private val warmedAt = LinkedHashMap<Int, Long>()

    /** Los calentamientos lanzados, por archivo. */
    private val jobs = LinkedHashMap<Int, Job>()

    /** Instante de la última reserva de cada archivo. */
    private val claimedAt = LinkedHashMap<Int, Long>()

    /** Decide si se deja calentar en segundo plano. */
    @Volatile var allowed: () -> Boolean = { true }

    /**
     * Dice si el almacenamiento disponible es escaso. En ese caso el calentamiento
     * se queda en la cabeza (y el índice) y no sigue descargando.
     */
    @Volatile var lowStorage: () -> Boolean = { true }

    /** Da el cliente de TDLib con el que se descarga, o `null` si no hay. */
    var clientProvider: (() -> Client?)? = null

    // ═══ API pública ═══════════════════════════════════════════════════

    /**
     * Calentar ya el archivo del ítem. En los multiparte se calienta la primera
     * parte a partir del salto guardado en el manifiesto.
     */
    fun warm(item: MediaItem) {
        val mpJson = item.multipartJson
        if (mpJson != null && mpJson.isNotBlank()) {
            val descriptors = MultipartGrouper.deserializeParts(mpJson)
            if (descriptors.isNotEmpty()) {
                val head = descriptors[0]
                val sessionId = "multipart_${item.id}"

                // Recuperar el salto exacto de la cabecera de MP4 del manifiesto guardado en cache
                // Si no hay manifiesto, se pasa 0L.
                val manifest = MultipartSessionRegistry.getManifest(sessionId)
                // With no manifest, the first part is warmed from byte 0.
                val localSkip = manifest?.parts?.firstOrNull()?.localSkipBytes ?: 0L

                if (head.fileId > 0) {
                    Log.i(TAG, "🔥 [FocusWarmup] Disparando pre-calentamiento multiparte para '${item.title}' (fileId=${head.fileId}, skip=${localSkip}B)")
                    warm(fileId = head.fileId, fileSize = head.fileSize, offset = localSkip)
                }
                return
            }
        }
        if (item.fileId <= 0) return
        Log.i(TAG, "🔥 [FocusWarmup] Disparando pre-calentamiento monofichero para '${item.title}' (fileId=${item.fileId})")
        warm(fileId = item.fileId, fileSize = item.fileSize, offset = 0L)
    }

    /** Reservar el archivo para reproducir; igual que [claimSync]. */
    suspend fun claim(fileId: Int) {
        claimSync(fileId)
    }

    /**
     * Reservar el archivo y devolver `true` si se ha metido en la lista ahora,
     * `false` si ya estaba reservado.
     */
    fun claimSync(fileId: Int): Boolean {
        if (fileId <= 0) return false
        // State is changed under the monitor, but the jobs are cancelled after leaving it.
        val (added, job, others) = synchronized(this) {
            val added = claimed.add(fileId)
            claimedAt[fileId] = System.currentTimeMillis()
            if (claimedAt.size > 64) claimedAt.remove(claimedAt.keys.first())
            // El usuario ha priorizado ESTE archivo: parar su calentamiento y, si la
            // reserva es nueva, también los del resto.
            val job = jobs.remove(fileId)
            val others = if (added) {
                // A new claim stops every other warmup so playback is not competing with them for
                // bandwidth.
                jobs.values.toList().also { jobs.clear() }
            } else emptyList()
            Triple(added, job, others)
        }
        job?.cancel()
        others.forEach { it.cancel() }
        return added
    }

    /** Saber si el archivo está reservado para reproducir. */
    fun isClaimed(fileId: Int): Boolean = synchronized(this) { fileId in claimed }

    /** Saber si hay un calentamiento activo de este archivo. */
    fun isWarming(fileId: Int): Boolean = synchronized(this) { jobs[fileId]?.isActive == true }

    /** El archivo está reservado o tiene un calentamiento activo. */
    fun isWarmingOrClaimed(fileId: Int): Boolean = synchronized(this) {
        fileId in claimed || jobs[fileId]?.isActive == true
    }

    /**
     * Soltar la reserva: desde aquí puede volver a calentarse el archivo.
     */
    fun release(fileId: Int) {
        if (fileId <= 0) return
        // Si el archivo sigue reproduciéndose, la reserva se mantiene.
        if (TdByteWindow.isStreaming(fileId)) return
        synchronized(this) {
            claimed.remove(fileId)
            // Dropping warmedAt lets a released file be warmed again without waiting FRESH_MS.
            warmedAt.remove(fileId)
        }
    }

    /**
     * Pedir un calentamiento de la cabeza a partir de [offset]. No se hace nada si
     * no está permitido, si el archivo está reservado, ya se está calentando o se
     * calentó hace poco. Es seguro llamarlo muchas veces seguidas.
     */
    fun warm(fileId: Int, fileSize: Long, offset: Long = 0L) {
        // Non-positive ids are ignored, and an exception thrown by allowed() counts as not
        // allowed.
        if (fileId <= 0) return
        if (!runCatching { allowed() }.getOrDefault(false)) return

        val now = System.currentTimeMillis()
        synchronized(this) {
            if (fileId in claimed) return
            val running = jobs[fileId]
            if (running?.isActive == true) return
            // warmedAt is stamped before the job runs, so a repeat within FRESH_MS is skipped even
            // if the last attempt failed: warmed at minute 0, a request at minute 9 is dropped and
            // one at minute 11 runs.
            if ((warmedAt[fileId] ?: 0L) > now - FRESH_MS) return

            warmedAt[fileId] = now
            // Only the 64 oldest-inserted entries are kept; updating an existing key does not move
            // it to the end.
            if (warmedAt.size > 64) warmedAt.remove(warmedAt.keys.first())

            // Como mucho AT_ONCE en marcha: se cancelan los más antiguos.
            while (jobs.values.count { it.isActive } >= AT_ONCE) {
                val entry = jobs.entries.first { it.value.isActive }
                entry.value.cancel()
                warmedAt.remove(entry.key)
                jobs.remove(entry.key)
            }
            jobs[fileId] = warmupScope.launch {
                this@StreamWarmup.run(fileId, fileSize, offset)
            }
        }
    }

    // ═══ Motor ═════════════════════════════════════════════════════════

    private suspend fun run(fileId: Int, fileSize: Long, offset: Long) {
        val client = clientProvider?.invoke() ?: return
        val started = System.currentTimeMillis()
        val file = TdCoroutinesAdapter.getFile(client, fileId).valueOrNull ?: return
        if (file.local.isDownloadingCompleted) return

        var size = file.size
        // The size comes from TDLib's size, then its expectedSize, then the caller's fileSize; if
        // all are zero, nothing is done.
        if (size <= 0L) size = file.expectedSize.takeIf { it > 0L } ?: fileSize
        if (size <= 0L) return

        // If lowStorage() throws, storage is treated as low.
        val low = runCatching { lowStorage() }.getOrDefault(true)
        // Cleanup is scheduled only when nothing was on disk yet, so a prefix that existed before
        // this warmup is never deleted by it.
        if (low && file.local.downloadedSize <= 0L) cleanUpLater(client, fileId, started)

        // Avisos de progreso del archivo para no esperar solo al sondeo.
        val updates = Channel<Unit>(Channel.CONFLATED)
        // UNDISPATCHED runs the collector in this thread up to its first suspension, so collection
        // starts before the first download request.
        val listener = warmupScope.launch(start = CoroutineStart.UNDISPATCHED) {
            TdCoroutinesAdapter.fileUpdates(fileId).collect { updates.trySend(Unit) }
        }
        try {
            // Example: a 1.5 MB file at offset 0 gives a 1.5 MB head. An offset at or past the
            // size gives zero or less and stops here.
            val head = minOf(HEAD_BYTES, size - offset)
            if (head <= 0L) return
            if (!fetch(client, fileId, offset, head, updates)) return
            val bytes = readAt(client, fileId, offset, head) ?: return
            val index = StreamIndex.locate(bytes, size)
            if (index != null) fetch(client, fileId, index.start, index.length, updates)

            val indexInfo = if (index != null) ", index ${index.length / 1024} KB at ${index.start}" else ""
            Log.i(TAG, "Warmed file $fileId: head ${head / 1024} KB$indexInfo in ${System.currentTimeMillis() - started} ms")
            if (low) return
            keepGoing(client, fileId, offset + head, size)
        } finally {
            listener.cancel()
            // NonCancellable makes the download cancel go out even when this job was itself
            // cancelled.
            withContext(NonCancellable) {
                // Parar la descarga si nadie más está usando el archivo.
                if (!isClaimed(fileId) && !TdByteWindow.isStreaming(fileId)) {
                    client.send(TdApi.CancelDownloadFile(fileId, false)) { }
                }
            }
        }
    }

    /**
     * Bajar [limit] bytes desde [offset] y esperar a que estén en disco, como mucho
     * [STRETCH_TIMEOUT_MS]. Devuelve `false` si el archivo se ha reservado o no han
     * llegado a tiempo.
     */
    private suspend fun fetch(client: Client, fileId: Int, offset: Long, limit: Long, updates: Channel<Unit>): Boolean {
        if (have(client, fileId, offset) >= limit) return true
        // The mutex makes the claim check and the download request one step, so no warmup request
        // is sent after a claim has been seen.
        lock.withLock {
            if (isClaimed(fileId)) return false
            TdCoroutinesAdapter.downloadFile(client, fileId, PRIORITY, offset, limit, false)
        }
        // Timing out returns false. The inner POLL_MS timeout rechecks the prefix every 500 ms
        // even if no update arrives.
        val done = withTimeoutOrNull(STRETCH_TIMEOUT_MS) {
            while (have(client, fileId, offset) < limit) {
                withTimeoutOrNull(POLL_MS) { updates.receive() }
            }
            true
        }
        return done == true
    }

    /** Bytes contiguos ya descargados desde [offset]. */
    private suspend fun have(client: Client, fileId: Int, offset: Long): Long =
        TdCoroutinesAdapter.getFileDownloadedPrefixSize(client, fileId, offset).valueOrNull?.size ?: 0L

    /**
     * Seguir descargando desde [from] durante [CONTINUE_MS], solo si no hay ningún
     * archivo reservado.
     */
    private suspend fun keepGoing(client: Client, fileId: Int, from: Long, size: Long) {
        if (from >= size) return
        lock.withLock {
            // Any claimed file blocks continuing, not just this one.
            val busy = synchronized(this@StreamWarmup) { claimed.isNotEmpty() }
            if (busy || isClaimed(fileId)) return
            // A limit of 0 asks TDLib for everything from this point to the end of the file.
            TdCoroutinesAdapter.downloadFile(client, fileId, PRIORITY, from, 0L, false)
        }
        // Waiting here keeps the job active, so it counts toward AT_ONCE. When the wait ends,
        // run's finally block cancels the download unless the file is claimed or streaming.
        delay(CONTINUE_MS)
    }

    /** Leer del disco [length] bytes desde [offset], o `null` si no se puede. */
    private suspend fun readAt(client: Client, fileId: Int, offset: Long, length: Long): ByteArray? {
        val path = TdCoroutinesAdapter.getFile(client, fileId).valueOrNull
            ?.local?.path?.takeIf { it.isNotBlank() } ?: return null
        return runCatching {
            RandomAccessFile(path, "r").use { file ->
                val count = minOf(length, file.length() - offset).toInt()
                if (count <= 0) {
                    null
                } else {
                    file.seek(offset)
                    ByteArray(count).also { file.readFully(it) }
                }
            }
        }.getOrNull()
    }

    /**
     * Con poco almacenamiento, borrar pasado [LOW_STORAGE_KEEP_MS] el prefijo bajado
     * si el archivo no se ha reservado desde [since] ni se está reproduciendo.
     */
    private fun cleanUpLater(client: Client, fileId: Int, since: Long) {
        warmupScope.launch {
            delay(LOW_STORAGE_KEEP_MS)
            val touched = synchronized(this@StreamWarmup) {
                // The prefix is kept if the file is claimed now or was claimed at or after the
                // warmup started.
                fileId in claimed || (claimedAt[fileId] ?: 0L) >= since
            }
            if (touched || TdByteWindow.isStreaming(fileId)) return@launch
            client.send(TdApi.DeleteFile(fileId)) { }
        }
    }
}
