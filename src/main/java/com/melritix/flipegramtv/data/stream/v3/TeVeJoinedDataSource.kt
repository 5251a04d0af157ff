package com.melritix.flipegramtv.data.stream.v3

import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartManifest
import java.util.Objects
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.drinkless.tdlib.Client

fun buildTeVeJoinedUri(
    pieces: List<VirtualPiece>,
    manifestId: String? = null,
    streamType: String? = null
): Uri {
    val builder = Uri.Builder().scheme("tdjoin").authority("pieces")
    if (!manifestId.isNullOrBlank()) {
        builder.appendQueryParameter("manifest_id", manifestId)
    }
    // Each piece appends p, s, skip and trim in that order, so repeated keys keep piece order.
    pieces.forEach { piece ->
        builder.appendQueryParameter("p", piece.uri.toString())
        builder.appendQueryParameter("s", piece.rawSize.toString())
        builder.appendQueryParameter("skip", piece.startSkipBytes.toString())
        builder.appendQueryParameter("trim", piece.endTrimBytes.toString())
    }
    if (!streamType.isNullOrBlank()) builder.appendQueryParameter("type", streamType)
    return builder.build()
}

fun buildTeVeJoinedUri(manifest: MultipartManifest, streamType: String? = null): Uri {
    val pieces = manifest.parts.map { part ->
        VirtualPiece(
            uri = Objects.requireNonNull(Uri.parse("tdfile://${part.fileId}")),
            rawSize = part.partSizeBytes + part.startSkipBytes + part.endTrimBytes,
            startSkipBytes = part.startSkipBytes,
            endTrimBytes = part.endTrimBytes
        )
    }
    return buildTeVeJoinedUri(
        pieces = pieces,
        manifestId = manifest.manifestId,
        streamType = streamType
    )
}

/**
 * Joins the payloads of pieces into one continuous virtual stream. A virtual position maps to a
 * piece and offset through pieceMap. While one piece plays, the next is prefetched at low
 * priority, and passed pieces are retired. Prefetch state is shared with IO coroutines and changed
 * under prefetchLock.
 */
class TeVeJoinedDataSource(
    private val upstreamFactory: DataSource.Factory,
    val pieces: List<VirtualPiece>,

    private val client: Client? = null,
    private val onActiveDataSourceChanged: ((TdDataSource?) -> Unit)? = null,
) : BaseDataSource(/* isNetwork= */ true) {

    companion object {
        private const val TAG = "TeVeJoinedDataSource"

        /** % del tamano de la pieza activa que dispara la precarga (15%). */
        const val PREFETCH_TRIGGER_PERCENT = 0.15f

        /** Tope duro en bytes para el trigger de precarga (32 MB). */
        const val PREFETCH_MAX_TRIGGER_BYTES = 32L * 1024 * 1024

        /** Margen de retiro tras superar el final lógico de una pieza (32 MB). */
        const val RETIRE_MARGIN_BYTES = 32L * 1024 * 1024

        /**
         * Tiempo en ms tras el cual una pieza que ya dejamos de leer puede retirarse
         * aunque no figure en completedPieces. Cubre piezas intermedias que se dejaron
         * sin leer completamente por un seek.
         */
        const val ABANDON_TIMEOUT_MS = 15_000L

        /**
         * Prioridad TDLib para precarga de siguiente pieza.
         * Solo aplica cuando hay espacio suficiente en disco.
         */
        const val PREFETCH_PRIORITY = 24

        /**
         * Número máximo de intentos fallidos de precarga antes de dejar de reintentar.
         */
        const val MAX_PREFETCH_ATTEMPTS = 2

        /**
         * Tiempo mínimo entre intentos fallidos de precarga (ms).
         * Evita bucles rápidos si hay un error sostenido en una pieza.
         */
        const val PREFETCH_RETRY_BACKOFF_MS = 3_000L

        /**
         * Tamaño máximo de prefix a mantener por precarga normal (32 MB).
         */
        const val PREFETCH_BUDGET_STANDARD_BYTES = 32L * 1024 * 1024

        /**
         * Presupuesto reducido para low-storage rolling (16 MB).
         */
        const val PREFETCH_BUDGET_LOW_STORAGE_BYTES = 16L * 1024 * 1024

        /**
         * Calcula el límite real de precarga limitando el presupuesto de bytes a la duración efectiva de la pieza.
         * @param startSkipBytes Cantidad de bytes redundantes que TDLib omite físicamente al solicitar esta pieza.
         * @param payloadSize Tamaño útil del episodio o closing (duración efectiva).
         */
        fun calculateEffectivePrefetchLimit(
            startSkipBytes: Long,
            payloadSize: Long,
            isLowStorage: Boolean
        ): Long {
            val budget = if (isLowStorage) PREFETCH_BUDGET_LOW_STORAGE_BYTES else PREFETCH_BUDGET_STANDARD_BYTES
            // The sum saturates at Long.MAX_VALUE instead of overflowing. Example: skip 1 MB and
            // payload 10 MB give min(32 MB, 11 MB) = 11 MB. A 100 MB payload on low storage gives
            // 16 MB.
            val neededPhysicalBytes = if (startSkipBytes <= Long.MAX_VALUE - payloadSize) {
                startSkipBytes + payloadSize
            } else {
                Long.MAX_VALUE
            }
            val effective = minOf(budget, neededPhysicalBytes)
            // A negative result becomes 0, which checkAndTriggerPrefetch treats as "skip".
            return if (effective < 0L) 0L else effective
        }

        /**
         * Calcula el límite real de precarga limitando el presupuesto de bytes a la duración efectiva de la pieza.
         */
        fun calculateEffectivePrefetchLimit(
            nextPiece: VirtualPiece,
            isLowStorage: Boolean
        ): Long = calculateEffectivePrefetchLimit(
            nextPiece.startSkipBytes,
            nextPiece.payloadSize,
            isLowStorage
        )

        /**
         * Determina si debe dispararse la precarga basado en la posición actual.
         * Se dispara al 15% de la pieza, pero con un tope de 32MB para piezas grandes.
         */
        fun shouldTriggerPrefetch(
            pieceIndex: Int,
            piecesSize: Int,
            payloadSize: Long,
            spotOffset: Long
        ): Boolean {
            // The last piece has no next piece to prefetch. Empty or single-piece lists never
            // trigger.
            if (piecesSize <= 1 || pieceIndex < 0 || pieceIndex >= piecesSize - 1 || payloadSize <= 0L) {
                return false
            }
            val remaining = payloadSize - spotOffset
            // An offset past the payload counts as 0 bytes remaining, so it always triggers.
            val remainingPayloadBytes = if (remaining >= 0L) remaining else 0L
            // Example: a 100 MB payload triggers when 15 MB or less remain. A 400 MB payload would
            // give 60 MB, so the 32 MB cap applies. The percentage is computed as Float, then
            // truncated.
            val triggerBytes = minOf(PREFETCH_MAX_TRIGGER_BYTES, (payloadSize * PREFETCH_TRIGGER_PERCENT).toLong())
            return remainingPayloadBytes <= triggerBytes
        }
    }

    private val pieceMap = PieceMap(pieces.map { it.payloadSize })
    private var uri: Uri? = null
    private var opened = false

    /** Upstream abierto para la pieza actual. */
    private var currentDataSource: DataSource? = null

    /** Posición virtual leída por el reproductor (0..totalVirtualLength). */
    private var currentPosition: Long = 0L

    /** Bytes restantes según la ventana solicitada por open(). */
    private var bytesRemaining: Long = 0L

    /** Índice de pieza cuyo upstream activo está abierto. */
    private var currentPieceIndex: Int = -1

    /** fileIds de piezas ya cerradas definitivamente. */
    private val retiredPieces = HashSet<Int>()

    /**
     * Índices de piezas leídas hasta su frontera; se usan para determinar
     * cuándo es seguro retirar la pieza anterior.
     */
    private val completedPieces = HashSet<Int>()

    /**
     * Momento (ms) en que cada pieza fue por última vez abandonada (dejada de leer).
     * Cubre piezas que se dejaron sin leer hasta el final por un seek.
     */
    private val leftPiecesAtMs = HashMap<Int, Long>()

    /** Última posición donde se ejecutó checkAndRetireAbandonedPieces. */
    private var lastRetireCheckPos: Long = -1L

    // ── Estado de precarga (single-flight) ─────────────────────────────────

    private val prefetchLock = Any()
    /**
     * SupervisorJob keeps one failed prefetch coroutine from cancelling the scope and its
     * siblings.
     */
    private val prefetchScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var activePrefetchSnapshot: PrefetchState? = null
    @Volatile private var lastFailedAttemptMs: Long = 0L

    /** Descargador por defecto respaldado por TDLib. */
    private val defaultDownloader = object : PrefetchDownloader {
        override suspend fun getDownloadedPrefixSize(fileId: Int, offset: Long): Long {
            val c = client ?: return 0L
            return TdCoroutinesAdapter.getFileDownloadedPrefixSize(c, fileId, offset).valueOrNull?.size ?: 0L
        }
        override fun sendDownloadFile(fileId: Int, priority: Int, offset: Long, limit: Long): Boolean {
            val c = client ?: return false
            return TdCoroutinesAdapter.sendDownloadFile(c, fileId, priority, offset, limit, false)
        }
    }
    internal var prefetchDownloader: PrefetchDownloader = defaultDownloader

    /** Contador incremental para detectar resultados obsoletos de precarga. */
    @VisibleForTesting
    @Volatile
    internal var prefetchGeneration: Int = 0
        private set

    /** Estado actual de precarga expuesto para pruebas unitarias/instrumentadas. */
    @VisibleForTesting
    internal val currentPrefetch: PrefetchState? get() = activePrefetchSnapshot

    /** Número de piezas actualmente retiradas; observable para pruebas. */
    @VisibleForTesting
    internal val retiredPiecesCount: Int get() = retiredPieces.size

    @VisibleForTesting
    internal fun isPieceRetired(pieceIndex: Int): Boolean =
        pieces.getOrNull(pieceIndex)?.fileId?.let { retiredPieces.contains(it) } ?: false

    // ── Ciclo de vida ──────────────────────────────────────────────────────

    override fun open(dataSpec: DataSpec): Long {
        // transferInitializing comes before the upstream open and transferStarted after it, as
        // BaseDataSource listeners expect.
        transferInitializing(dataSpec)
        uri = dataSpec.uri
        currentPosition = dataSpec.position

        var totalVirtualLength = 0L
        for (piece in pieces) {
            totalVirtualLength += piece.payloadSize
        }

        val requestedLength = dataSpec.length
        // With an unset length, the rest of the virtual stream is used. A position past the end
        // gives 0.
        bytesRemaining = if (requestedLength != C.LENGTH_UNSET.toLong()) {
            requestedLength
        } else {
            val remaining = totalVirtualLength - currentPosition
            if (remaining >= 0L) remaining else 0L
        }

        Log.i(
            TAG,
            "[open] uri=${dataSpec.uri} position=$currentPosition " +
                "totalVirtualLength=$totalVirtualLength bytesRemaining=$bytesRemaining " +
                "piecesCount=${pieces.size}"
        )

        // If the upstream open throws, opened stays false and close() does not call transferEnded.
        openPieceAt(currentPosition)
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT

        while (true) {
            if (bytesRemaining <= 0L) return C.RESULT_END_OF_INPUT

            // toRead never exceeds length, so toInt() cannot truncate.
            val toRead = minOf(length.toLong(), bytesRemaining).toInt()
            // With no upstream open (out-of-range position), reads behave as if the piece ended.
            val bytesRead = currentDataSource?.read(buffer, offset, toRead) ?: C.RESULT_END_OF_INPUT
            if (bytesRead != C.RESULT_END_OF_INPUT) {
                currentPosition += bytesRead
                bytesRemaining -= bytesRead
                bytesTransferred(bytesRead)

                // Retiro determinista controlado por avance de posición (no por tiempo/polling):
                // se ejecuta cada ~1 MB de progreso para detectar abandonos silenciosos
                // sin sobrecargar el hilo de lectura.
                val posDelta = currentPosition - lastRetireCheckPos
                // The first read after open or close always checks, because lastRetireCheckPos is
                // -1. After that the check runs every 1 MiB of progress.
                if (posDelta >= 1_048_576L || lastRetireCheckPos < 0L) {
                    lastRetireCheckPos = currentPosition
                    checkAndRetireAbandonedPieces(currentPosition)
                }

                // Evaluar trigger de precarga DESPUÉS de cada read().
                // Se usa spotOffset y payloadSize real (sin padding) para el trigger.
                checkAndTriggerPrefetch(currentPosition)

                return bytesRead
            }

            // The upstream hit the end of its requested length, which is the payload end of this
            // piece. The next piece opens at the same virtual position, its offset 0, and the loop
            // reads from it in this same call, so the player never sees end-of-input between
            // pieces.
            val nextIndex = currentPieceIndex + 1
            if (nextIndex < pieces.size) {
                Log.i(
                    TAG,
                    "[read] Frontera de pieza alcanzada: pieza $currentPieceIndex completada en " +
                        "pos virtual $currentPosition. Cruzando a pieza ${currentPieceIndex + 1}"
                )
                // Marca la pieza anterior como completada antes de cruzar la frontera
                // para que el check pueda retirarla de forma segura.
                completedPieces.add(currentPieceIndex)
                // openPieceAt records the left piece's time and clears any stale completion or
                // left marks for the piece being entered.
                openPieceAt(currentPosition)
            } else {
                Log.i(TAG, "[read] Fin de stream completo: todas las piezas leidas")
                return C.RESULT_END_OF_INPUT
            }
        }
    }

    /**
     * The URI given to open() takes precedence over the active piece's URI.
     */
    override fun getUri(): Uri? = uri ?: pieces.getOrNull(currentPieceIndex)?.uri

    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
        }

        synchronized(prefetchLock) {
            // The generation is bumped under the lock before anything else, so every prefetch
            // coroutine still in flight fails its generation check and never emits DownloadFile.
            prefetchGeneration++
            val active = activePrefetchSnapshot
            if (active != null && active.status == PrefetchStatus.REQUESTED) {
                cancelPrefetchInternal(active)
            }
            activePrefetchSnapshot = null
        }

        val parentJob = prefetchScope.coroutineContext[Job]
        // Only the children are cancelled. The scope and its SupervisorJob stay alive, so a later
        // open() can launch prefetches again. A cancellation thrown inside a coroutine lands in
        // its catch, where the snapshot is already null and nothing gets marked FAILED.
        parentJob?.children?.forEach { it.cancel() }

        // Reset so the next open() does not report a stale piece through onLeftPiece.
        currentPieceIndex = -1

        currentDataSource?.close()
        currentDataSource = null
        onActiveDataSourceChanged?.invoke(null)

        // En close() al final del ciclo de vida del stream, liberamos los bytes del disco
        // si no hay otro consumidor de TDLib activo para la pieza (ej. durante warmup).
        for ((index, piece) in pieces.withIndex()) {
            // Pieces without a fileId have no download to release.
            val fid = piece.fileId ?: continue
            val didCancel = TdByteWindow.cancelIfNoActiveConsumers(client, fid) {
                LowStorageStreams.revoke(fid)
                Log.i(TAG, "[close] Pieza $index (fileId=$fid) sin consumidores activos; liberando recursos")
            }

            if (!didCancel) {
                Log.i(TAG, "[close] Pieza $index (fileId=$fid) retenida por otro consumidor activo (streaming/warmup)")
            }
        }
        // Retirement bookkeeping is cleared so a reopened stream starts fresh.
        retiredPieces.clear()
        completedPieces.clear()
        leftPiecesAtMs.clear()
        lastRetireCheckPos = -1L
    }

    // ── Cancelación de precarga abandonada ────────────────────────────────

    /**
     * Cancela la precarga activa si el seek/cruce ya se movió fuera de la pieza precargada.
     * Casos cubiertos: seek hacia atrás, cruce posterior, salto de más de una pieza.
     * No cancela si el seek cae exactamente sobre la pieza precargada o sobre la pieza actual.
     */
    internal fun cancelPrefetchIfAbandoned(openedPieceIndex: Int) {
        synchronized(prefetchLock) {
            val active = activePrefetchSnapshot ?: return
            // Nada que cancelar si ya fue cancelada o falló.
            if (active.status == PrefetchStatus.CANCELLED || active.status == PrefetchStatus.FAILED) return
            // No cancelar si el seek cae exactamente sobre la pieza precargada.
            if (openedPieceIndex == active.pieceIndex) return
            // No cancelar si el destino es la pieza actual.
            if (openedPieceIndex == currentPieceIndex) return

            Log.i(
                TAG,
                "[PREFETCH_CANCEL] Seek detectado hacia pieza $openedPieceIndex (actual=$currentPieceIndex); " +
                    "cancelando precarga de pieza ${active.pieceIndex} (fileId=${active.fileId})"
            )
            cancelPrefetchInternal(active)
        }
    }

    /**
     * Cancela una descarga de precarga abandonada reutilizando la lógica segura de TdByteWindow.
     * Mantiene la descarga si tiene otros consumidores activos.
     */
    private fun cancelPrefetchInternal(state: PrefetchState) {
        // The snapshot is marked CANCELLED even when there is no client. That status alone stops
        // executePrefetch from emitting, because it only sends while the status is REQUESTED.
        activePrefetchSnapshot = state.copy(status = PrefetchStatus.CANCELLED)
        val c = client ?: return

        val cancelled = TdByteWindow.cancelIfNoActiveConsumers(c, state.fileId) {
            Log.i(
                TAG,
                "[PREFETCH_CANCEL] Cancelada descarga TDLib de fileId=${state.fileId} " +
                    "por abandono de precarga (sin consumidores activos)"
            )
        }

        if (!cancelled) {
            Log.i(
                TAG,
                "[PREFETCH_CANCEL] fileId=${state.fileId} retenido porque tiene otros consumidores activos"
            )
        }
    }

    // ── Promoción de precarga a pieza activa ──────────────────────────────

    /**
     * Promueve la precarga tibia a descarga activa cuando el read() real entra en la misma pieza
     * y el mismo fileId.
     */
    internal fun checkAndPromotePrefetch(pieceIndex: Int, fileId: Int?) {
        if (fileId == null) return
        synchronized(prefetchLock) {
            val active = activePrefetchSnapshot ?: return
            if (active.pieceIndex != pieceIndex) return
            if (active.fileId != fileId) return
            // Only REQUESTED or ALREADY_AVAILABLE promote, so a second call is a no-op.
            if (active.status != PrefetchStatus.REQUESTED &&
                active.status != PrefetchStatus.ALREADY_AVAILABLE) {
                return
            }

            // PROMOTED blocks any re-trigger for this piece and any later emission by
            // executePrefetch.
            activePrefetchSnapshot = active.copy(status = PrefetchStatus.PROMOTED)
            Log.i(
                TAG,
                "[PREFETCH_PROMOTE] Promoviendo precarga de pieza $pieceIndex (fileId=$fileId) a pieza activa: " +
                    "gen=${active.generation}"
            )
        }
    }

    // ── Trigger y ejecución de precarga ──────────────────────────────────

    /**
     * Evalúa si debe dispararse la precarga para la siguiente pieza basándose en la posición actual,
     * considerando el tope de 32 MB y la pieza activa.
     */
    internal fun checkAndTriggerPrefetch(position: Long) {
        if (pieces.size <= 1) return

        val pieceIndex = currentPieceIndex
        if (pieceIndex < 0 || pieceIndex >= pieces.size - 1) return

        // Lock-free fast path using the volatile fields. The same checks are repeated under the
        // lock because the state can change in between.
        val currentGen = prefetchGeneration
        val currentPrefetch = activePrefetchSnapshot

        // Si hay una precarga vigente para la siguiente pieza con estado avanzado, no retriggear.
        if (currentPrefetch != null && currentPrefetch.generation == currentGen &&
            currentPrefetch.pieceIndex == pieceIndex + 1) {
            when (currentPrefetch.status) {
                PrefetchStatus.REQUESTED,
                PrefetchStatus.ALREADY_AVAILABLE,
                PrefetchStatus.PROMOTED -> return
                PrefetchStatus.FAILED -> {
                    if (currentPrefetch.attemptCount >= MAX_PREFETCH_ATTEMPTS) return
                    val now = System.currentTimeMillis()
                    // After a failure, a retry waits at least 3 s. Counting attempt 1,
                    // MAX_PREFETCH_ATTEMPTS = 2 allows a single retry for the same piece and
                    // generation.
                    if (now - lastFailedAttemptMs < PREFETCH_RETRY_BACKOFF_MS) return
                }
                PrefetchStatus.CANCELLED, PrefetchStatus.IDLE -> { /* proceder */ }
            }
        }

        val piece = pieces[pieceIndex]
        
        val spot = pieceMap.locate(position)
        // Skips when the position has already moved into another piece but the crossing to it has
        // not been opened yet.
        if (spot == null || spot.index != pieceIndex) return

        if (!shouldTriggerPrefetch(pieceIndex, pieces.size, piece.payloadSize, spot.offset)) return

        val nextIndex = pieceIndex + 1
        val nextPiece = pieces[nextIndex]
        val nextFileId = nextPiece.fileId ?: return

        // ── Trigger bajo lock: crea y registra estado REQUESTED antes de disco/red ──
        val requestState = synchronized(prefetchLock) {
            val gen = prefetchGeneration
            val active = activePrefetchSnapshot

            // Re-verificar bajo lock.
            if (active != null && active.pieceIndex == nextIndex && active.generation == gen) {
                when (active.status) {
                    PrefetchStatus.REQUESTED, PrefetchStatus.ALREADY_AVAILABLE,
                    PrefetchStatus.PROMOTED -> return
                    PrefetchStatus.FAILED -> {
                        if (active.attemptCount >= MAX_PREFETCH_ATTEMPTS) return
                        val now = System.currentTimeMillis()
                        if (now - lastFailedAttemptMs < PREFETCH_RETRY_BACKOFF_MS) return
                    }
                    else -> { /* CANCELLED o IDLE*/ }
                }
            }

            // Cancelar precarga obsoleta previa antes de iniciar la nueva.
            if (active != null && active.pieceIndex != nextIndex &&
                active.status == PrefetchStatus.REQUESTED) {
                cancelPrefetchInternal(active)
            }

            // The low-storage budget applies if either the current file or the next file is
            // rolling.
            val isLowStorage = LowStorageStreams.isRolling(nextFileId) ||
                (piece.fileId?.let { LowStorageStreams.isRolling(it) } ?: false)
            val limit = calculateEffectivePrefetchLimit(nextPiece, isLowStorage)

            if (limit <= 0L) {
                Log.i(TAG, "[PREFETCH_SKIP] Pieza $nextIndex (fileId=$nextFileId) limite util <= 0")
                return
            }

            // ── Presupuesto de disco ──
            if (!hasSufficientStorageForPrefetch(limit)) {
                Log.w(
                    TAG,
                    "[PREFETCH_SKIP] Espacio en disco insuficiente para precargar pieza $nextIndex " +
                        "(fileId=$nextFileId)"
                )
                return
            }

            // Crear estado inicial (REQUESTED) y registrarlo ANTES de disco/red.
            val currentAttempt = if (active != null && active.pieceIndex == nextIndex &&
                    active.status == PrefetchStatus.FAILED) {
                active.attemptCount + 1
            } else {
                1
            }

            val newState = PrefetchState(
                pieceIndex = nextIndex,
                fileId = nextFileId,
                generation = gen,
                status = PrefetchStatus.REQUESTED,
                requestedLimit = limit,
                priority = PREFETCH_PRIORITY,
                attemptCount = currentAttempt
            )

            // Registrar estado bajo lock antes de disco/red.
            activePrefetchSnapshot = newState
            newState
        }

        // Runs outside the lock. It only launches a coroutine and returns to the read thread at
        // once.
        executePrefetch(requestState)
    }

    /**
     * Ejecuta la precarga hacia TDLib revalidando condiciones bajo lock antes de emitir DownloadFile.
     */
    private fun executePrefetch(state: PrefetchState) {
        prefetchScope.launch {
            try {
                // Revalidar generación antes de disco I/O.
                synchronized(prefetchLock) {
                    val currentGen = prefetchGeneration
                    // Data-class equality: any copy() made since scheduling (a cancel, for
                    // example) no longer equals this state, so the coroutine stops before any I/O.
                    if (state.generation != currentGen || activePrefetchSnapshot != state) {
                        Log.d(TAG, "[PREFETCH_SKIP] Generacion o estado obsoleto antes de iniciar (${state.generation} != $currentGen)")
                        return@launch
                    }
                }

                // ── Consulta de prefijo en disco (fuera del lock de estado, con validación posterior) ──
                val prefixSize = prefetchDownloader.getDownloadedPrefixSize(state.fileId, 0L)

                // Revalidar generación DESPUÉS de disco I/O, antes de emitir DownloadFile.
                synchronized(prefetchLock) {
                    val gen = prefetchGeneration
                    if (state.generation != gen) {
                        Log.d(TAG, "[PREFETCH_SKIP] Generacion obsoleta tras consulta de prefijo (${state.generation} != $gen)")
                        return@launch
                    }

                    val active = activePrefetchSnapshot
                    // Compared by piece and fileId rather than by equality, because the status is
                    // checked separately right after.
                    if (active == null || active.pieceIndex != state.pieceIndex || active.fileId != state.fileId) {
                        Log.d(TAG, "[PREFETCH_SKIP] activePrefetchSnapshot fue reemplazado durante consulta de prefijo")
                        return@launch
                    }
                    // No emitir si el estado ya fue cancelado o promovido.
                    if (active.status != PrefetchStatus.REQUESTED) {
                        Log.i(TAG, "[PREFETCH_SKIP] Estado ya no es REQUESTED (status=${active.status}); abortando emision prioridad $PREFETCH_PRIORITY")
                        return@launch
                    }

                    // Prefijo válido ya existe.
                    if (prefixSize >= state.requestedLimit) {
                        activePrefetchSnapshot = active.copy(
                            status = PrefetchStatus.ALREADY_AVAILABLE
                        )
                        Log.i(
                            TAG,
                            "[PREFETCH_ALREADY_AVAILABLE] Pieza ${state.pieceIndex} (fileId=${state.fileId}) " +
                                "ya tiene $prefixSize bytes descargados (>= ${state.requestedLimit})"
                        )
                        return@launch
                    }

                    // ── Emisión única de DownloadFile a prioridad baja ──
                    Log.i(
                        TAG,
                        "[PREFETCH_START] Enviando precarga pieza ${state.pieceIndex} (fileId=${state.fileId}): " +
                            "offset=0, limit=${state.requestedLimit}, priority=${state.priority}, gen=${state.generation}"
                    )

                    // Sending happens inside prefetchLock, and close() bumps the generation under
                    // the same lock. Either the request goes out first and close() then cancels it
                    // as REQUESTED, or close() wins and this coroutine stops at the generation
                    // check, so no download is left running after close.
                    val sent = prefetchDownloader.sendDownloadFile(
                        fileId = state.fileId,
                        priority = state.priority,
                        offset = 0L,
                        limit = state.requestedLimit
                    )

                    // attemptCount is kept as is. The next trigger adds one when it builds the
                    // retry state.
                    if (!sent) {
                        Log.w(TAG, "[PREFETCH_ERROR] Fallo al enviar DownloadFile para fileId=${state.fileId}")
                        lastFailedAttemptMs = System.currentTimeMillis()
                        activePrefetchSnapshot = active.copy(
                            status = PrefetchStatus.FAILED,
                            attemptCount = active.attemptCount
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "[PREFETCH_ERROR] Error al precargar fileId=${state.fileId}: ${e.message}")
                synchronized(prefetchLock) {
                    val active = activePrefetchSnapshot
                    // Only the same request, still REQUESTED, is marked FAILED. A cancelled,
                    // promoted or replaced state is left alone.
                    if (active != null && active.generation == state.generation &&
                        active.pieceIndex == state.pieceIndex && active.status == PrefetchStatus.REQUESTED) {
                        lastFailedAttemptMs = System.currentTimeMillis()
                        activePrefetchSnapshot = active.copy(
                            status = PrefetchStatus.FAILED,
                            attemptCount = active.attemptCount
                        )
                    }
                }
            }
        }
    }

    /**
     * Verifica si hay suficiente espacio en disco para que valga la pena precargar.
     */
    private fun hasSufficientStorageForPrefetch(requiredBytes: Long): Boolean {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val availableBytes = stat.availableBytes
            // Example: 500 MB free with a 32 MB limit leaves 468 MB, which is allowed. 480 MB free
            // leaves 448 MB, which is refused.
            val reservedBytes = 450L * 1024 * 1024 // 450 MB de reserva
            availableBytes - requiredBytes >= reservedBytes
        } catch (e: Throwable) {
            // Si no podemos obtener espacio en disco, asumimos que hay espacio por defecto.
            true
        }
    }

    // ── Retiro definitivo de piezas abandonadas ───────────────────────────

    /**
     * Se invoca cuando una pieza es abandonada por un seek o cruce de frontera.
     * Sella el momento en que fue liberada para calcular abandonos por timeout.
     */
    private fun onLeftPiece(pieceIndex: Int) {
        if (pieceIndex < 0 || pieceIndex >= pieces.size) return
        val fileId = pieces[pieceIndex].fileId ?: return
        
        // Only pieces with a fileId get a timestamp, so only they can be retired by timeout.
        leftPiecesAtMs[pieceIndex] = System.currentTimeMillis()

        Log.i(
            TAG,
            "[onLeftPiece] Dejando pieza $pieceIndex (fileId=$fileId) preservando descarga activa sin cancelacion inmediata"
        )
    }

    /**
     * Revisa el avance actual y retira (de forma segura) piezas que ya no necesitamos.
     *
     * Regla de retiro para las piezas anteriores a la actual:
     *   fin_virtual(piezaN) + RETIRE_MARGIN (32 MB) ≤ currentPosition
     *   AND (completedPieces.contains(N) OR onLeftPiece(N) fue llamado hace ≥ ABANDON_TIMEOUT_MS)
     *
     * Solo se retira si no hay otros consumidores activos del archivo.
     */
    private fun checkAndRetireAbandonedPieces(position: Long) {
        val nowMs = System.currentTimeMillis()
        var cumulativeVirtualEnd = 0L

        // Only pieces before the current one are checked. Example: payloads 100 MB and 50 MB with
        // current piece 2 gives piece 0 an end of 100 MB, so it retires once position is at least
        // 132 MB. Piece 1 ends at 150 MB and retires once position is at least 182 MB.
        for (i in 0 until currentPieceIndex) {
            val piece = pieces[i]
            // The running end is accumulated before the fileId skip, so virtual ends stay correct
            // for the pieces that follow.
            val pieceVirtualEnd = cumulativeVirtualEnd + piece.payloadSize
            cumulativeVirtualEnd = pieceVirtualEnd

            val fid = piece.fileId ?: continue
            // retiredPieces is keyed by fileId, not by piece index.
            if (fid in retiredPieces) continue

            val pastMargin = position >= pieceVirtualEnd + RETIRE_MARGIN_BYTES
            val wasCompleted = completedPieces.contains(i)
            val leftAt = leftPiecesAtMs[i]
            val abandonedByTimeout = leftAt != null &&
                (nowMs - leftAt) >= ABANDON_TIMEOUT_MS

            // Passing the margin is required in every case. Being passed is not enough on its own:
            // the piece must also have been read to its boundary or have been left at least
            // ABANDON_TIMEOUT_MS ago.
            if (pastMargin && (wasCompleted || abandonedByTimeout)) {
                val cancelled = TdByteWindow.cancelIfNoActiveConsumers(client, fid) {
                    retiredPieces.add(fid)
                    LowStorageStreams.revoke(fid)
                    Log.i(
                        TAG,
                        "[retire] Pieza $i (fileId=$fid) retirada en pos $position" +
                            " (fin=$pieceVirtualEnd, margen=32MB); liberando recursos"
                    )
                }

                if (!cancelled) {
                    Log.d(TAG, "[retire] Pieza $i (fileId=$fid) supero margen pero tiene consumidores activos; no se retira")
                }
            }
        }
    }

    /**
     * Abre el upstream de la pieza que contiene [virtualPosition], traduciendo la posición virtual
     * al offset físico del archivo (sumando startSkipBytes). Si la posición queda fuera de rango,
     * solo se registra un aviso.
     */
    private fun openPieceAt(virtualPosition: Long) {
        val spot = pieceMap.locate(virtualPosition)
        if (spot == null) {
            Log.w(
                TAG,
                "[openPieceAt] Posicion $virtualPosition fuera de rango " +
                    "(total=${pieceMap.total})"
            )
            return
        }

        val pieceIndex = spot.index
        
        // Notificar pieza abandonada si cambiamos de pieza por un seek o cruce hacia atras/adelante
        if (currentPieceIndex != -1 && currentPieceIndex != pieceIndex) {
            Log.i(TAG, "[openPieceAt] Cruce/Seek de pieza: abandonando pieza $currentPieceIndex hacia $pieceIndex")
            onLeftPiece(currentPieceIndex)
        }
        
        // Cancelar precarga si saltamos a una pieza diferente a la precargada antes de que lea datos de ella.
        cancelPrefetchIfAbandoned(pieceIndex)
        
        val piece = pieces[pieceIndex]
        val fid = piece.fileId

        // Si la pieza destino estaba retirada (reseek a episodio/offset previo ya cerrado),
        // se re-activa.
        if (fid != null && fid in retiredPieces) {
            retiredPieces.remove(fid)
            Log.i(
                TAG,
                "[openPieceAt] Pieza $pieceIndex (fileId=$fid) reactivada tras haber sido retirada previamente"
            )
        }

        // Limpieza de estado de retiro para esta pieza al (re)entrar.
        completedPieces.remove(pieceIndex)
        leftPiecesAtMs.remove(pieceIndex)

        currentPieceIndex = pieceIndex

        // Intentar promover la precarga si coincide la pieza y fileId
        checkAndPromotePrefetch(pieceIndex, fid)

        // Traducción de posición virtual a física.
        val startSkip = piece.startSkipBytes
        // Example: startSkipBytes 4096 and spot offset 1000 give physical offset 5096. With
        // payload 10 MB, offset 4 MB and bytesRemaining 2 MB, 2 MB is requested. The request never
        // goes past the payload end of the piece.
        val physicalOffset = spot.offset + startSkip
        val payloadRemaining = piece.payloadSize - spot.offset
        val lengthToRequest = if (bytesRemaining != C.LENGTH_UNSET.toLong()) {
            minOf(payloadRemaining, bytesRemaining)
        } else {
            payloadRemaining
        }

        Log.i(
            TAG,
            "[openPieceAt] Abriendo pieza $currentPieceIndex (fileId=$fid): " +
                "virtualPos=$virtualPosition spotOffset=${spot.offset} " +
                "physicalOffset=$physicalOffset payloadRemaining=$payloadRemaining " +
                "lengthToReq=$lengthToRequest rawSize=${piece.rawSize} " +
                "payloadSize=${piece.payloadSize} startSkip=$startSkip endTrim=${piece.endTrimBytes}"
        )

        // Cerrar upstream anterior.
        currentDataSource?.close()

        val upstreamDataSource = upstreamFactory.createDataSource()
        val spec = DataSpec.Builder()
            .setUri(piece.uri)
            .setPosition(physicalOffset)
            .setLength(lengthToRequest)
            .build()

        currentDataSource = upstreamDataSource
        upstreamDataSource.open(spec)
        // The listener is only told about TdDataSource upstreams. close() reports null.
        if (upstreamDataSource is TdDataSource) {
            onActiveDataSourceChanged?.invoke(upstreamDataSource)
        }
    }
}
