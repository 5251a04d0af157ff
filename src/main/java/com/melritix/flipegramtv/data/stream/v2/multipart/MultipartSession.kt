package com.melritix.flipegramtv.data.stream.v2.multipart

import android.util.Log
import com.melritix.flipegramtv.data.stream.v2.TelegramFileChannelPool
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sesión de streaming para un Manifest Multi-Parte.
 * Controla la lectura secuencial por segmentos con keep-ahead adaptivo.
 */
class MultipartSession(
    val manifest: MultipartManifest,
    val reader: MultipartRangeReader,
    val cache: MultipartSegmentCache,
    val segmentSizeBytes: Long = 8L * 1024 * 1024, // 8 MB fijos
    /** Callback llamado cuando el segmento cruza de una parte a otra. */
    val onPartTransition: ((fromPartIndex: Int, toPartIndex: Int) -> Unit)? = null,
    /** Callback de consulta para el motor de purga proactiva Rolling Purge Strategy */
    val onRollingPurgeCheck: ((currentFileId: Int, currentPartIndex: Int) -> Unit)? = null
) {
    /**
     * SupervisorJob keeps one failed keep-ahead from cancelling the scope for later triggers.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val isClosed = AtomicBoolean(false)

    // Número total de segmentos basado en el tamaño total del manifest
    val totalSegments = if (manifest.totalSizeBytes > 0) {
        (manifest.totalSizeBytes + segmentSizeBytes - 1) / segmentSizeBytes
    } else 0L

    // Job activo de keep-ahead (para poderlo cancelar si cambia el seek del reproductor)
    private var keepAheadJob: Job? = null
    private var lastObservedSegment = -1L
    private var lastObservedPartIndex = 0

    /**
     * Solicita un segmento en particular.
     * Si está en caché lo devuelve al instante.
     * Si no, lo descarga desde Telegram.
     */
    suspend fun getSegment(segmentIndex: Long): ByteArray? = withContext(Dispatchers.IO) {
        if (isClosed.get()) return@withContext null
        if (segmentIndex < 0 || segmentIndex >= totalSegments) return@withContext null

        // A jump of more than one segment in either direction counts as a seek. Re-reading the
        // same segment or moving to a neighbour keeps the running keep-ahead until the next
        // trigger replaces it.
        if (lastObservedSegment != -1L && Math.abs(segmentIndex - lastObservedSegment) > 1L) {
            // El usuario realizó un salto de tiempo (Seek)
            synchronized(this@MultipartSession) {
                keepAheadJob?.cancel()
                keepAheadJob = null
            }
            android.util.Log.i("MultipartSession", "[SEEK_DETECTED] Salto de seg $lastObservedSegment a $segmentIndex. KeepAhead cancelado inmediatamente para dar prioridad a la demanda.")
        }
        lastObservedSegment = segmentIndex

        // Comprobar si el player brincó a la siguiente parte
        val globalOffset = segmentIndex * segmentSizeBytes
        val currentVirtualPart = manifest.findPartForOffset(globalOffset)
        // Fires only on forward moves. Seeking back to an earlier part does not lower
        // lastObservedPartIndex, so the callback fires again only after passing the highest part
        // already seen.
        if (currentVirtualPart != null && currentVirtualPart.partIndex > lastObservedPartIndex) {
            val fromIdx = lastObservedPartIndex
            lastObservedPartIndex = currentVirtualPart.partIndex
            android.util.Log.i("DIAG_STREAM_V2", "[PART_TRANSITION] 🚩 Cruce de frontera detectado: Parte ${fromIdx} -> ${currentVirtualPart.partIndex} (fileId=${currentVirtualPart.fileId}, fileName='${currentVirtualPart.fileName}')")
            try {
                onPartTransition?.invoke(fromIdx, currentVirtualPart.partIndex)
            } catch (e: Exception) {
                // Silenciado para no romper el streaming
            }
        }

        // 1. Intentar del caché LRU
        val cached = cache.get(manifest.manifestId, segmentIndex)
        if (cached != null) {
            triggerKeepAhead(segmentIndex)
            return@withContext cached
        }

        // 2. Descargar desde Telegram
        val rangeStart = segmentIndex * segmentSizeBytes
        // The last segment is shorter. With 20 MB total and 8 MB segments, segment 2 starts at 16
        // MB and reads 4 MB.
        val rangeSize = minOf(segmentSizeBytes, manifest.totalSizeBytes - rangeStart)
        if (rangeSize <= 0) return@withContext null

        val data = reader.readGlobalRange(rangeStart, rangeSize, priority = 32)
        // After close() the data is still returned but not cached, since clear() has already run
        // or is about to.
        if (data != null && !isClosed.get()) {
            cache.put(manifest.manifestId, segmentIndex, data)
            
            // Iniciar proceso en background para pre-descargar segmentos siguientes
            triggerKeepAhead(segmentIndex)

            // --- Rolling Purge Strategy: Evaluar qué fileIds fueron desempaquetados por esta lectura y realizar purga proactiva en caliente ---
            val resolvedSegments = manifest.resolveRange(rangeStart, rangeSize)
            // One segment can span two parts, so each fileId is checked once. Callback errors are
            // logged and do not fail the read.
            val uniqueParts = resolvedSegments.map { it.part }.distinctBy { it.fileId }
            for (part in uniqueParts) {
                try {
                    onRollingPurgeCheck?.invoke(part.fileId, part.partIndex)
                } catch (e: Exception) {
                    android.util.Log.w("MultipartSession", "Error en onRollingPurgeCheck para fileId=${part.fileId}: ${e.message}")
                }
            }
        }

        return@withContext data
    }

    /**
     * Inicia (o reinicia) el trabajo de pre-descarga de los próximos 6 segmentos.
     */
    private fun triggerKeepAhead(currentSegment: Long) {
        if (isClosed.get()) return
        synchronized(this@MultipartSession) {
            // Si el usuario se puso a ver otro segmento (seek), cancelamos lo anterior.
            keepAheadJob?.cancel()
            
            keepAheadJob = scope.launch {
                var nextIndex = currentSegment
                try {
                    // Reads one segment at a time. Segments already cached are skipped without a
                    // download, but they still count toward the six.
                    for (i in 1..6) {
                        if (!isActive || isClosed.get()) break
                        nextIndex = currentSegment + i
                        if (nextIndex >= totalSegments) break

                        // Si ya existe en caché, pasa al siguiente (esto ya proyecta un límite de aprox 6 segmentos al frente: 1, 2, 3, 4, 5, 6)
                        if (cache.get(manifest.manifestId, nextIndex) != null) {
                            continue
                        }

                        val rs = nextIndex * segmentSizeBytes
                        val rz = minOf(segmentSizeBytes, manifest.totalSizeBytes - rs)
                        if (rz > 0) {
                            // The two nearest segments share the demand priority (32); farther
                            // ones use 24.
                            val prio = if (i <= 2) 32 else 24
                            android.util.Log.d("MultipartSession", "[KEEP_AHEAD_SERIAL] Pre-descargando segmento $nextIndex (${i}/6) secuencialmente (${rz/1024} KB, prio=$prio)...")
                            // Esperar la respuesta antes de pasar al siguiente segmento (1 por 1)
                            val seData = reader.readGlobalRange(rs, rz, priority = prio)
                            // Stores only while this job is still active and the session open. A
                            // failed or cancelled read ends the whole run instead of skipping to
                            // the next segment.
                            if (seData != null && !isActive.not() && !isClosed.get()) {
                                cache.put(manifest.manifestId, nextIndex, seData)
                                android.util.Log.i("DIAG_STREAM_V2", "[KEEP_AHEAD_READY] Segmento $nextIndex almacenado en caché preventivamente (Hit 100% garantizado)")
                            } else {
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Cancellation from a new trigger, a seek or close() is expected and is not
                    // logged.
                    if (e !is CancellationException) {
                        android.util.Log.w("MultipartSession", "[KEEP_AHEAD] Error pre-descargando segmento $nextIndex: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Libera los recursos de esta sesión (caché, pool de canales abierto).
     */
    fun close() {
        // compareAndSet makes the release run once, even if close() is called again or
        // concurrently.
        if (isClosed.compareAndSet(false, true)) {
            // Cancels keep-ahead before the reader and channels are closed under it.
            scope.cancel()
            reader.close()
            // Liberar los canales de archivo abiertos para cada parte
            for (f in manifest.parts) {
                TelegramFileChannelPool.closeChannel(f.fileId)
            }
            cache.clear(manifest.manifestId)
        }
    }

    fun isSessionClosed(): Boolean = isClosed.get()
}
