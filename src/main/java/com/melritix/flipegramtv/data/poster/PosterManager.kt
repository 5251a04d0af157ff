package com.melritix.flipegramtv.data.poster

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.data.db.TmdbCachedMovie
import com.melritix.flipegramtv.isLowRamDevice
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.metadata.ManualMetadataManager
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.ParsedMedia
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.tmdb.TmdbItem
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.isActive

class PosterManager private constructor(private val context: Context) {

    private val db = WatchProgressDatabase.getDatabase(context)
    private val tmdbCacheDao = db.tmdbCacheDao()
    private val tmdbRepository = TmdbRepository(cacheDao = tmdbCacheDao)
    private val telegramManager = TelegramClientManager.getInstance(context)

    // 1. THROTTLING DE CONCURRENCIA DE RED
    // Detectar dispositivos con poca RAM para ser más conservadores.
    private val isLowRam = isLowRamDevice(context)
    /**
     * This is the maximum number of TMDb searches running at once across all items.
     */
    private val maxConcurrency = if (isLowRam) 2 else 5
    private val networkSemaphore = Semaphore(maxConcurrency)

    // 2. CACHÉ LRU L1 EN RAM
    private val l1CacheSize = if (isLowRam) 1000 else 2500
    /**
     * sizeOf is not overridden, so the limit counts entries: 1000 or 2500 states, regardless of
     * their size.
     */
    private class L1Cache(size: Int) : android.util.LruCache<String, PosterState>(size)
    private val l1Cache = L1Cache(l1CacheSize)

    // Flujos activos por ítem
    private val activeFlows = java.util.concurrent.ConcurrentHashMap<String, MutableStateFlow<PosterState>>()
    // Registro de trabajos en segundo plano para cancelación activa (Job Cancellation)
    private val activeJobs = java.util.concurrent.ConcurrentHashMap<String, Job>()
    // Prioridades activas de cada trabajo
    private val itemPriorities = java.util.concurrent.ConcurrentHashMap<String, PosterPriority>()

    /**
     * SupervisorJob keeps one failing resolve from cancelling the other items' jobs.
     */
    private val managerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        private const val TAG = "PosterManager"
        private const val METRICS_TAG = "PosterMetric"
        
        /**
         * 30 days is 2,592,000,000 ms, 7 days is 604,800,000 ms and 12 hours is 43,200,000 ms.
         */
        const val TTL_READY_MS = 30L * 24 * 60 * 60 * 1000 // 30 días
        const val TTL_NOT_FOUND_MS = 7L * 24 * 60 * 60 * 1000 // 7 días
        const val TTL_ERROR_MS = 12L * 60 * 60 * 1000 // 12 horas

        @Volatile
        private var INSTANCE: PosterManager? = null

        fun getInstance(context: Context): PosterManager {
            return INSTANCE ?: synchronized(this) {
                // The application context is kept so the singleton holds no activity. The second
                // null check inside the lock stops two threads from each creating an instance.
                INSTANCE ?: PosterManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    // Registra métricas de carga de carátulas
    private fun logMetric(metric: PosterMetric) {
        Log.d(METRICS_TAG, "[PosterMetric] title='${metric.title}' source=${metric.source} cacheHit=${metric.cacheHit} queueWait=${metric.queueWaitMs}ms loadTime=${metric.loadTimeMs}ms")
    }

    /**
     * Reencolar rápido cuando el usuario enfoque una tarjeta (P0_FOCUSED)
     */
    private fun rescheduleWithPriority(item: MediaItem, priority: PosterPriority) {
        // Only an upgrade to P0_FOCUSED restarts work. Other upgrades only change itemPriorities,
        // which keeps cancelObsoleteBackgroundJobs from cancelling that job.
        val existingJob = activeJobs[item.id]
        // Si el ítem pasa a tener el foco, cancelamos el trabajo existente
        // y lo relanzamos con máxima prioridad.
        if (priority == PosterPriority.P0_FOCUSED) {
            existingJob?.cancel()
            val flow = activeFlows[item.id]
            if (flow != null) {
                resolveAsync(item, priority, flow)
            }
        }
    }

    /**
     * Llama a resolveJob dentro del alcance del manager y registra el Job activo
     */
    private fun resolveAsync(item: MediaItem, priority: PosterPriority, flow: MutableStateFlow<PosterState>) {
        val newJob = managerScope.launch {
            resolveJob(item, flow, priority)
        }
        // The job is registered under the item id, replacing any earlier entry for it. The
        // completion handler clears both the job and the priority entry while this job is still
        // the registered one.
        activeJobs[item.id] = newJob
        newJob.invokeOnCompletion {
            // Limpiamos la referencia del Job cuando termina o se cancela
            if (activeJobs.remove(item.id, newJob)) {
                itemPriorities.remove(item.id)
            }
        }
    }

    /**
     * CANCELACIÓN EFICIENTE (Job Cancellation Pattern):
     * Cancela los Jobs activos en segundo plano (P2_BACKGROUND) cuyos IDs NO están presentes
     * en el conjunto de ítems indicado.
     */
    fun cancelObsoleteBackgroundJobs(visibleIds: Set<String> = emptySet()) {
        var cancelledCount = 0
        val iterator = activeJobs.iterator()
        while (iterator.hasNext()) {
            val (itemId, job) = iterator.next()
            // Los ítems visibles o preservados en el set no se tocan
            if (itemId in visibleIds) continue

            // A job with no recorded priority is treated as background. This covers jobs whose
            // completion handler already removed the entry, so such jobs can be cancelled too.
            val currentPriority = itemPriorities[itemId] ?: PosterPriority.P2_BACKGROUND
            if (currentPriority == PosterPriority.P2_BACKGROUND && job.isActive) {
                job.cancel()
                // The iterator of a ConcurrentHashMap supports remove while other threads write.
                // The job's own completion handler may also remove the same key, which has no
                // further effect.
                iterator.remove()
                activeFlows.remove(itemId)
                cancelledCount++
            }
        }
        if (cancelledCount > 0) {
            Log.d(TAG, "cancelObsoleteBackgroundJobs: $cancelledCount tareas P2 canceladas.")
        }
    }

    /**
     * Obtiene o inicia la carga de una carátula y devuelve un StateFlow con su estado
     */
    fun getPosterState(item: MediaItem, priority: PosterPriority = PosterPriority.P2_BACKGROUND): StateFlow<PosterState> {
        val itemId = item.id

        // 1. Verificar si ya existe una carga o estado en curso para esta pista
        val existingFlow = activeFlows[itemId]
        // activeFlows entries are removed only when a background job is cancelled, so otherwise every
        // later call for the same id returns the same flow and skips L1 and the metadata lookups below.
        if (existingFlow != null) {
            // Comprobar si la nueva prioridad es mayor (número menor) que la actual
            val currentPriority = itemPriorities[itemId] ?: PosterPriority.P2_BACKGROUND
            // Ordinal order is the priority order, so a lower ordinal means more urgent. A request
            // with equal or lower priority only gets the existing flow back, and its priority is
            // not recorded.
            if (priority.ordinal < currentPriority.ordinal) {
                itemPriorities[itemId] = priority
                rescheduleWithPriority(item, priority)
            }
            return existingFlow.asStateFlow()
        }

        // 2. Intentar obtener de la caché volátil L1 de Memoria (cero latencia)
        val l1Cached = l1Cache.get(itemId)
        // An L1 hit creates a flow without a job or priority entry. A later P0 request still finds
        // no job and starts a resolve through rescheduleWithPriority.
        if (l1Cached != null) {
            val flow = MutableStateFlow(l1Cached)
            activeFlows[itemId] = flow
            logMetric(PosterMetric(item.title, "L1_RAM", cacheHit = "L1_RAM"))
            return flow.asStateFlow()
        }

        // 3. Obtener información rápida inicial del dispositivo y de archivo
        val override = ManualMetadataManager.getOverride(item.id, context)
        val manualUrl = override?.posterUrl?.takeIf { it.isNotEmpty() }
            ?: ManualPosterManager.getManualPosterForItem(item, context)
        val localPath = if (item.thumbnailFileId != 0) {
            telegramManager.getLocalFilePath(item.thumbnailFileId)
        } else null
        
        val remotePosterUrl = manualUrl ?: item.posterUrl
        val remoteBackdropUrl = override?.backdropUrl?.takeIf { it.isNotEmpty() } ?: item.backdropUrl

        val prefs = context.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        val enrichPersonal = prefs.getBoolean("pref_enrich_personal_channels", false)
        // When the raw flag was never stored, it defaults to the opposite of the enrich flag, so
        // the two start out consistent.
        val rawPersonal = prefs.getBoolean("pref_raw_personal_channels", !enrichPersonal)

        val isPersonalFile = isPersonalVideoFile(item)
        val isLocalChannel = !FirebaseTelemetryManager.isOfficialChannel(item.chatId) && isPersonalFile
        // This is false only when there is no manual URL, no override poster, no item poster and
        // no item backdrop.
        val hasRemoteImage = !(manualUrl == null && override?.posterUrl.isNullOrBlank() && item.posterUrl.isBlank() && item.backdropUrl.isBlank())
        
        // Si es un canal personal con el modo RAW activo y sin imagen remota,
        // solo se usa el thumbnail de Telegram
        if (isLocalChannel && (!enrichPersonal || rawPersonal) && !hasRemoteImage) {
            val thumb = telegramManager.getThumbnailPathOrDownload(item.thumbnailFileId)
            val hasThumb = !thumb.isNullOrEmpty()
            val nativeStatus = if (hasThumb) PosterStatus.TELEGRAM_AVAILABLE else PosterStatus.UNKNOWN
            val state = PosterState(
                status = nativeStatus,
                localThumbnailPath = thumb,
                remotePosterUrl = "",
                backdropUrl = "",
                title = item.title,
                releaseYear = item.releaseYear,
                rating = 0.0,
                overview = item.overview,
                hasRemoteImage = hasThumb,
                source = if (hasThumb) "TELEGRAM" else "FALLBACK"
            )
            val flow = MutableStateFlow(state)
            activeFlows[itemId] = flow
            l1Cache.put(itemId, state)

            // Intento de descargar el thumbnail dinámicamente a la carpeta local si no existe
            if (item.thumbnailFileId != 0 && !hasThumb) {
                // The callback writes to both the flow and L1, so a later getPosterState after L1
                // eviction still starts from the downloaded thumbnail.
                managerScope.launch(Dispatchers.IO) {
                    telegramManager.getThumbnailPath(item.thumbnailFileId) { path ->
                        if (!path.isNullOrEmpty()) applyThumbnail(itemId, flow, path)
                    }
                }
            }
            return flow.asStateFlow()
        }

        val initialTitle = override?.title?.takeIf { it.isNotEmpty() } ?: item.title
        val initialYear = override?.releaseYear?.takeIf { it.isNotEmpty() } ?: item.releaseYear
        val initialRating = override?.rating?.takeIf { it > 0 } ?: item.rating
        val initialOverview = override?.overview?.takeIf { it.isNotEmpty() } ?: item.overview
        val hasRemote = remotePosterUrl.isNotEmpty() || remoteBackdropUrl.isNotEmpty()
        val initialHasImage = hasRemote || (localPath != null && localPath.isNotEmpty())
        // An override or manual URL is reported as TMDB_READY before any background work, so the
        // UI shows it at once.
        val initialStatus = if (override != null || manualUrl != null) {
            PosterStatus.TMDB_READY
        } else if (hasRemote) {
            PosterStatus.TMDB_CACHED
        } else if (localPath != null && localPath.isNotEmpty()) {
            PosterStatus.TELEGRAM_AVAILABLE
        } else {
            PosterStatus.UNKNOWN
        }
        val initialSource = when {
            override != null -> "MANUAL_METADATA"
            manualUrl != null -> "MANUAL"
            hasRemote -> "INITIAL_METADATA"
            localPath != null && localPath.isNotEmpty() -> "TELEGRAM"
            else -> "FALLBACK"
        }

        val initialState = PosterState(
            status = initialStatus,
            localThumbnailPath = localPath,
            remotePosterUrl = remotePosterUrl,
            backdropUrl = remoteBackdropUrl,
            title = initialTitle,
            releaseYear = initialYear,
            rating = initialRating,
            overview = initialOverview,
            hasRemoteImage = initialHasImage,
            source = initialSource
        )

        val flow = MutableStateFlow(initialState)
        activeFlows[itemId] = flow
        // The priority is stored before the job starts so that cancelObsoleteBackgroundJobs sees
        // the real priority and not the background default.
        itemPriorities[itemId] = priority

        // 4. Comprobación rápida de Caché y despacho de resolución a segundo plano
        if (manualUrl != null) {
            l1Cache.put(itemId, initialState)
            return flow.asStateFlow()
        }

        // Lanzamos la resolución en un trabajo rastreable por el manager
        resolveAsync(item, priority, flow)
        
        return flow.asStateFlow()
    }

    /**
     * Actualiza una carátula manualmente y persiste el cambio en Room + MemCache.
     * Gestiona el fallback de año, enrutamiento por tipo de contenido, y clave normalizada.
     */
    fun updatePosterManually(item: MediaItem, newPosterUrl: String) {
        // Paso 1: Extraer metadatos del título (año, temporada, etc.)
        val parsed = TitleParser.parse(item.title)
        // Parsed titles of two characters or fewer fall back to cleanMovieTitle, the same rule
        // resolveJob uses, so both build the same cache key.
        val cleanQ = if (parsed.cleanTitle.length > 2) parsed.cleanTitle else TitleParser.cleanMovieTitle(item.title)

        // Paso 2: Detectar tipo de contenido
        val contentType = ManualPosterManager.resolveContentType(item, cleanQ)
        val isSeries = contentType == ManualPosterManager.ContentType.SERIES

        // Paso 3: Guardar en el sistema de persistencia manual
        val manualKey = ManualPosterManager.buildKeyForItem(item)
        ManualPosterManager.setManualPoster(manualKey, newPosterUrl, context)

        // Paso 4: Actualizar de inmediato el PosterState en MemCache y el Flow activo
        val updatedState = activeFlows[item.id]?.value ?: l1Cache.get(item.id) ?: PosterState(
            title = item.title
        )
        // The fields of the active or cached state are kept, and only the poster fields and source change.
        // Without a flow or an L1 entry the state starts from defaults plus the title.
        val newState = updatedState.copy(
            status = PosterStatus.TMDB_READY,
            remotePosterUrl = newPosterUrl,
            hasRemoteImage = true,
            source = "MANUAL"
        )
        l1Cache.put(item.id, newState)
        activeFlows[item.id]?.value = newState

        // Paso 5: Escribir en la caché Room con fallback de año y clave normalizada correcta
        managerScope.launch(Dispatchers.IO) {
            persistManualPoster(parsed, item, cleanQ, isSeries, newPosterUrl)
        }
    }

    /**
     * Normaliza el año: usa parsed.year, cae a item.releaseYear,
     * y como último recurso extrae un año del título.
     */
    private fun resolveYear(parsedYear: String?, item: MediaItem): String? {
        return parsedYear?.takeIf { it.isNotEmpty() }
            ?: item.releaseYear.takeIf { it.isNotEmpty() }
            ?: Regex("""\b(19\d\d|20\d\d)\b""").find(item.title)?.value
    }

    /**
     * Vídeo suelto de un canal personal (no un tema de foro), que se muestra con su miniatura.
     */
    private fun isPersonalVideoFile(item: MediaItem): Boolean = !item.isForumTopic && item.topicId == 0

    /**
     * Persiste la carátula manual en Room usando la clave normalizada correcta.
     */
    private suspend fun persistManualPoster(parsed: ParsedMedia, item: MediaItem, cleanQ: String, isSeries: Boolean, newPosterUrl: String) {
        val year = resolveYear(parsed.year, item)
        val cacheKey = TmdbRepository.normalizeSearchKey(cleanQ, year, isSeries)
        // With no usable key there is nothing to write. The manual poster still lives in
        // ManualPosterManager and L1.
        if (cacheKey.isEmpty()) return
        try {
            val existing = tmdbCacheDao.getCached(cacheKey)
            // An existing row keeps its other fields; only the poster, status and expiry are
            // replaced, and the expiry is renewed to 30 days from now.
            val entity = existing?.copy(
                posterUrl = newPosterUrl,
                status = "READY",
                expiresAt = System.currentTimeMillis() + TTL_READY_MS
            ) ?: TmdbCachedMovie(
                searchKey = cacheKey,
                tmdbTitle = item.title,
                posterUrl = newPosterUrl,
                backdropUrl = item.backdropUrl,
                overview = item.overview,
                rating = item.rating,
                releaseYear = item.releaseYear,
                director = "",
                genres = item.genres.joinToString(", "),
                cachedTimestamp = System.currentTimeMillis(),
                tmdbId = 0,
                status = "READY",
                expiresAt = System.currentTimeMillis() + TTL_READY_MS
            )
            tmdbCacheDao.insert(entity)
        } catch(e: Exception) {
            Log.w(TAG, "Error actualizando Room tras cambio manual de carátula: ${e.message}")
        }
    }

    /**
     * Lógica secuencial de resolución de la carátula
     */
    private suspend fun CoroutineScope.resolveJob(item: MediaItem, flow: MutableStateFlow<PosterState>, priority: PosterPriority) {
        val jobStartTime = System.currentTimeMillis()
        var queueWaitTime = 0L
        var loadTime = 0L
        var finalSource = "UNKNOWN"
        var finalCacheHit = "MISS"

        // 1. EXTRACCIÓN LOCAL DEL THUMBNAIL DE TELEGRAM (Si existe y no lo tenemos aún)
        if (item.thumbnailFileId != 0 && flow.value.localThumbnailPath.isNullOrEmpty()) {
            // This is launched in the job's own scope, so the thumbnail fetch is a child of the
            // resolve job. Cancelling the job cancels the fetch, and the job does not complete, or
            // run its completion cleanup, until the fetch finishes.
            launch(Dispatchers.IO) {
                fetchThumbnail(item, flow, jobStartTime)
            }
        }

        // 1.2 REVISAR SISTEMA MANUAL DE METADATOS (Prioridad MÁXIMA — sobreescribe caché L3 y L2)
        val manualOverride = ManualMetadataManager.getOverride(item.id, context)
        // The override is read again because it may have been set after getPosterState built the
        // initial state. It returns before L1, Room or TMDb are consulted.
        if (manualOverride != null) {
            val currentState = flow.value
            val finalPoster = manualOverride.posterUrl
            val finalBackdrop = manualOverride.backdropUrl
            val finalTitle = manualOverride.title
            val finalYear = manualOverride.releaseYear
            val finalRating = if (manualOverride.rating > 0) manualOverride.rating else currentState.rating
            val finalOverview = manualOverride.overview

            val resolvedState = currentState.copy(
                status = PosterStatus.TMDB_READY,
                remotePosterUrl = finalPoster.takeIf { it.isNotEmpty() } ?: currentState.remotePosterUrl,
                backdropUrl = finalBackdrop.takeIf { it.isNotEmpty() } ?: currentState.backdropUrl,
                title = finalTitle.takeIf { it.isNotEmpty() } ?: currentState.title,
                releaseYear = finalYear.takeIf { it.isNotEmpty() } ?: currentState.releaseYear,
                rating = finalRating,
                overview = finalOverview.takeIf { it.isNotEmpty() } ?: currentState.overview,
                hasRemoteImage = true,
                source = "MANUAL_METADATA"
            )
            flow.value = resolvedState
            l1Cache.put(item.id, resolvedState)
            return
        }

        // 1.5 REVISAR SISTEMA DE CARÁTULAS MANUALES (Prioridad Alta — sobreescribe caché L3 y L2)
        val manualPoster = ManualPosterManager.getManualPosterForItem(item, context)
        if (manualPoster != null) {
            val currentState = flow.value
            val resolvedState = currentState.copy(
                status = PosterStatus.TMDB_READY,
                remotePosterUrl = manualPoster,
                hasRemoteImage = true,
                source = "MANUAL"
            )
            flow.value = resolvedState
            l1Cache.put(item.id, resolvedState)
            return
        }

        // 2. CONSULTA AL CACHE DE METADATOS INICIALES O TMDB PREVIAMENTE RESUELTO
        if (flow.value.remotePosterUrl.isNotEmpty()) {
            // Ya se resolvió durante el getPosterState inicial (viene del metadato inicial); se guarda en L1
            l1Cache.put(item.id, flow.value)
            return
        }

        // 3. PARSEAR TÍTULO MEDIANTE EL TITLEPARSER DEDICADO
        val parsed = withContext(Dispatchers.Default) { TitleParser.parse(item.title) }
        val cleanQuery = if (parsed.cleanTitle.length > 2) parsed.cleanTitle else TitleParser.cleanMovieTitle(item.title)

        // Detectar tipo de contenido (saga / serie)
        val contentType = ManualPosterManager.resolveContentType(item, cleanQuery)
        val isSaga = contentType == ManualPosterManager.ContentType.SAGA
        val isSeries = contentType == ManualPosterManager.ContentType.SERIES

        // Fallback de año usando la función resolveYear centralizada
        val resolvedYear = resolveYear(parsed.year, item)

        // Clave normalizada que distingue si es serie
        val normalizedKey = TmdbRepository.normalizeSearchKey(cleanQuery, resolvedYear, isSeries)

        // Without a key, Room and TMDb cannot be queried, and the initial state stays as it is.
        if (normalizedKey.isEmpty()) return

        // 4. LEER ROOM DE FORMA ÁGIL EN TMDbCachedMovie
        var cachedMovie: TmdbCachedMovie? = null
        try {
            cachedMovie = tmdbCacheDao.getCached(normalizedKey)
        } catch (e: Exception) {
            Log.w(TAG, "Error leyendo Room para '${item.title}': ${e.message}")
        }

        val now = System.currentTimeMillis()
        // A cached row counts as valid when expiresAt is zero or negative, which means it never
        // expires, or when it is still in the future. Expired rows of any status fall through to a
        // new TMDb search.
        if (cachedMovie != null && (cachedMovie.expiresAt < 1L || cachedMovie.expiresAt >= now)) {
            // ES UNA CACHÉ VÁLIDA
            if (cachedMovie.status == "READY" && cachedMovie.posterUrl.isNotEmpty()) {
                val currentState = flow.value
                val readyState = currentState.copy(
                    status = PosterStatus.TMDB_READY,
                    remotePosterUrl = cachedMovie.posterUrl,
                    backdropUrl = cachedMovie.backdropUrl,
                    title = cachedMovie.tmdbTitle.ifEmpty { item.title },
                    releaseYear = cachedMovie.releaseYear.ifEmpty { item.releaseYear },
                    rating = if (cachedMovie.rating > 0.0) cachedMovie.rating else item.rating,
                    overview = cachedMovie.overview.ifEmpty { item.overview },
                    hasRemoteImage = true,
                    source = "ROOM"
                )
                flow.value = readyState
                l1Cache.put(item.id, readyState)
                
                finalSource = "ROOM"
                finalCacheHit = "ROOM_DISK"
                logMetric(PosterMetric(item.title, finalSource, System.currentTimeMillis() - jobStartTime, cacheHit = finalCacheHit))
                return
            } else if (cachedMovie.status == "NOT_FOUND") {
                // Ya buscamos en TMDb y no está.
                val notFoundState = flow.value.copy(status = PosterStatus.TMDB_NOT_FOUND)
                flow.value = notFoundState
                l1Cache.put(item.id, notFoundState)
                return
            }
        }

        // 5. BÚSQUEDA EN TMDb CON THROTTLING (SEMÁFORO)
        val queueStartTime = System.currentTimeMillis()
        if (priority == PosterPriority.P2_BACKGROUND) {
            // Las tareas de fondo ya canceladas no llegan a esperar en el semáforo
            if (!isActive) return
        }

        networkSemaphore.withPermit {
            queueWaitTime = System.currentTimeMillis() - queueStartTime
            // Checked again after the permit is granted so that a job cancelled while queued does
            // not spend a network call. Returning inside withPermit still releases the permit.
            if (!isActive) return

            // Mostrar el estado de carga
            val loadingState = flow.value.copy(status = PosterStatus.TMDB_LOADING)
            flow.value = loadingState

            // Medir latencia de la petición a remoto
            val apiStart = System.currentTimeMillis()
            val tmdbItem: TmdbItem? = try {
                tmdbRepository.searchMovieOrSeries(cleanQuery, isSeries, resolvedYear, parsed.secondaryTitle, isSaga)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation must be rethrown here, or the generic Exception branch below would
                // swallow it and set TMDB_ERROR on a job that was only cancelled.
                throw e // Re-lanzar la CancellationException para que las corrutinas puedan cancelar el trabajo correctamente
            } catch (e: Exception) {
                Log.w(TAG, "Error consultando TMDb para '${item.title}': ${e.message}")
                flow.value = flow.value.copy(status = PosterStatus.TMDB_ERROR)
                // An error state is kept only in the flow, not in L1 or Room, so a later resolve
                // tries TMDb again.
                return
            }
            loadTime = System.currentTimeMillis() - apiStart
            finalSource = "TMDB"
            finalCacheHit = "MISS"

            // Actualizar u obtener la disponibilidad o error
            if (tmdbItem != null && (tmdbItem.posterFullUrl.isNotEmpty() || tmdbItem.backdropFullUrl.isNotEmpty())) {
                // Expiry is measured from `now`, which is taken before the semaphore wait. With
                // TTL_READY_MS of 2,592,000,000 ms, a row expires 30 days after that moment, not
                // after the response arrives.
                val expiresAt = now + PosterManager.TTL_READY_MS

                val finalPoster = ManualPosterManager.getManualPosterForItem(item, context) ?: tmdbItem.posterFullUrl
                val updatedState = flow.value.copy(
                    status = PosterStatus.TMDB_READY,
                    remotePosterUrl = finalPoster,
                    backdropUrl = tmdbItem.backdropFullUrl,
                    title = tmdbItem.displayTitle.ifEmpty { item.title },
                    releaseYear = tmdbItem.releaseYear.ifEmpty { item.releaseYear },
                    rating = tmdbItem.voteAverage ?: item.rating,
                    overview = tmdbItem.overview?.ifEmpty { item.overview } ?: item.overview,
                    hasRemoteImage = true,
                    source = "TMDB"
                )
                flow.value = updatedState
                l1Cache.put(item.id, updatedState)

                // Guardar en la base de datos Room con TTL incorporado (respetando manual si existe)
                val entity = TmdbCachedMovie(
                    searchKey = normalizedKey,
                    tmdbTitle = tmdbItem.displayTitle,
                    posterUrl = finalPoster,
                    backdropUrl = tmdbItem.backdropFullUrl,
                    overview = tmdbItem.overview ?: "",
                    rating = tmdbItem.voteAverage ?: 0.0,
                    releaseYear = tmdbItem.releaseYear,
                    genres = tmdbItem.genres.joinToString(", "),
                    director = tmdbItem.director ?: "",
                    cachedTimestamp = now,
                    tmdbId = tmdbItem.id,
                    status = "READY",
                    expiresAt = expiresAt,
                    logoUrl = tmdbItem.logoFullUrl.ifEmpty { null }
                )
                try {
                    tmdbCacheDao.insert(entity)
                } catch(e: Exception) {
                    Log.w(TAG, "Error guardando en Room: ${e.message}")
                }

                logMetric(PosterMetric(item.title, finalSource, loadTime, queueWaitTime, cacheHit = finalCacheHit))
            } else {
                // TMDb NO ENCONTRÓ resultado oficial
                val expiresAt = now + PosterManager.TTL_NOT_FOUND_MS

                val notFoundState = flow.value.copy(status = PosterStatus.TMDB_NOT_FOUND)
                flow.value = notFoundState
                l1Cache.put(item.id, notFoundState)

                // Actualizar Room marcándolo como NOT_FOUND por 7 días (para no consumir API innecesariamente)
                val entity = TmdbCachedMovie(
                    searchKey = normalizedKey,
                    tmdbTitle = cleanQuery,
                    posterUrl = "",
                    backdropUrl = "",
                    overview = "",
                    rating = 0.0,
                    releaseYear = resolvedYear ?: "",
                    genres = "",
                    director = "",
                    cachedTimestamp = now,
                    tmdbId = 0,
                    status = "NOT_FOUND",
                    expiresAt = expiresAt
                )
                try {
                    tmdbCacheDao.insert(entity)
                } catch(e: Exception) {
                    // Un fallo al guardar el NOT_FOUND se ignora
                }
            }
        }
    }

    /**
     * Writes a downloaded thumbnail into the flow's current state and L1. A state that already
     * shows a remote image keeps its status and source.
     */
    private fun applyThumbnail(itemId: String, flow: MutableStateFlow<PosterState>, path: String) {
        val updated = flow.updateAndGet { current ->
            current.copy(
                status = if (current.hasRemoteImage) current.status else PosterStatus.TELEGRAM_AVAILABLE,
                localThumbnailPath = path,
                hasRemoteImage = true,
                source = if (current.hasRemoteImage) current.source else "TELEGRAM"
            )
        }
        l1Cache.put(itemId, updated)
    }

    /**
     * Descarga en segundo plano el thumbnail local y notifica al Flow
     */
    private suspend fun fetchThumbnail(item: MediaItem, flow: MutableStateFlow<PosterState>, startTime: Long) {
        telegramManager.getThumbnailPath(item.thumbnailFileId) { path ->
            if (!path.isNullOrEmpty()) {
                applyThumbnail(item.id, flow, path)
                logMetric(PosterMetric(item.title, "TELEGRAM", System.currentTimeMillis() - startTime, cacheHit = "TELEGRAM_DISK"))
            }
        }
    }
}
