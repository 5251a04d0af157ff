package com.melritix.flipegramtv.data.stream.v2

import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.drinkless.tdlib.TdApi

/**
 * Orquestador principal por sesión de streaming V2.
 *
 * Define más estrictamente la capa de orquestación coordinando
 * la cache y descargas mediante operaciones de un solo vuelo, un scheduler
 * Keep-Ahead cancelable/condiciónado y clasificación de Seek.
 *
 * @param segmentSizeBytes tamaño de cada segmento en bytes (por defecto 8 MiB).
 */
class StreamingSession(
    val fileId: Int,
    var remoteSizeBytes: Long,
    val title: String,
    val segmentCache: BoundedSegmentCache,
    val clientManager: TelegramClientManager,
    val metrics: StreamingMetrics,
    val segmentSizeBytes: Long = 8L * 1024L * 1024L
) {
    companion object {
        private const val TAG = "StreamingSessionV2"
        /** Generador global y atómico de identificadores de seek. */
        private val seekIdGenerator = java.util.concurrent.atomic.AtomicInteger(0)
    }

    /** CoroutineScope principal atado al ciclo de vida de la sesión. */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Número total de segmentos que posee la sesión. */
    val totalSegments: Long

    /** Indica si la sesión fue cerrada. */
    @Volatile
    var isClosed: Boolean = false
        private set

    /** Job activo del scheduler de Keep-Ahead. */
    private var keepAheadJob: Job? = null

    /** Job del monitor periódico de almacenamiento (30 segundos). */
    private var storageMonitorJob: Job? = null

    /** Lector de rangos activo para la demanda primaria. */
    private val activeDemandReader = java.util.concurrent.atomic.AtomicReference<TelegramRangeReader?>(null)

    /** Lector de rangos activo para el scheduler Keep-Ahead. */
    internal val activeKeepAheadReader = java.util.concurrent.atomic.AtomicReference<TelegramRangeReader?>(null)

    /** Cantidad de requests de demanda activas. */
    internal val activeDemandCount = java.util.concurrent.atomic.AtomicInteger(0)

    /** Cantidad de requests Keep-Ahead activas. */
    internal val activeKeepAheadCount = java.util.concurrent.atomic.AtomicInteger(0)

    /** Número acumulado de pre-fetches Keep-Ahead cancelados para métricas. */
    private val cancelledKeepAheadCount = java.util.concurrent.atomic.AtomicInteger(0)

    /** Segmento que Keep-Ahead se encuentra precargando actualmente. */
    internal val currentKeepAheadSegment = java.util.concurrent.atomic.AtomicLong(-1L)

    /** Requests de descargas en vuelo indexadas por segmento para Single-Flight. */
    internal val inFlightRequests = java.util.concurrent.ConcurrentHashMap<Long, Deferred<ByteArray?>>()

    /**
     * Segmentos que actualmente tienen al menos un consumidor de DEMAND esperando su resolución.
     * Esto permite que cancelActiveKeepAhead omita su cancelación preservando la descarga compartida.
     */
    internal val demandedInFlightSegments = java.util.concurrent.ConcurrentHashMap.newKeySet<Long>()

    /** Generación monotónica del seek temporal (Seek Generation Invalidation) para cancelación segura. */
    val seekGeneration = java.util.concurrent.atomic.AtomicInteger(0)

    /** ID del último seek registrado. */
    @Volatile
    private var currentSeekId = 0
    /** Marcador de tiempo de inicio del último salto manual. */
    @Volatile
    private var currentSeekStartTime = 0L
    /** Offset objetivo del último salto manual. */
    @Volatile
    private var currentSeekTargetOffset = 0L
    /** Segmento al cual el usuario hizo seek recientemente (-1 si no hay seek activo). */
    @Volatile
    private var currentSeekTargetSegment = -1L

    /** Cache de jobs de pre-fetch indexados por segmento. */
    private val prefetchJobs = java.util.concurrent.ConcurrentHashMap<Long, Job>()

    /** Lock de sincronización para la carrera del scheduler Keep-Ahead. */
    private val keepAheadLock = Any()

    /** Marca de tiempo de creación de la sesión para detectar la fase de inicio. */
    val createdAtMs = System.currentTimeMillis()

    /** Indica si el reproductor ya comenzó a consumir datos de forma continua. */
    @Volatile
    private var hasPlaybackStarted = false

    /** Indica si la sesión se encuentra actualmente en fase de inicio. */
    fun isStartupPhase(): Boolean {
        // The startup phase lasts 6 seconds from creation unless playback is marked as started
        // earlier.
        val runtimeMs = System.currentTimeMillis() - createdAtMs
        return !hasPlaybackStarted && runtimeMs < 6000L
    }

    /** Marca manualmente que el reproductor ya consumió datos de forma continua (sobrepasó init). */
    fun markPlaybackStarted() {
        // The flag is never reset once set, so the probing end and its Keep-Ahead restart happen
        // at most once through this path.
        if (!hasPlaybackStarted) {
            hasPlaybackStarted = true
            if (isStartupProbingActive) {
                finishStartupProbing("Playback continuo iniciado")
            }
        }
    }

    /** Indica si el sistema está realizando el sondeo inicial (tail probing) de apertura. */
    @Volatile
    var isStartupProbingActive = false
        private set

    /** Índice del segmento de cola que se está sondeando en la apertura. */
    @Volatile
    private var startupProbingTailSegment = -1L

    /** Marca de tiempo de inicio del sondeo de cola para calcular la duración. */
    @Volatile
    private var startupProbingStartTime = 0L

    /** Tiempo de gracia en milisegundos del sondeo de apertura para evitar bloqueos permanentes (watchdog). */
    private val startupProbingTimeoutMs = 4000L

    /** Contador de veces que el scheduler Keep-Ahead fue diferido por probing activo. */
    @Volatile
    private var keepAheadDeferredCount = 0

    /** Cacheo del último offset de lectura procesado por la sesión. */
    @Volatile
    var lastReadByteOffset: Long = 0L

    /** Tiempo hasta el cual el scheduler Keep-Ahead está inhibido por un seek lejano. */
    @Volatile
    private var keepAheadSuppressedUntilMs = 0L

    /** Offset de byte que se está leyendo actualmente por el proceso del reproductor. */
    @Volatile
    var currentReadByteOffset: Long = 0L

    /** Cantidad de intentos consecutivos omitidos de borrado de descargas de TDLib. */
    @Volatile
    private var tdlibGuardSkippedAttempts: Int = 0

    /** Mutex para proteger la consulta y borrado de descargas de TDLib. */
    private val tdlibGuardLock = Any()

    /**
     * totalSegments uses ceiling division. For example, 20 MiB in 8 MiB segments gives 3. It is 0
     * when the remote size is not known.
     */
    init {
        // Calcular número de segmentos
        totalSegments = if (remoteSizeBytes > 0) {
            (remoteSizeBytes + segmentSizeBytes - 1) / segmentSizeBytes
        } else 0L

        // Actualizar labels de métricas
        metrics.remoteSizeBytes = remoteSizeBytes

        val memInfo = android.app.ActivityManager.MemoryInfo()
        val app = segmentCache.appContext
        val am = app.getSystemService(android.content.Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
        am?.getMemoryInfo(memInfo)
        // If ActivityManager is unavailable, memInfo keeps its defaults and the RAM figures are
        // logged as 0.
        val availRam = memInfo.availMem / (1024 * 1024)
        val totalRam = memInfo.totalMem / (1024 * 1024)
        val remoteMb = remoteSizeBytes / (1024 * 1024)
        val segSizeMb = segmentSizeBytes / (1024 * 1024)

        val manufacturer = android.os.Build.MANUFACTURER
        val model = android.os.Build.MODEL
        val osVersion = android.os.Build.VERSION.RELEASE
        val apiLevel = android.os.Build.VERSION.SDK_INT
        val lowMem = memInfo.lowMemory

        android.util.Log.i(TAG, "Sesión V2 iniciada: fileId=$fileId, remoteSize=$remoteMb MB, " +
                "totalSegments=$totalSegments, segSize=$segSizeMb MB | Device: $manufacturer $model " +
                "(Android $osVersion, API $apiLevel) | RAM: $availRam MB libre / $totalRam MB total " +
                "(lowMem=$lowMem)")

        // Iniciar monitor periódico de almacenamiento (cada 30 segundos)
        storageMonitorJob = scope.launch {
            var pathLogged = false
            // The first storage sample is taken 30 seconds after the session starts. isClosed is
            // checked again after each delay.
            while (isActive && !isClosed) {
                delay(30_000L)
                if (isClosed) break
                try {
                    // A file missing from the download map counts as 0 bytes downloaded.
                    val file = clientManager.getFileDownloadMap()[fileId]
                    val tdlibDownloadedSize = file?.local?.downloadedSize ?: 0L

                    var tdlibFileSize = 0L
                    var tdlibAllocatedSize = 0L
                    // When TDLib has no local file, the parent directory stays at the cache
                    // directory.
                    var parentDirPath: File = segmentCache.getCacheDirectory()
                    val filePath = clientManager.getLocalFilePath(fileId)
                    if (filePath != null) {
                        val fileObj = File(filePath)
                        if (fileObj.exists()) {
                            tdlibFileSize = fileObj.length()
                            try {
                                // Leer bloques físicos utilizados mediante Os.stat
                                val stat = android.system.Os.stat(filePath)
                                // st_blocks counts 512-byte units, whatever the filesystem block
                                // size is, so this gives the space actually allocated, which can
                                // be less than the file length for sparse files.
                                tdlibAllocatedSize = stat.st_blocks * 512L
                            } catch (e: Exception) {
                                android.util.Log.d(TAG, "Error consultando Os.stat: ${e.message}")
                            }
                            // Directorio padre del archivo de TDLib (solo para el registro de rutas)
                            parentDirPath = fileObj.parentFile ?: parentDirPath
                            
                            // The paths are logged once per session.
                            if (!pathLogged) {
                                pathLogged = true
                                android.util.Log.i(TAG, "[V2_STORAGE_PATH] TDLib filePath='$filePath', parentDir='${parentDirPath.absolutePath}', l2Dir='${segmentCache.getCacheDirectory().absolutePath}'")
                            }
                        }
                    }

                    // Free space is measured on the filesystem that holds the segment cache
                    // directory.
                    val statFs = android.os.StatFs(segmentCache.getCacheDirectory().absolutePath)
                    val freeBytes = statFs.availableBytes
                    val l2Bytes = segmentCache.getCurrentDiskUsageBytes()
                    val l1Bytes = segmentCache.getCurrentRamUsageBytes()

                    metrics.logStorage(
                        tdlibDownloadedSize,
                        tdlibFileSize,
                        tdlibAllocatedSize,
                        freeBytes,
                        l2Bytes,
                        l1Bytes
                    )
                } catch (e: Exception) {
                    android.util.Log.d(TAG, "Error consultando almacenamiento periódico: ${e.message}")
                }
            }
        }
    }

    /**
     * Evalúa y activa la limpieza de descargas parciales de TDLib (DeleteFile).
     * Ejecuta únicamente si el umbral de seguridad de bytes descargados se cumple
     * y no hay reproducción externa activa.
     */
    internal fun checkTdlibStorageGuard() {
        // The guard never runs while external playback is active or when it is turned off in
        // config.
        if (LocalStreamingServerV2.isExternalPlaybackActive) return
        if (!StreamingConfig.isTdlibStorageGuardEnabled(segmentCache.appContext)) return

        synchronized(tdlibGuardLock) {
            val map = clientManager.getFileDownloadMap()
            val file = map[fileId]
            val tdlibDownloadedSize = file?.local?.downloadedSize ?: 0L

            // The guard acts only above 128 MiB (134,217,728 bytes) of TDLib-downloaded data for
            // this file.
            if (tdlibDownloadedSize > 128L * 1024L * 1024L) {
                // Verificación de seguridad de descargas y consumidores en vuelo
                val activeDemand = activeDemandCount.get()
                val activeKeepAhead = activeKeepAheadCount.get()

                val demandReader = activeDemandReader.get()
                val kaReader = activeKeepAheadReader.get()
                val dReadingPart = demandReader?.isReadingPart?.get() ?: false
                val kaReadingPart = kaReader?.isReadingPart?.get() ?: false

                // Deletion needs no demand or Keep-Ahead requests counted, no published readers,
                // and no reader in the middle of reading a part.
                val isSafeToDelete = activeDemand <= 0 &&
                                     activeKeepAhead <= 0 &&
                                     demandReader == null &&
                                     kaReader == null &&
                                     !dReadingPart &&
                                     !kaReadingPart

                if (isSafeToDelete) {
                    // The skip counter is reset here. The metric reports how many attempts were
                    // skipped before this deletion.
                    val skippedAttempts = tdlibGuardSkippedAttempts
                    tdlibGuardSkippedAttempts = 0

                    android.util.Log.i(TAG, "[V2_TDLIB_GUARD] Ejecutando DeleteFile para fileId=$fileId tras superar límite de 128 MB (actual: ${tdlibDownloadedSize / 1024 / 1024} MB)")

                    // Cancelar la descarga antes de borrar el archivo
                    clientManager.cancelDownload(fileId)

                    // DeleteFile is asynchronous and its callback only logs, so the "deleted"
                    // metric below is recorded before the result is known.
                    clientManager.getClient()?.send(TdApi.DeleteFile(fileId)) { result ->
                        if (result is TdApi.Ok) {
                            android.util.Log.i(TAG, "[V2_TDLIB_GUARD] DeleteFile exitoso para fileId=$fileId")
                        } else if (result is TdApi.Error) {
                            android.util.Log.w(TAG, "[V2_TDLIB_GUARD] DeleteFile error para fileId=$fileId: ${result.code} - ${result.message}")
                        }
                    }

                    // Registrar acción del guardián en métricas
                    metrics.logTdlibGuard(
                        action = "deleted",
                        reason = "downloadedSize > 128 MB",
                        downloadedSize = tdlibDownloadedSize,
                        skippedAttempts = skippedAttempts
                    )
                } else {
                    tdlibGuardSkippedAttempts++
                    metrics.logTdlibGuard(
                        action = "skipped",
                        reason = "descargas o lecturas en vuelo (demand=$activeDemand, ka=$activeKeepAhead, reading=$dReadingPart/$kaReadingPart)",
                        downloadedSize = tdlibDownloadedSize,
                        skippedAttempts = tdlibGuardSkippedAttempts
                    )
                }
            }
        }
    }

    /**
     * Cancela de forma coordinada cualquier precarga Keep-Ahead activa o pendiente del scheduler.
     * Deja prioridad absoluta a las descargas de demanda o cambios de posición.
     */
    private fun cancelActiveKeepAhead(reason: String) {
        val currentDemand = activeDemandCount.get()
        val currentKa = activeKeepAheadCount.get()

        val keepAheadTarget = currentKeepAheadSegment.get()
        // A Keep-Ahead download that a DEMAND caller is waiting on is left running. This early
        // return also skips cancelling the prefetch jobs.
        if (keepAheadTarget != -1L && demandedInFlightSegments.contains(keepAheadTarget)) {
            android.util.Log.d(TAG, "cancelActiveKeepAhead: preservando Keep-Ahead para segmento $keepAheadTarget porque tiene un consumidor DEMAND esperando")
            return
        }

        synchronized(keepAheadLock) {
            if (keepAheadJob != null && keepAheadJob?.isActive == true) {
                keepAheadJob?.cancel()
                keepAheadJob = null
                cancelledKeepAheadCount.incrementAndGet()
                metrics.logCancel(fileId, -1L, reason, currentDemand, currentKa)
                android.util.Log.d(TAG, "Keep-Ahead cancelado por scheduler [$reason]")
            }
        }

        // getAndSet(null) hands the reader to one canceller only, so it is not cancelled twice.
        val reader = activeKeepAheadReader.getAndSet(null)
        currentKeepAheadSegment.set(-1L)
        if (reader != null) {
            reader.cancel(fileId, metrics, -1L, reason, currentDemand, currentKa)
            cancelledKeepAheadCount.incrementAndGet()
            android.util.Log.d(TAG, "Lector remoto Keep-Ahead cancelado [$reason]")
        }

        // Cancelar precargas de pre-fetch antiguas/en vuelo si existen
        prefetchJobs.values.forEach { it.cancel() }
        prefetchJobs.clear()
    }

    /**
     * Activa la fase temporal de escaneo o sondeo de cola de archivo (tail probing) en el arranque.
     * Mientras esté activo, bloqueará el scheduler de Keep-Ahead para evitar interferir en la
     * lectura del MOOV que busca ExoPlayer.
     *
     * @param tailOffset desplazamiento en bytes del inicio de la cola consultada.
     */
    fun activateStartupProbing(tailOffset: Long) {
        // Probing can only start during the startup phase, meaning the first 6 seconds before
        // playback has started.
        if (!isStartupPhase()) return
        startupProbingStartTime = System.currentTimeMillis()
        // This is the tail segment index. For example, an offset of 20 MiB with 8 MiB segments is
        // segment 2.
        startupProbingTailSegment = tailOffset / segmentSizeBytes
        isStartupProbingActive = true

        val hit = segmentCache.getCacheLocation(fileId, startupProbingTailSegment)
        val elapsed = System.currentTimeMillis() - createdAtMs
        android.util.Log.i(TAG, "[StartupProbeActivated] fileId=$fileId, tailOffset=$tailOffset, tailSeg=$startupProbingTailSegment, cacheHit=$hit, elapsedSinceCreated=${elapsed}ms")

        // Cancelar cualquier descarga de Keep-Ahead activa del scheduler para liberar la conexión
        cancelActiveKeepAhead("Startup probing de cola activado en offset $tailOffset (seg $startupProbingTailSegment)")
    }

    /**
     * Finaliza el sondeo inicial de apertura, reactivando el scheduler Keep-Ahead
     * e iniciando la descarga lineal y ordenada hacia el frente.
     */
    fun finishStartupProbing(reason: String) {
        if (!isStartupProbingActive) return
        val duration = System.currentTimeMillis() - startupProbingStartTime
        isStartupProbingActive = false
        // This also ends the startup phase for good. isStartupPhase returns false from now on, so
        // probing cannot be activated again.
        hasPlaybackStarted = true
        android.util.Log.i(TAG, "[StartupProbeFinished] fileId=$fileId, reason='$reason', duration=${duration}ms, tailSeg=$startupProbingTailSegment, keepAheadDeferred=$keepAheadDeferredCount")

        // Una vez concluido, disparar el scheduler Keep-Ahead si no hay otra demanda activa
        if (activeDemandCount.get() == 0) {
            maintainKeepAhead(currentReadByteOffset)
        }
    }

    /**
     * Retorna los datos del segmento solicitado, priorizando la cache
     * (primero RAM, luego disco) y si no existe ejecuta una
     * descarga modo DEMAND.
     *
     * @return ByteArray del segmento o null si no pudo leerse.
     */
    suspend fun getSegment(segment: Long): ByteArray? {
        // A totalSegments of 0 means the size is unknown, so there is no upper bound check.
        if (isClosed || segment < 0 || (totalSegments > 0 && segment >= totalSegments)) return null

        val requestStartTime = System.currentTimeMillis()
        // Only a request for the last seek's target segment reports seek metrics. Resetting
        // currentSeekStartTime to 0 afterwards means only the first such resolution is logged.
        val isSeekTarget = currentSeekTargetSegment == segment && currentSeekStartTime > 0L
        val demandedSeekId = if (isSeekTarget) currentSeekId else 0
        val demandedOffset = if (isSeekTarget) currentSeekTargetOffset else segment * segmentSizeBytes

        // 1. Revisar Cache L1 (RAM) y L2 (Disco) utilizando BoundedSegmentCache
        val cachedLocation = segmentCache.getCacheLocation(fileId, segment)
        val cachedData = segmentCache.get(fileId, segment, metrics)
        if (cachedData != null) {
            val duration = System.currentTimeMillis() - requestStartTime
            val ramHit = cachedLocation == "RAM"
            val diskHit = cachedLocation == "DISK"
            // Any location other than "RAM" is reported as L2.
            val source = if (ramHit) "L1" else "L2"

            metrics.logSegment(
                segment = segment,
                offset = segment * segmentSizeBytes,
                action = "DEMAND",
                ramHit = if (ramHit) "HIT" else "MISS",
                diskHit = if (diskHit) "HIT" else "MISS",
                source = source
            )

            // Loguear seek resuelto desde cache si corresponde
            if (isSeekTarget) {
                val seekElapsed = System.currentTimeMillis() - currentSeekStartTime
                metrics.logSeekMetric(
                    seekId = demandedSeekId,
                    targetOffset = demandedOffset,
                    segment = segment,
                    cacheHit = cachedLocation,
                    firstByteMs = duration,
                    resolvedMs = duration,
                    elapsedAfterMs = seekElapsed,
                    cancelledKa = cancelledKeepAheadCount.get(),
                    quickRetries = 0,
                    failedAttempts = 0,
                    demand = activeDemandCount.get(),
                    ka = activeKeepAheadCount.get()
                )
                currentSeekStartTime = 0L // Consumir trazabilidad
            }

            // Loguear resolución si era el segmento de sondeo de cola
            if (isStartupProbingActive && segment == startupProbingTailSegment) {
                val probeDuration = System.currentTimeMillis() - requestStartTime
                android.util.Log.i(TAG, "[StartupProbe] Segmento de cola $segment resuelto vía CACHE HIT ($cachedLocation) en ${probeDuration}ms")
            }

            // Si no hay demandas activas, encolar pre-fetch del siguiente segmento
            if (activeDemandCount.get() == 0 && !isClosed) {
                val demandOffset = segment * segmentSizeBytes
                maintainKeepAhead(demandOffset)
            }

            return cachedData
        }

        // 2. Implementar Single-Flight Request Fusion (fusión de peticiones de un solo vuelo)
        suspend fun awaitAndCleanup(requestDeferred: Deferred<ByteArray?>, logPrefix: String): ByteArray? {
            demandedInFlightSegments.add(segment)
            val rangeOffset = segment * segmentSizeBytes
            var rangeLength = segmentSizeBytes
            if (remoteSizeBytes > 0) {
                // The last segment is clipped to the file size. For example, with remoteSizeBytes
                // of 20 MiB, segment 2 starts at 16 MiB and gets 4 MiB. When the size is unknown
                // (0), the full segment size is used.
                rangeLength = minOf(rangeLength, remoteSizeBytes - rangeOffset)
            }
            // A segment starting at or past the end gives a length of zero or less, so no download
            // request is sent.
            if (rangeLength > 0) {
                val downloadReq = org.drinkless.tdlib.TdApi.DownloadFile(fileId, 32, rangeOffset, rangeLength, false)
                clientManager.getClient()?.send(downloadReq, null)
            }
            val demandSnapshot = activeDemandCount.get()
            val newDemandCount = activeDemandCount.incrementAndGet()
            metrics.logDemandCount(demandSnapshot, newDemandCount)

            android.util.Log.d(TAG, logPrefix)

            return try {
                val bytes = requestDeferred.await()
                if (bytes != null && isSeekTarget) {
                    val duration = System.currentTimeMillis() - requestStartTime
                    val seekElapsed = System.currentTimeMillis() - currentSeekStartTime
                    metrics.logSeekMetric(
                        seekId = demandedSeekId,
                        targetOffset = demandedOffset,
                        segment = segment,
                        cacheHit = "SINGLE_FLIGHT",
                        firstByteMs = duration,
                        resolvedMs = duration,
                        elapsedAfterMs = seekElapsed,
                        cancelledKa = cancelledKeepAheadCount.get(),
                        quickRetries = 0,
                        failedAttempts = 0,
                        demand = activeDemandCount.get(),
                        ka = activeKeepAheadCount.get()
                    )
                    currentSeekStartTime = 0L // Consumir trazabilidad
                }
                bytes
            } finally {
                demandedInFlightSegments.remove(segment)
                val newDemandSnapshot = activeDemandCount.get()
                val finalDemand = activeDemandCount.decrementAndGet()
                metrics.logDemandCount(newDemandSnapshot, finalDemand)
            }
        }

        val existingDeferred = inFlightRequests.get(segment)
        if (existingDeferred != null) {
            val fusedData = awaitAndCleanup(existingDeferred, "[SingleFlight] Reutilizando descarga en vuelo para segmento $segment (prioridad 32 elevada)")
            if (fusedData != null) {
                return fusedData
            }
        }

        val newDeferred = kotlinx.coroutines.CompletableDeferred<ByteArray?>()
        // putIfAbsent makes exactly one caller the owner of a segment's download. A caller that
        // loses the race joins the winner's deferred instead. If that deferred yields null, the
        // caller falls through and downloads the segment itself.
        val racedDeferred = inFlightRequests.putIfAbsent(segment, newDeferred)
        if (racedDeferred != null) {
            val fusedData = awaitAndCleanup(racedDeferred, "[SingleFlight] Conectado a descarga ganadora en carrera para segmento $segment")
            if (fusedData != null) {
                return fusedData
            }
        }

        // remove(segment, deferred) only drops the map entry while it still points at this
        // caller's deferred, so a newer owner's entry is left alone. A negative count after
        // decrementing is reported as a leak.
        fun releaseDemandAndSyncMetrics(deferredToRemove: Deferred<ByteArray?>) {
            inFlightRequests.remove(segment, deferredToRemove)
            demandedInFlightSegments.remove(segment)
            val newDemandSnapshot = activeDemandCount.get()
            val finalDemand = activeDemandCount.decrementAndGet()
            metrics.logDemandCount(newDemandSnapshot, finalDemand)

            if (finalDemand < 0) {
                metrics.logDemandLeak(finalDemand)
            }

            val activeDr = if (activeDemandReader.get() != null) 1 else 0
            metrics.logConcurrency(activeDr, finalDemand, activeKeepAheadCount.get())
        }

        // 3. Si tenemos un seek brusco (salto lejano a segmento no adyacente) cancelar Keep-Ahead de forma preventiva
        demandedInFlightSegments.add(segment)
        val currentCursor = currentReadByteOffset / segmentSizeBytes
        // This is a jump of more than 2 segments from the current read cursor. For example, a
        // cursor in segment 10 and a request for segment 13 count as far. RAM is evicted and
        // Keep-Ahead is held off for 5 seconds.
        if (kotlin.math.abs(segment - currentCursor) > 2) {
            // Salto lejano: forzar liberación inmediata de RAM L1
            try {
                segmentCache.evictRamCacheOnly()
            } catch(e: Exception) {}

            // Suspender Keep-Ahead por 5 segundos para evacuar la cola de red
            keepAheadSuppressedUntilMs = System.currentTimeMillis() + 5000L
        }

        // Keep-Ahead is cancelled unless it is already fetching this same segment, in which case
        // that download is allowed to finish.
        val currentKeepAheadTarget = currentKeepAheadSegment.get()
        if (currentKeepAheadTarget != -1L && currentKeepAheadTarget != segment) {
            cancelActiveKeepAhead("Demanda activa en segmento $segment (Keep-Ahead descargaba $currentKeepAheadTarget)")
        } else if (currentKeepAheadTarget == -1L) {
            cancelActiveKeepAhead("Demanda activa en segmento $segment")
        }

        // 3. Registrar éxito de concurrencia (miss activo) con el contador atómico actual
        metrics.recordSegmentRequested(segment)

        // From this increment on, every exit must call releaseDemandAndSyncMetrics exactly once.
        // These are the early return for an empty range, the catch block, and the normal path
        // after the try. Otherwise the counter stays raised and maintainKeepAhead stays blocked.
        val oldDemand = activeDemandCount.get()
        val currentDemand = activeDemandCount.incrementAndGet()

        var resultData: ByteArray? = null
        try {
            metrics.logDemandCount(oldDemand, currentDemand)

            val activeDr = if (activeDemandReader.get() != null) 1 else 0
            metrics.logConcurrency(activeDr, currentDemand, activeKeepAheadCount.get())

            val rangeOffset = segment * segmentSizeBytes
            var rangeLength = segmentSizeBytes
            if (remoteSizeBytes > 0) {
                rangeLength = minOf(rangeLength, remoteSizeBytes - rangeOffset)
            }
            if (rangeLength <= 0) {
                // Waiters that joined this deferred are woken with null before it is released, so
                // they fall through instead of hanging.
                newDeferred.complete(null)
                releaseDemandAndSyncMetrics(newDeferred)
                return null
            }

            metrics.logSegment(segment, rangeOffset, "DEMAND", "MISS", "MISS", "TDLIB")

            // 4. Ejecutar descarga con reintento corto
            var demandAttempt = 1
            var quickRetries = 0
            var failedAttempts = 0
            var firstByteMs = 0L
            // The generation is captured once, when the download starts. A seek during the retries
            // makes the comparison fail.
            val localSeekGeneration = seekGeneration.get()
            var activeSeekGeneration = localSeekGeneration
            var targetSegmentAtStart = -1L
            var attemptStartTime = 0L

            // The loop makes at most 3 attempts. It stops when the session closes. Outside
            // startup, it also stops when a later seek raised the generation and this segment is
            // more than 2 segments from the newest seek target.
            while (true) {
                if (isClosed) break

                targetSegmentAtStart = currentSeekTargetSegment
                // Segments within 2 of the seek target keep downloading after a generation change.
                // For example, with target 10, segment 12 continues and segment 13 aborts.
                val isNearTarget = (targetSegmentAtStart != -1L && kotlin.math.abs(segment - targetSegmentAtStart) <= 2L)

                // Si no estamos en fase de inicio y la generación ha cambiado por un seek lejano, abortar inmediatamente
                if (!isStartupPhase() && seekGeneration.get() != activeSeekGeneration && !isNearTarget) {
                    android.util.Log.w(TAG, "[SeekGeneration] Descarga de demanda seg $segment abortada por nuevo seek distante (gen=$activeSeekGeneration -> actual=${seekGeneration.get()}, targetSeg=$targetSegmentAtStart)")
                    break
                }

                val reader = TelegramRangeReader(clientManager)
                // The reader is published so the storage guard and close() can see or cancel it.
                // compareAndSet in the finally block clears it only if no other reader replaced
                // it.
                activeDemandReader.set(reader)
                val demandInFlight = activeDemandCount.get()
                metrics.logConcurrency(1, demandInFlight, activeKeepAheadCount.get())

                attemptStartTime = System.currentTimeMillis()
                try {
                    resultData = reader.readSegment(
                        fileId = fileId,
                        segmentIndex = segment,
                        offset = rangeOffset,
                        length = rangeLength,
                        metrics = metrics,
                        priority = 32,
                        timeoutMs = 10000L
                    )
                } finally {
                    activeDemandReader.compareAndSet(reader, null)
                    val demandAfterReader = activeDemandCount.get()
                    metrics.logConcurrency(0, demandAfterReader, activeKeepAheadCount.get())
                }

                if (resultData != null) {
                    // This time is measured from the start of the request, so it includes failed
                    // attempts and retries.
                    firstByteMs = System.currentTimeMillis() - requestStartTime
                    break // Descarga exitosa
                } else {
                    failedAttempts++
                    // Revisar si se puede reintentar (máximo 3 intentos)
                    if (demandAttempt < 3 && !isClosed) {
                        val isNearAtEnd = (targetSegmentAtStart != -1L && kotlin.math.abs(segment - targetSegmentAtStart) <= 2L)
                        // A retry is allowed during startup, when the generation is unchanged, or
                        // when the segment is still near the current seek target.
                        val shouldRetryNow = isStartupPhase() || seekGeneration.get() == activeSeekGeneration || isNearAtEnd

                        if (shouldRetryNow) {
                            quickRetries++
                            val elapsed = System.currentTimeMillis() - attemptStartTime
                            android.util.Log.w(TAG, "Reintento rápido de demanda #$quickRetries en segmento $segment tras ${elapsed}ms")
                        } else {
                            android.util.Log.w(TAG, "[SeekGeneration] Omitiendo reintento en seg $segment por seek distante posterior (gen=$activeSeekGeneration -> ${seekGeneration.get()})")
                            break
                        }
                        demandAttempt++
                    } else {
                        break
                    }
                }
            }

            if (resultData != null) {
                // The deferred is completed before the cache write, so joined callers get the
                // bytes at once. The storage guard runs only after a successful download.
                newDeferred.complete(resultData)
                segmentCache.put(fileId, segment, resultData, metrics)
                val duration = System.currentTimeMillis() - requestStartTime

                // Loguear éxito del seek si aplica
                if (isSeekTarget) {
                    val seekElapsed = System.currentTimeMillis() - currentSeekStartTime
                    metrics.logSeekMetric(
                        seekId = demandedSeekId,
                        targetOffset = demandedOffset,
                        segment = segment,
                        cacheHit = "MISS",
                        firstByteMs = firstByteMs,
                        resolvedMs = duration,
                        elapsedAfterMs = seekElapsed,
                        cancelledKa = cancelledKeepAheadCount.get(),
                        quickRetries = quickRetries,
                        failedAttempts = failedAttempts,
                        demand = activeDemandCount.get(),
                        ka = activeKeepAheadCount.get()
                    )
                    currentSeekStartTime = 0L // Consumir trazabilidad
                }

                // Loguear resolución si era el segmento de sondeo de cola
                if (isStartupProbingActive && segment == startupProbingTailSegment) {
                    android.util.Log.i(TAG, "[StartupProbe] Segmento de cola $segment resuelto vía DESCARGA (MISS) en ${duration}ms")
                }
            } else {
                // Completing with null lets joined callers retry on their own rather than wait
                // forever.
                newDeferred.complete(null)

                // Loguear fallo del seek si aplica
                if (isSeekTarget) {
                    val seekElapsed = System.currentTimeMillis() - currentSeekStartTime
                    metrics.logSeekMetric(
                        seekId = demandedSeekId,
                        targetOffset = demandedOffset,
                        segment = segment,
                        cacheHit = "FAILED",
                        firstByteMs = -1L,
                        resolvedMs = -1L,
                        elapsedAfterMs = seekElapsed,
                        cancelledKa = cancelledKeepAheadCount.get(),
                        quickRetries = quickRetries,
                        failedAttempts = failedAttempts,
                        demand = activeDemandCount.get(),
                        ka = activeKeepAheadCount.get()
                    )
                    currentSeekStartTime = 0L // Consumir trazabilidad
                }
            }
        } catch (e: Throwable) {
            newDeferred.complete(null)
            releaseDemandAndSyncMetrics(newDeferred)
            // Si el segmento ya se había descargado, seguir con la precarga Keep-Ahead
            if (activeDemandCount.get() == 0 && resultData != null) {
                maintainKeepAhead(segment * segmentSizeBytes)
            }
            throw e
        }

        // Demand is released before maintainKeepAhead, because that call returns early while
        // activeDemandCount is above zero.
        releaseDemandAndSyncMetrics(newDeferred)

        if (resultData != null) {
            checkTdlibStorageGuard()
            // Tras la demanda, encolar precarga Keep-Ahead
            if (activeDemandCount.get() == 0) {
                val demandOffset = segment * segmentSizeBytes
                maintainKeepAhead(demandOffset)
            }

            return resultData
        }
        return null
    }

    /**
     * Lanza el scheduler Keep-Ahead a partir del segmento siguiente al offset indicado
     * si alguno de los próximos 6 segmentos no está en cache, o lo reenfoca si estaba
     * descargando un segmento anterior. Este scheduler es secuencial y cancelable.
     */
    fun maintainKeepAhead(offset: Long) {
        // There is no Keep-Ahead for a closed session, an unknown size, or while demand is active.
        if (isClosed || totalSegments <= 0 || activeDemandCount.get() > 0) return

        // Revisar si el Keep-Ahead está temporalmente suspendido por un seek lejano
        val now = System.currentTimeMillis()
        if (now < keepAheadSuppressedUntilMs) {
            android.util.Log.d(TAG, "[LongSeek] maintainKeepAhead omitido por suspensión temporal de seek lejano")
            return
        }

        // Evaluar si estamos bajo probing de startup y manejar el watchdog de timeout
        if (isStartupProbingActive) {
            val probeDuration = System.currentTimeMillis() - startupProbingStartTime
            if (probeDuration < startupProbingTimeoutMs) {
                keepAheadDeferredCount++
                android.util.Log.d(TAG, "[StartupProbe] Keep-Ahead diferido ($keepAheadDeferredCount) por probing activo (tiempo restante: ${startupProbingTimeoutMs - probeDuration}ms)")
                return // No iniciar Keep-Ahead mientras se sondea la cola
            } else {
                android.util.Log.w(TAG, "[StartupProbe] Watchdog expirado tras ${probeDuration}ms. Liberando Keep-Ahead de seguridad.")
                finishStartupProbing("Watchdog timeout")
            }
        }

        // Demand and probing are checked again under the lock, because either can change between
        // the checks above and the lock.
        synchronized(keepAheadLock) {
            if (activeDemandCount.get() > 0) return
            if (isStartupProbingActive) return

            val currentSegment = offset / segmentSizeBytes
            val actualNextSegment = currentSegment + 1

            // Consultar la cache de los próximos 2 segmentos (N+1, N+2)
            if (actualNextSegment < totalSegments) segmentCache.contains(fileId, actualNextSegment)
            if (actualNextSegment + 1 < totalSegments) segmentCache.contains(fileId, actualNextSegment + 1)

            // Revisar si ya hay un scheduler corriendo
            if (keepAheadJob != null && keepAheadJob?.isActive == true) {
                val runningTarget = currentKeepAheadSegment.get()
                // Cancelar y reenfocar si el offset actual pide un segmento delante de lo que se está descargando
                if (runningTarget != -1L && runningTarget < actualNextSegment) {
                    keepAheadJob?.cancel()
                    // También cancelar lector remoto activo de manera preventiva
                    val runningReader = activeKeepAheadReader.getAndSet(null)
                    if (runningReader != null) {
                        runningReader.cancel(fileId, metrics, runningTarget, "Reenfoque Keep-Ahead a N+1 ($actualNextSegment)")
                    }
                    currentKeepAheadSegment.set(-1L)
                } else {
                    return // Ya se está descargando un segmento apropiado para el cursor actual
                }
            } else {
                // Si ya están en cache las próximas 6 posiciones analizadas, no iniciar nuevo
                var allNearbyCached = true
                var checkIdx = 1
                // This checks segments N+1 through N+6. For example, offset segment 10 checks 11
                // to 16. Segments past the end count as cached.
                while (checkIdx <= 6 && allNearbyCached) {
                    val segIdx = currentSegment + checkIdx
                    if (segIdx < totalSegments) {
                        if (!segmentCache.contains(fileId, segIdx)) {
                            allNearbyCached = false
                        }
                    }
                    checkIdx++
                }

                if (allNearbyCached && totalSegments > 0) return
            }

            keepAheadJob = scope.launch {
                // This return sits outside the try, so the Keep-Ahead counter and target are
                // untouched when demand appeared before the job started.
                if (activeDemandCount.get() > 0) return@launch
                try {
                    currentKeepAheadSegment.set(actualNextSegment)
                    val newKa = activeKeepAheadCount.incrementAndGet()
                    metrics.logConcurrency(0, activeDemandCount.get(), newKa)

                    android.util.Log.d(TAG, "Iniciando Keep-Ahead para precarga de segmentos hasta ${actualNextSegment + 1}")
                    metrics.logSegment(actualNextSegment, actualNextSegment * segmentSizeBytes, "KEEP_AHEAD", "MISS", "MISS", "TDLIB")

                    // Descargar lectura dirigida de rango
                    val targetSeqSegment = actualNextSegment

                    val reader = TelegramRangeReader(clientManager)
                    activeKeepAheadReader.set(reader)

                    // Ejecutar la lectura parcial
                    val resultOfRef = reader.readSegment(
                        fileId = fileId,
                        segmentIndex = targetSeqSegment,
                        offset = targetSeqSegment * segmentSizeBytes,
                        length = segmentSizeBytes,
                        metrics = metrics,
                        priority = 16,
                        timeoutMs = 15000L
                    )

                    if (resultOfRef != null) {
                        segmentCache.put(fileId, targetSeqSegment, resultOfRef, metrics)
                        android.util.Log.d(TAG, "Keep-Ahead de segmento $targetSeqSegment completado en disco/RAM")

                        // Repetir para targetSeqSegment + 1 si hay espacio
                        if (targetSeqSegment + 1 < totalSegments && activeDemandCount.get() == 0) {
                            val reader2 = TelegramRangeReader(clientManager)
                            activeKeepAheadReader.set(reader2)
                            val result2 = reader2.readSegment(
                                fileId = fileId,
                                segmentIndex = targetSeqSegment + 1,
                                offset = (targetSeqSegment + 1) * segmentSizeBytes,
                                length = segmentSizeBytes,
                                metrics = metrics,
                                priority = 16,
                                timeoutMs = 15000L
                            )
                            if (result2 != null) {
                                segmentCache.put(fileId, targetSeqSegment + 1, result2, metrics)
                                android.util.Log.d(TAG, "Keep-Ahead de segmento ${targetSeqSegment + 1} completado en disco/RAM")
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (e is kotlinx.coroutines.CancellationException) {
                        android.util.Log.d(TAG, "Keep-Ahead en segmento ${currentKeepAheadSegment.get()} cancelado o interrumpido")
                    } else {
                        android.util.Log.d(TAG, "Error en Keep-Ahead del segmento ${currentKeepAheadSegment.get()}: ${e.message}")
                    }
                } finally {
                    // The target is read before being reset to -1, so the logs name it. The
                    // decrement pairs with the increment at the start of the job.
                    val targetSegment = currentKeepAheadSegment.get()
                    val activeReader = activeKeepAheadReader.getAndSet(null)

                    val finalKa = activeKeepAheadCount.decrementAndGet()
                    metrics.logConcurrency(0, activeDemandCount.get(), finalKa)

                    // Cancelar el lector remoto que haya quedado activo
                    if (activeReader != null) {
                        activeReader.cancel(fileId, metrics, targetSegment, "Sincronización final/OOM")
                    }

                    currentKeepAheadSegment.set(-1L)
                    android.util.Log.d(TAG, "Scheduler Keep-Ahead de segmento $targetSegment finalizado/cancelado")
                }
            }
        }
    }

    /**
     * Actualiza el cursor de lectura observado por el servidor local y el segmento de cursor
     * de la cache, e impulsa el Keep-Ahead si no hay demanda activa.
     */
    fun updateReadOffset(offset: Long) {
        if (isClosed) return
        currentReadByteOffset = offset
        segmentCache.lastCursorSegment = offset / segmentSizeBytes

        // Si no hay consumidores de demanda usando la red local, impulsar el siguiente Keep-Ahead
        if (activeDemandCount.get() == 0) {
            maintainKeepAhead(offset)
        }
    }

    /**
     * Señaliza un seek. Si cambia el segmento, cancela el Keep-Ahead activo para priorizar la
     * demanda (DEMAND priority) en la nueva posición; fuera de la fase de inicio, un salto no
     * contiguo incrementa la generación de seek.
     */
    fun onSeek(newOffset: Long) {
        if (isClosed) return
        // In this class only onSeek writes lastReadByteOffset, so the distance is measured from
        // the previous seek offset, not from the latest read cursor.
        val oldOffset = lastReadByteOffset
        lastReadByteOffset = newOffset
        currentReadByteOffset = newOffset

        val oldSegment = oldOffset / segmentSizeBytes
        val newSegment = newOffset / segmentSizeBytes
        val segDistance = kotlin.math.abs(newSegment - oldSegment)

        // A seek inside the same segment only updates the offsets.
        if (oldSegment != newSegment) {
            // Se considera no contiguo si la distancia entre segmentos es mayor a 1
            val isContiguous = segDistance <= 1L
            // Outside startup, a jump of 2 or more segments raises the generation. For example,
            // going from segment 4 to 6 raises it, but 4 to 5 does not.
            if (!isStartupPhase() && !isContiguous) {
                val newGen = seekGeneration.incrementAndGet()
                android.util.Log.i(TAG, "[SeekGeneration] Incrementada a gen=$newGen por seek no contiguo (distancia=$segDistance, prevSeg=$oldSegment -> targetSeg=$newSegment)")
            }

            // The seek id comes from the companion object, so ids are unique across all sessions.
            val sid = seekIdGenerator.incrementAndGet()
            currentSeekId = sid
            currentSeekStartTime = System.currentTimeMillis()
            currentSeekTargetOffset = newOffset
            currentSeekTargetSegment = newSegment

            metrics.recordSeek(oldOffset, newOffset)
            cancelActiveKeepAhead("Seek #$sid a offset $newOffset (seg $newSegment)")

            // Para saltos lejanos (distancia de 3 o más), evacuar RAM inmediatamente,
            // disparar la descarga de TDLib directamente, y suspender Keep-Ahead por 5 segundos
            if (segDistance >= 3L) {
                // 1. Liberar RAM inmediatamente (L1 evacuada)
                try {
                    // A long seek here needs a distance of 3 or more. That is a higher bar than
                    // the generation bump, which needs 2.
                    segmentCache.evictRamCacheOnly()
                    android.util.Log.i(TAG, "[LongSeek] RAM L1 evacuada y GC sugerido antes de Seek lejano (segDistance=$segDistance)")
                } catch(e: Exception) {
                    android.util.Log.d(TAG, "[LongSeek] Error purgando RAM L1: ${e.message}")
                }

                // 2. Suspender Keep-Ahead por 5 segundos para no interrumpir el salto
                keepAheadSuppressedUntilMs = System.currentTimeMillis() + 5000L
                android.util.Log.i(TAG, "[LongSeek] Keep-Ahead suspendido por 5000ms para atender exclusivamente la demanda")

                // 3. Disparar inmediatamente la nueva petición de descarga de demanda a TDLib con prioridad 32
                if (!segmentCache.contains(fileId, newSegment)) {
                    val rangeOffset = newSegment * segmentSizeBytes
                    var rangeLength = segmentSizeBytes
                    if (remoteSizeBytes > 0) {
                        rangeLength = minOf(rangeLength, remoteSizeBytes - rangeOffset)
                    }
                    if (rangeLength > 0) {
                        android.util.Log.i(TAG, "[LongSeek] Disparando inmediatamente nueva petición prioritaria a TDLib para seg $newSegment (offset=$rangeOffset, len=$rangeLength)")
                        val downloadReq = org.drinkless.tdlib.TdApi.DownloadFile(fileId, 32, rangeOffset, rangeLength, false)
                        clientManager.getClient()?.send(downloadReq, null)
                    }
                }
            }
        }
    }

    /**
     * Cierra la sesión cancelando demandas de back-end abiertas,
     * terminando Keep-Ahead, evacuando cache temporal, cerrando conexiones activas y liberando scope.
     */
    fun close() {
        // While external playback is active, close() returns without doing anything and the
        // session stays open, so a later call is needed to release it.
        if (LocalStreamingServerV2.isExternalPlaybackActive) {
            android.util.Log.i(TAG, "StreamingSession.close() omitido para fileId=$fileId: reproducción externa (VLC) activa")
            return
        }

        // Repeated calls are no-ops after the first full close.
        if (isClosed) return
        isClosed = true

        val currentDemand = activeDemandCount.get()
        android.util.Log.i(TAG, "Cerrando sesión de streaming V2 para fileId=$fileId [activeDemand=$currentDemand (esperado: 0)]. Resumen final:\n${metrics.getSummary()}")

        // Validación de seguridad del conteo de demandas activas
        if (currentDemand != 0) {
            android.util.Log.w(TAG, "ATENCIÓN: activeDemandCount en close() no es 0 (valor=$currentDemand). Forzando reset a 0.")
            // The count is forced to 0 so that any still-running demand paths finish from a known
            // value.
            activeDemandCount.set(0)
        }

        storageMonitorJob?.cancel()
        storageMonitorJob = null

        // The job is cancelled under the lock, so it cannot race maintainKeepAhead assigning a new
        // job.
        synchronized(keepAheadLock) {
            keepAheadJob?.cancel()
            keepAheadJob = null
        }

        // Cancelar lecturas de rango en vuelo sin borrar archivo a nivel de sesión
        val reader = activeDemandReader.getAndSet(null)
        reader?.cancel(fileId, metrics)

        val kaReader = activeKeepAheadReader.getAndSet(null)
        kaReader?.cancel(fileId, metrics)

        currentKeepAheadSegment.set(-1L)
        prefetchJobs.values.forEach { it.cancel() }
        prefetchJobs.clear()

        // Cancelar deferreds en vuelo de la sesión
        inFlightRequests.values.forEach {
            // Cancelling the shared deferreds wakes any getSegment caller still awaiting them with
            // a CancellationException.
            it.cancel()
        }
        inFlightRequests.clear()
        demandedInFlightSegments.clear()

        // The scope is cancelled after the jobs it owns are cleaned up. After this, nothing new
        // launches on it.
        scope.cancel()
        TelegramFileChannelPool.closeChannel(fileId)

        // Solicitar eliminación del archivo a TDLib para liberar almacenamiento a nivel de plataforma
        try {
            // The file's TDLib download data is deleted asynchronously, and any failure is only
            // logged.
            clientManager.getClient()?.send(org.drinkless.tdlib.TdApi.DeleteFile(fileId)) { result ->
                if (result is org.drinkless.tdlib.TdApi.Ok) {
                    android.util.Log.i(TAG, "[V2_CLEANUP] DeleteFile al cerrar sesión completado para fileId=$fileId")
                } else if (result is org.drinkless.tdlib.TdApi.Error) {
                    android.util.Log.d(TAG, "[V2_CLEANUP] DeleteFile al cerrar sesión para fileId=$fileId: ${result.code} - ${result.message}")
                }
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "[V2_CLEANUP] Error enviando DeleteFile al cerrar sesión para fileId=$fileId: ${e.message}")
        }

        segmentCache.clear(fileId)
    }
}
