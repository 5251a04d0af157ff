package com.melritix.flipegramtv.data.stream.v3

import android.os.SystemClock
import android.util.Log
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Reads one TDLib file while it downloads.
 *
 * The bytes that can be read are the ones TDLib reports behind the active
 * download offset ([window]) or found on disk at an earlier position ([side]).
 * Each file has a shared [Playhead]: the MAIN stream follows the player's
 * reads, while a short PROBE answers reads far away from it without moving
 * the main download for good.
 */
class TdByteWindow(
    private val client: Client,
) {
    companion object {
        const val ARCHIVE_HEADER_ALIGN_THRESHOLD_BYTES = 4L * 1024

        /**
         * Below this headroom ahead of the read, [checkHeadroomAndNudge] may ask again. The
         * low-RAM figure applies to low-storage or rolling streams.
         */
        const val PREVENTIVE_HEADROOM_STANDARD_BYTES = 32L * 1024 * 1024
        const val PREVENTIVE_HEADROOM_LOW_RAM_BYTES = 12L * 1024 * 1024
        const val PREVENTIVE_NO_PROGRESS_MS = 2000L
        const val PREVENTIVE_DEDUP_INTERVAL_MS = 2500L
        const val MAX_PREVENTIVE_NUDGES = 2

        /** Bytes already on disk at an opening position that are enough to follow them instead of asking anew. */
        private const val ON_DISK_ENOUGH = 256L * 1024

        /** How long a wait listens for a new revision before asking TDLib again. */
        private const val POLL_INTERVAL_MS = 1000L

        /** How long [awaitBytesAt] waits without any bytes before the read gives up. */
        const val STALL_TIMEOUT_MS = 60_000L

        /** After this long without the TARGET byte range growing, [awaitBytesAt] repeats the non-destructive fetch. */
        private const val ZERO_PROGRESS_TIMEOUT_MS = 16_000L

        /** Backoff added to [ZERO_PROGRESS_TIMEOUT_MS] on each stall retry. */
        private const val STALL_BACKOFF_STEP_MS = 4_000L

        /** Maximum repeats of the non-destructive fetch at the target offset after [ZERO_PROGRESS_TIMEOUT_MS]. */
        private const val MAX_STALL_RETRIES = 3

        /** Minimum growth of the window around the target that counts as forward progress. */
        private const val MIN_RANGE_GROWTH_BYTES = 32L * 1024

        /** A download asked for inside the first bytes of the file starts at zero. */
        const val START_ALIGN_THRESHOLD_BYTES = 4L * 1024

        /** Moves a download that would start inside the first [START_ALIGN_THRESHOLD_BYTES] to byte zero. */
        internal fun alignInitialDownloadOffset(position: Long): Long =
            if (position in 1 until START_ALIGN_THRESHOLD_BYTES) 0L else position

        private const val TAG = "TdDataSource"

        /**
         * Dos solicitudes con el mismo offset, límite y prioridad dentro de esta
         * ventana de tiempo, mientras la descarga sigue activa, se consideran
         * duplicadas y la segunda se descarta.
         */
        private const val DEDUP_INTERVAL_MS = 2000L

        /** Prioridad fija de todas las solicitudes de descarga de este data source. */
        private const val PLAYBACK_PRIORITY = 32

        /** Per-file playheads, shared by every window open on the same file. */
        private val playheads = LinkedHashMap<Int, Playhead>()

        /**
         * Files whose TdApi.CancelDownloadFile is being dispatched. Access must be
         * synchronised with [playheads].
         */
        private val cancellingFiles = HashSet<Int>()

        /** A playhead closed for longer than this forgets its place on the next open. */
        private const val NEW_PLAY_AFTER_MS = 5_000L

        /** How long a wait lets the download progress elsewhere before steering it to the target. */
        private const val NUDGE_AFTER_MS = 6_000L

        /** Every other steer aligns the target down to this. */
        private const val NUDGE_ALIGN_BYTES = 1L * 1024 * 1024

        /** Download growth away from the target that counts as progress elsewhere. */
        private const val NUDGE_ELSEWHERE_BYTES = 2L * 1024 * 1024

        /** How close to a probe's end a read turns into a seek of the main stream. */
        private const val PROMOTE_MARGIN_BYTES = 256L * 1024

        /** A probe is ready to be read from when this much of it is on disk. */
        private const val PROBE_READY_BYTES = 64L * 1024

        /** The window a probe asks for. */
        private const val PROBE_BYTES = 1L * 1024 * 1024

        /** Probe windows are aligned here. */
        private const val PROBE_ALIGN_BYTES = 1L * 1024 * 1024

        /** A probe that has not brought its bytes after this long is given up. */
        private const val PROBE_GIVE_UP_MS = 10_000L

        /** A probe that brought no new bytes for this long is asked again. */
        private const val PROBE_NUDGE_MS = 6_000L

        fun hasActiveConsumers(fileId: Int): Boolean = synchronized(playheads) { isStreaming(fileId) || StreamWarmup.isWarmingOrClaimed(fileId) }

        /**
         * Cancels the download of [fileId] unless someone still streams or warms it.
         * [beforeCancel] runs right before the cancel is sent.
         */
        fun cancelIfNoActiveConsumers(
            client: Client?,
            fileId: Int,
            beforeCancel: (() -> Unit)? = null,
        ): Boolean {
            if (fileId <= 0 || client == null) return false
            // The check and the claim share one lock, so two callers never send a cancel for the
            // same file at once.
            if (!reserveForCancellation(fileId)) return false
            try {
                beforeCancel?.invoke()
                client.send(TdApi.CancelDownloadFile(fileId, false), null)
            } finally {
                // The claim is dropped even when [beforeCancel] throws, so the file is not left
                // marked as cancelling.
                synchronized(playheads) { cancellingFiles.remove(fileId) }
            }
            return true
        }

        fun isCancelling(fileId: Int): Boolean = synchronized(playheads) { cancellingFiles.contains(fileId) }

        /**
         * Atomically checks and claims [fileId] for cancellation. Returns true
         * only when no playhead is open, no other thread was already
         * cancelling it and the file is not warming.
         */
        fun reserveForCancellation(fileId: Int): Boolean {
            if (fileId <= 0) return false
            synchronized(playheads) {
                if (isStreaming(fileId)) return false
                if (cancellingFiles.contains(fileId)) return false
                // The file joins [cancellingFiles] only when the result is true.
                return StreamWarmup.isWarmingOrClaimed(fileId).not().also {
                    if (it) cancellingFiles.add(fileId)
                }
            }
        }

        /** True while any player is streaming [fileId]. */
        fun isStreaming(fileId: Int): Boolean = synchronized(playheads) { (playheads[fileId]?.open ?: 0) > 0 }

        private fun takePlayhead(fileId: Int): Playhead {
            synchronized(playheads) {
                val p = playheads.getOrPut(fileId) { Playhead() }
                // A new Playhead has closedAt zero, so it always starts without a place. One
                // reopened within 5 s keeps mainAt and probe.
                if (p.open == 0 && System.currentTimeMillis() - p.closedAt > NEW_PLAY_AFTER_MS) {
                    p.mainAt = -1
                    p.probe = Window.EMPTY
                }
                p.open += 1
                // Keeps the table small by dropping the oldest idle playhead of another file.
                if (playheads.size > 16) {
                    val stale =
                        playheads.entries
                            .firstOrNull { it.value.open == 0 && it.key != fileId }
                            ?.key
                    if (stale != null) playheads.remove(stale)
                }
                return p
            }
        }

        /** Closes one play stream's claim; the place survives it. */
        private fun letGo(p: Playhead) {
            synchronized(playheads) {
                // Extra calls cannot drive the count below zero.
                p.open = (p.open - 1).coerceAtLeast(0)
                if (p.open == 0) p.closedAt = System.currentTimeMillis()
            }
        }
    }

    data class Window(
        val start: Long,
        val end: Long,
    ) {
        val isEmpty get() = end <= start

        companion object {
            val EMPTY = Window(0, 0)
        }
    }

    /** Where the main stream of one file reads, and the probe open beside it. */
    class Playhead {
        /** Read streams on the file. */
        var closedAt = 0L

        /**
         * Zero means no stream holds the file, and [closedAt] tells when the last one let go.
         */
        var open = 0

        /**
         * -1 while the place is unknown; no read is far then.
         */
        @Volatile var mainAt = -1L

        @Volatile var probe = Window.EMPTY
    }

    /** Progress of one probe wait. */
    class ProbeWait(
        val started: Long,
    ) {
        /**
         * -1 makes the first reading, even zero bytes, count as growth.
         */
        var lastHave = -1L
        var lastGrowth = started
        var asked = 1
    }

    @Volatile
    var completed = false

    @Volatile
    internal var customHeadroomThresholdBytes: Long? = null

    /** Raised while the file is being deleted for low storage; updates are ignored meanwhile. */
    @Volatile
    private var deleting = false

    /**
     * Counts bytes anywhere in the file, which tells progress elsewhere from progress at the
     * target.
     */
    @Volatile
    private var downloadedTotal = 0L

    @Volatile
    private var downloading = false

    private var handle: FileChannel? = null
    private var lastDownloadedSize = 0L

    // Cuándo creció por última vez el fin de la ventana observada.
    @Volatile
    internal var lastObservedWindowEnd = 0L

    @Volatile
    private var lastObservedWindowStart = 0L

    // Keep-Ahead predictivo: estado de los empujones preventivos; markSeek lo reinicia.
    @Volatile
    internal var lastPreventiveNudgeAtMs = 0L
        private set

    @Volatile
    private var lastRequestedAtMs = 0L

    @Volatile
    private var lastSkipLogTimeMs = 0L

    private var lastSpeedSampleTime = 0L

    /**
     * The nanoTime of the last window change; zero after [close].
     */
    @Volatile
    internal var lastWindowProgressTimeNs = 0L

    private var localPath: String? = null

    @Volatile
    private var lowStorage = false

    @Volatile
    private var playhead: Playhead? = null

    @Volatile
    internal var preventiveNudgeCount = 0
        private set

    @Volatile
    private var preventiveNudgeInFlight = false

    @Volatile
    internal var reorientationCount = 0
        private set

    /**
     * Once set, an open skips asking while the window still serves the position.
     */
    @Volatile
    private var requestedPlayback = false

    private var scope: CoroutineScope? = null

    @Volatile
    private var shut = false

    var size = 0L
        private set

    private var updates: Job? = null

    var fileId = -1
        private set

    /** The window behind the active download offset. */
    @Volatile
    private var window = Window.EMPTY

    /** Bytes found on disk at a position outside [window]. */
    @Volatile
    private var side = Window.EMPTY

    @Volatile
    private var lastRequestedOffset = -1L

    @Volatile
    private var lastRequestedLimit = -1L

    @Volatile
    private var lastRequestedPriority = -1

    /** Bumps whenever the watched file changes on disk. */
    private val revision = MutableStateFlow(0L)

    @Volatile
    internal var lastPreventiveOffset = -1L
        private set

    private val rollLock = Mutex()
    private val _downloadSpeed = MutableStateFlow(0f)
    val downloadSpeed: StateFlow<Float> = _downloadSpeed.asStateFlow()

    private fun absorb(file: TdApi.File) {
        // Updates during deletion describe the file being removed and are dropped.
        if (deleting) return
        val path = file.local.path
        val candidate = path.takeIf { it.isNotBlank() }?.let { File(it) }
        val usable = if (candidate != null && candidate.isFile) path else null
        val done = file.local.isDownloadingCompleted && candidate != null && candidate.isFile
        Log.i(
            TAG,
            "[absorb] fileId=${file.id} path='$path' isFile=${candidate?.isFile} isDownloading=${file.local.isDownloadingActive} " +
                "dlSize=${file.local.downloadedSize}/${file.size}",
        )
        downloading = file.local.isDownloadingActive
        val downloaded = file.local.downloadedSize
        downloadedTotal = downloaded
        val now = SystemClock.elapsedRealtime()
        // Speed is sampled at most every 500 ms. For example, 10 MiB then 13 MiB 1500 ms later
        // gives 2.0 MB/s. A sample with no earlier count only sets the baseline.
        val elapsed = now - lastSpeedSampleTime
        if (elapsed >= 500L) {
            val previous = lastDownloadedSize
            if (downloaded > previous && previous > 0L) {
                // MB/s since the last sample.
                _downloadSpeed.value = (downloaded - previous) / 1_048_576f / (elapsed / 1000f)
            } else if (done || !downloading) {
                // Without growth, the speed is kept while the download is active and falls to zero
                // only once it finished or stopped.
                _downloadSpeed.value = 0f
            }
            lastDownloadedSize = downloaded
            lastSpeedSampleTime = now
        }
        synchronized(this) {
            // A new or vanished path closes the channel and drops [side], whose bytes belonged to
            // the old file.
            if (usable != localPath) {
                runCatching { handle?.close() }
                handle = null
                localPath = usable
                side = Window.EMPTY
            }
            if (done) {
                completed = true
                // With [size] still zero before [lookUp], this window is empty.
                window = Window(0L, size)
            } else if (usable != null) {
                completed = false
                val offset = file.local.downloadOffset
                window = Window(offset, offset + file.local.downloadedPrefixSize)
            } else {
                completed = false
                window = Window.EMPTY
            }
        }
        val observedEnd =
            if (done) {
                size
            } else if (usable != null) {
                file.local.downloadOffset + file.local.downloadedPrefixSize
            } else {
                0L
            }
        val observedStart = if (usable != null && !done) file.local.downloadOffset else 0L
        val nowNs = System.nanoTime()
        // Growth of the window end counts as progress and clears the preventive nudge count. A
        // shrink or a moved start only restarts the progress clock.
        if (observedEnd > lastObservedWindowEnd) {
            lastObservedWindowEnd = observedEnd
            lastWindowProgressTimeNs = nowNs
            preventiveNudgeCount = 0
        } else if (observedEnd < lastObservedWindowEnd || (observedStart != lastObservedWindowStart && !window.isEmpty)) {
            lastObservedWindowEnd = observedEnd
            lastObservedWindowStart = observedStart
            lastWindowProgressTimeNs = nowNs
        }
    }

    /**
     * Starts following [fileId]: resets the per-session state, claims the
     * file's playhead and watches the file in a scope of its own.
     */
    fun watch(fileId: Int) {
        shut = false
        this.fileId = fileId
        requestedPlayback = false
        reorientationCount = 0
        lastPreventiveNudgeAtMs = 0L
        lastPreventiveOffset = -1L
        preventiveNudgeCount = 0
        preventiveNudgeInFlight = false
        lastObservedWindowEnd = 0L
        lastObservedWindowStart = 0L
        lastWindowProgressTimeNs = System.nanoTime()
        StreamWarmup.claimSync(fileId)
        // The previous playhead is let go first, so a reused window never counts twice in
        // [Playhead.open].
        playhead?.let { letGo(it) }
        playhead = takePlayhead(fileId)
        lowStorage = LowStorageStreams.isRolling(fileId)
        // Cancelling the old scope also ends its poll loop and any nudge or probe tail launched on
        // it.
        stopWatching()
        val watcherScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        scope = watcherScope
        updates =
            watcherScope.launch {
                var seen = -1L
                while (isActive) {
                    TdCoroutinesAdapter.getFile(client, fileId).valueOrNull?.let { file ->
                        absorb(file)
                        // The revision bumps only when the downloaded size changed; [absorb] runs
                        // on every poll regardless.
                        if (file.local.downloadedSize != seen) {
                            seen = file.local.downloadedSize
                            revision.value = revision.value + 1
                        }
                    }
                    delay(POLL_INTERVAL_MS)
                }
            }
    }

    /**
     * Asks TDLib to download from [pos] at [PLAYBACK_PRIORITY]. [freshClaim]
     * is passed to the low-storage planner; [force] skips the deduplication.
     */
    suspend fun requestDownloadFrom(
        pos: Long,
        freshClaim: Boolean = false,
        force: Boolean = false,
        reason: String = "PLAYBACK",
    ) {
        if (shut) throw IOException("File $fileId is closed")
        val request = LowStorageStreams.plan(fileId, pos, size, freshClaim)
        // Deleting comes before the request, so the new download starts on an emptied file.
        if (request?.deleteFirst == true) {
            deleteForLowStorage(pos)
        }
        StreamWarmup.claimSync(fileId)
        requestedPlayback = true
        // A zero limit asks TDLib to download with no byte limit.
        val limit = request?.limit ?: 0L
        // Una solicitud idéntica todavía en vuelo dentro de [DEDUP_INTERVAL_MS] no se repite.
        val nowMs = System.currentTimeMillis()
        // A repeat counts only while TDLib reports the download active. For example, the same
        // offset asked twice 1.5 s apart sends once. [freshClaim] and [force] always send.
        val isDuplicate =
            downloading &&
                lastRequestedOffset == pos &&
                lastRequestedLimit == limit &&
                lastRequestedPriority == PLAYBACK_PRIORITY &&
                (nowMs - lastRequestedAtMs) < DEDUP_INTERVAL_MS
        if (!freshClaim && !force && isDuplicate) {
            Log.d(
                TAG,
                "[requestDownloadFrom] Solicitud idéntica deduplicada (en vuelo) para fileId=$fileId offset=$pos limit=$limit (reason=$reason)",
            )
            return
        }

        if (lastRequestedOffset != -1L && lastRequestedOffset != pos) {
            reorientationCount++
        }

        // These are recorded before sending, so a request that then fails still counts for
        // deduplication and reorientation.
        lastRequestedOffset = pos
        lastRequestedLimit = limit
        lastRequestedPriority = PLAYBACK_PRIORITY
        lastRequestedAtMs = nowMs

        val activeStart = window.start
        val activeDownloaded = window.end - window.start
        val realHeadroom = (window.end - pos).coerceAtLeast(0L)

        Log.i(
            TAG,
            "[requestDownloadFrom] fileId=$fileId reason=$reason requestedOffset=$pos activeDownloadOffset=$activeStart " +
                "downloadedPrefixSize=$activeDownloaded realHeadroom=$realHeadroom isDownloadingActive=$downloading " +
                "reorientationsInSession=$reorientationCount limit=$limit priority=$PLAYBACK_PRIORITY force=$force",
        )

        val result = TdCoroutinesAdapter.downloadFile(client, fileId, PLAYBACK_PRIORITY, pos, limit, false)
        val err = result.errorMessage
        if (err == null) {
            // Absorbing the answer at once moves [window] to the new offset without waiting for
            // the next poll.
            result.valueOrNull?.let { absorb(it) }
            return
        }
        Log.e(TAG, "[requestDownloadFrom] TDLib download error for fileId=$fileId: $err (reason=$reason)")
        throw IOException("TDLib download error: $err")
    }

    /** Deletes the file's download so a low-storage stream can restart at [position]. */
    private suspend fun deleteForLowStorage(position: Long) {
        // The windows are cleared and the channel closed first, so a concurrent [read] throws EOF
        // instead of reading the file being deleted. Closing also clears [localPath].
        synchronized(this) {
            deleting = true
            this.window = Window.EMPTY
            this.side = Window.EMPTY
            closeHandle()
        }
        try {
            Log.i(TAG, "Low storage: deleting file $fileId to restart at $position")
            // A failed delete is ignored; the flag drops in every case.
            runCatching { TdCoroutinesAdapter.deleteFile(client, fileId) }
        } finally {
            deleting = false
        }
    }

    /**
     * Waits until there are bytes to read at [position] and returns how many.
     *
     * While waiting, a download that makes no progress at the target is asked
     * again, one that makes progress elsewhere is steered back, and one that
     * cannot reach the target is restarted there.
     */
    suspend fun awaitBytesAt(position: Long): Long {
        // A due roll and a due promotion each move the download before any cached answer is
        // trusted.
        if (lowStorage) rollIfDue(position)
        promoteIfDue(position)
        cachedAvailable(position)?.let { return it }
        val file =
            TdCoroutinesAdapter.getFile(client, fileId).valueOrNull
                ?: throw IOException("File $fileId disappeared")
        var availableNow = available(file, position)
        if (availableNow > 0L) return availableNow
        val onDisk = onDiskAt(position).takeIf { it > 0L }
        if (onDisk != null) {
            followSide(position, onDisk)
            return onDisk
        }
        // Only a read more than 4 MiB from the main stream is probed; null from the probe falls
        // through to the wait.
        if (isFar(position)) {
            probeAt(position)?.let { return it }
        }
        // The deadline is fixed before the loop and is never pushed back by growth; the read fails
        // only if no bytes are readable once it has passed.
        val deadline = System.nanoTime() + STALL_TIMEOUT_MS * 1_000_000L
        var nudgeAt = System.nanoTime() + NUDGE_AFTER_MS * 1_000_000L
        var baselineTotal = downloadedTotal
        var progressAt = System.nanoTime()
        var baselineEnd = window.end
        var stallRetries = 0
        var nudges = 0
        var stallTimeoutMs = ZERO_PROGRESS_TIMEOUT_MS
        while (true) {
            if (availableNow != 0L) return availableNow
            if (shut) throw IOException("File $fileId was closed while a read waited")
            val current = window
            // The target is in range from the window start to 4 MiB past its end. Growth of at
            // least [MIN_RANGE_GROWTH_BYTES] of the end resets every stall and steer counter.
            val inRange = position <= current.end + 4L * 1024 * 1024 && current.start <= position
            val grew = inRange && current.end - baselineEnd >= MIN_RANGE_GROWTH_BYTES
            val now = System.nanoTime()
            if (grew) {
                baselineEnd = current.end
                baselineTotal = downloadedTotal
                stallTimeoutMs = ZERO_PROGRESS_TIMEOUT_MS
                nudgeAt = now + NUDGE_AFTER_MS * 1_000_000L
                progressAt = now
                nudges = 0
                stallRetries = 0
            }
            val remoteGrowth = downloadedTotal - baselineTotal
            // Progress elsewhere means the file as a whole gained at least 2 MiB since the
            // baseline while the target range did not grow.
            val elsewhere = remoteGrowth >= NUDGE_ELSEWHERE_BYTES && !grew
            val stalledMs = (now - progressAt) / 1_000_000L
            // Repeats come after 16 s without target growth, then 20 s, then 24 s. With no growth
            // at all, the first two fall about 16 s and 36 s in, and the third would be due at 60
            // s, when the deadline also runs out.
            if (stalledMs >= stallTimeoutMs && stallRetries < MAX_STALL_RETRIES) {
                stallRetries++
                stallTimeoutMs = ZERO_PROGRESS_TIMEOUT_MS + stallRetries * STALL_BACKOFF_STEP_MS
                Log.i(
                    TAG,
                    "File $fileId at $position: sin progreso en rango objetivo tras ${stalledMs}ms (reintento $stallRetries/3, " +
                        "próximo backoff ${stallTimeoutMs}ms, remoto=$remoteGrowth); reiterando descarga no destructiva",
                )
                // A target in the first 4 KiB of a window that starts at zero is asked from byte
                // zero.
                val from = if (current.start == 0L && position < START_ALIGN_THRESHOLD_BYTES) 0L else position
                requestDownloadFrom(from, force = true, reason = "STALL_NO_TARGET_PROGRESS")
                nudgeAt = now + NUDGE_AFTER_MS * 1_000_000L
                baselineTotal = downloadedTotal
                progressAt = now
            }
            if (downloading && now >= nudgeAt && elsewhere) {
                // Every other steer aligns the target down to a megabyte.
                val target = if (nudges % 2 == 0) position else position - position % NUDGE_ALIGN_BYTES
                nudges++
                Log.i(
                    TAG,
                    "File $fileId at $position: progreso remoto en otra región ($remoteGrowth bytes); " +
                        "reorientando descarga hacia $target (nudge $nudges)",
                )
                val from = if (current.start == 0L && target < START_ALIGN_THRESHOLD_BYTES) 0L else target
                requestDownloadFrom(from, force = true, reason = "STALL_REMOTE_PROGRESS_ELSEWHERE")
                nudgeAt = now + NUDGE_AFTER_MS * 1_000_000L
                baselineTotal = downloadedTotal
            }
            // This is checked on every pass, so a window that can no longer reach the target is
            // restarted there and the main stream moves with it.
            if (DownloadWindow.needsRestart(position, current.start, current.end - current.start, downloading, completed)) {
                markSeek(position)
                requestDownloadFrom(position, force = true, reason = "SEEK_NEEDS_RESTART")
            }
            val seen = revision.value
            // Waits at most one poll interval. A revision change means [absorb] already ran, so
            // cached state is enough; silence asks TDLib directly.
            val heard = withTimeoutOrNull(POLL_INTERVAL_MS) { revision.first { it != seen } }
            availableNow =
                if (heard != null) {
                    cachedAvailable(position) ?: 0L
                } else {
                    val latest =
                        TdCoroutinesAdapter.getFile(client, fileId).valueOrNull
                            ?: throw IOException("File $fileId disappeared")
                    available(latest, position)
                }
            if (availableNow == 0L && System.nanoTime() >= deadline) {
                throw IOException("Telegram stopped sending file $fileId at byte $position")
            }
        }
    }

    /** Bytes readable at [position] from what is already known, without asking TDLib; null when unknown. */
    fun cachedAvailable(position: Long): Long? {
        localPath ?: return null
        // A due roll must pass through [awaitBytesAt], so cached bytes are not offered.
        if (lowStorage && LowStorageStreams.rollDue(fileId, position, size)) return null
        val main = window
        val inMain = DownloadWindow.availableAt(position, size, main.start, main.end - main.start, completed)
        if (inMain > 0L) {
            return inMain
        }
        // A read about to run past the probe goes through the wait, so the probe is promoted.
        if (promotionDue(position)) return null
        val other = side
        val inSide = if (position >= other.start && position < other.end) other.end - position else 0L
        return inSide.takeIf { it > 0L }
    }

    private fun available(
        file: TdApi.File,
        position: Long,
    ): Long {
        // Absorbing first keeps [window] and [completed] in step with the answer given.
        absorb(file)
        localPath ?: return 0L
        return DownloadWindow.availableAt(position, size, file.local.downloadOffset, file.local.downloadedPrefixSize, completed)
    }

    private suspend fun lowStorageOpen(position: Long) {
        StreamWarmup.claimSync(fileId)
        val current = window
        val hasWindow = current.end - current.start > 0L
        val needsRestart = DownloadWindow.needsRestart(position, current.start, current.end - current.start, downloading, completed)
        // Nothing to do when playback was asked, the low-storage window holds the position and the
        // current window still serves it.
        if (requestedPlayback && LowStorageStreams.holds(fileId, position) && !needsRestart && hasWindow) return
        val onDisk = onDiskAt(position)
        // For example, 100 KiB on disk counts when it reaches the end of the file, though it is
        // under [ON_DISK_ENOUGH].
        if (onDisk >= ON_DISK_ENOUGH || (onDisk > 0L && position + onDisk >= size)) {
            Log.i(TAG, "Low storage: file $fileId opened at $position, on the disk already")
            followSide(position, onDisk)
            return
        }
        // A far open sends no request; the first read there is answered by a probe.
        if (isFar(position)) return
        markSeek(position)
        requestDownloadFrom(alignInitialDownloadOffset(position), reason = "OPEN_LOW_STORAGE")
    }

    /**
     * Opens a read at [position]: bytes already on disk there are followed,
     * otherwise the download is asked for from [position].
     */
    suspend fun requestUnlessOnDisk(position: Long) {
        StreamWarmup.claimSync(fileId)
        if (lowStorage) {
            lowStorageOpen(position)
            return
        }
        val current = window
        val hasWindow = current.end - current.start > 0L
        val needsRestart = DownloadWindow.needsRestart(position, current.start, current.end - current.start, downloading, completed)
        if (requestedPlayback && !needsRestart && hasWindow) return
        val onDisk = onDiskAt(position)
        // Under 256 KiB on disk is not followed; the download is asked from the position instead,
        // moved to zero near the start.
        if (onDisk < ON_DISK_ENOUGH) {
            if (isFar(position)) return
            markSeek(position)
            requestDownloadFrom(alignInitialDownloadOffset(position), reason = "OPEN_INITIAL")
            return
        }
        Log.i(TAG, "File $fileId opened at $position, on the disk already")
        followSide(position, onDisk)
    }

    /**
     * Bytes already on disk at [position], recorded as the [side] window;
     * zero when there are none or a low-storage stream would fetch them anyway.
     */
    private suspend fun onDiskAt(position: Long): Long {
        if (localPath == null) return 0L
        val prefix = TdCoroutinesAdapter.getFileDownloadedPrefixSize(client, fileId, position).valueOrNull ?: return 0L
        val have = prefix.size
        if (have <= 0L) return 0L
        // Zero tells the caller to download, since the low-storage plan fetches these bytes
        // anyway.
        if (lowStorage && LowStorageStreams.onDisk(fileId, position, have, size) == LowStorageWindow.OnDisk.Use.Fetch) return 0L
        synchronized(this) {
            // An update absorbed while TDLib answered may have cleared [localPath] (a File built
            // before the download left its temp folder); a [side] then would name no file to read.
            localPath ?: return 0L
            side = Window(position, min(size, position + have))
        }
        return have
    }

    /** Follows [length] bytes found on disk at [position]: the download continues from their end. */
    private suspend fun followSide(
        position: Long,
        length: Long,
    ) {
        val head = playhead ?: return
        if (inProbe(head, position)) return
        val end = min(size, position + length)
        // A far run ahead of the main stream becomes the probe and leaves the main download alone.
        if (isFar(position) && position > head.mainAt) {
            head.probe = Window(position, end)
            return
        }
        markSeek(position)
        if (end >= size) return
        // An active download that already reaches the run's end is left as it is.
        if (!lowStorage && continuesInto(end)) return
        if (lowStorage && LowStorageStreams.wouldDelete(fileId, end, size)) return
        requestDownloadFrom(end, reason = "FOLLOW_SIDE")
    }

    private fun continuesInto(position: Long): Boolean {
        if (completed) return true
        val current = window
        // The end is inclusive, so a download whose prefix stops exactly at [position] continues
        // into it.
        return downloading && current.start <= position && current.end >= position
    }

    private fun inProbe(
        head: Playhead,
        position: Long,
    ): Boolean {
        val probe = head.probe
        return !probe.isEmpty && position >= probe.start && position < probe.end
    }

    /** Whether a read at [position] is far enough from the main stream to be answered by a probe. */
    private fun isFar(position: Long): Boolean {
        if (completed) return false
        if (lowStorage && !LowStorageWindow.nearTheEnd(position, size)) return false
        val head = playhead ?: return false
        val mainAt = head.mainAt
        if (mainAt < 0L) return false
        if (size > 0 && window.end >= size) return false
        if (inProbe(head, position)) return false
        // For example, with main at 10 MiB, a read at 14 MiB is near; one a byte further is far.
        return abs(position - mainAt) > 4L * 1024 * 1024
    }

    /** Moves the main stream to [position] and drops the probe. */
    private fun markSeek(position: Long) {
        val head = playhead ?: return
        head.mainAt = position
        head.probe = Window.EMPTY
        // A seek also resets the preventive nudge state, so the new place gets its own nudges.
        lastPreventiveOffset = -1L
        preventiveNudgeCount = 0
    }

    private fun logKeepAhead(
        position: Long,
        window: Window,
        headroom: Long,
        threshold: Long,
        lastProgressAgeMs: Long,
        nudgeDispatched: Boolean,
        skipReason: String? = null,
    ) {
        val now = System.currentTimeMillis()
        // Skip logs are limited to one per second; dispatched nudges always log.
        if (!nudgeDispatched && now - lastSkipLogTimeMs < DEDUP_INTERVAL_MS / 2) return
        if (!nudgeDispatched) lastSkipLogTimeMs = now

        val playbackOffset = playhead?.mainAt?.takeIf { it >= 0L } ?: position
        val activeOffsetPriority = PLAYBACK_PRIORITY
        val activeOffsetLimit = 0
        val skipSuffix = skipReason?.let { " skipReason=$it" } ?: ""
        Log.i(
            TAG,
            "[V3KeepAhead] fileId=$fileId playbackPosition=$playbackOffset readPosition=$position windowStart=${window.start} windowEnd=${window.end} " +
                "headroomBytes=$headroom thresholdBytes=$threshold lastProgressAgeMs=$lastProgressAgeMs isDownloadingActive=$downloading preventiveNudgeCount=$preventiveNudgeCount " +
                "requestOffset=${position} requestPriority=$activeOffsetPriority requestLimit=$activeOffsetLimit nudgeDispatched=$nudgeDispatched$skipSuffix",
        )
    }

    /**
     * Asks for the download again at [position] before the headroom ahead of
     * the read runs out, when the window has not grown for a while.
     */
    internal fun checkHeadroomAndNudge(position: Long) {
        if (shut || completed) return
        val currentFileId = fileId
        if (currentFileId <= 0) return
        if (!hasActiveConsumers(currentFileId) || isCancelling(currentFileId)) return
        val current = window
        if (current.isEmpty) return
        if (size > 0L && current.end >= size) return
        // For example, a window ending at 40 MiB with a read at 20 MiB leaves 20 MiB of headroom,
        // under the 32 MiB standard threshold.
        val headroom = (current.end - position).coerceAtLeast(0L)
        val threshold = effectiveHeadroomThreshold()
        if (headroom >= threshold) return
        val nowNs = System.nanoTime()
        // A zero progress time, as after [close], gives age zero, and the nudge is skipped as
        // recent.
        val progressAgeMs = if (lastWindowProgressTimeNs > 0L) (nowNs - lastWindowProgressTimeNs) / 1_000_000L else 0L
        if (progressAgeMs < PREVENTIVE_NO_PROGRESS_MS) {
            logKeepAhead(position, current, headroom, threshold, progressAgeMs, false, "PROGRESS_RECENT")
            return
        }
        // The count clears only when the window end grows or on a seek, so a stalled window gets
        // at most two nudges.
        if (preventiveNudgeCount >= MAX_PREVENTIVE_NUDGES) {
            logKeepAhead(position, current, headroom, threshold, progressAgeMs, false, "MAX_NUDGES_REACHED")
            return
        }
        val nowMs = System.currentTimeMillis()
        if (!preventiveNudgeInFlight && nowMs - lastPreventiveNudgeAtMs >= PREVENTIVE_DEDUP_INTERVAL_MS) {
            // Without a scope nothing is dispatched and no nudge is counted.
            val nudgeScope = scope ?: return
            // The state is claimed before launching so the next check sees the nudge in flight;
            // the flag clears in finally, even on error.
            preventiveNudgeInFlight = true
            preventiveNudgeCount++
            lastPreventiveNudgeAtMs = nowMs
            lastPreventiveOffset = position
            logKeepAhead(position, current, headroom, threshold, progressAgeMs, true)
            nudgeScope.launch(Dispatchers.IO) {
                try {
                    // Rechecked here, since the file may have closed or begun cancelling after the
                    // launch.
                    if (shut) return@launch
                    if (isCancelling(currentFileId) || !hasActiveConsumers(currentFileId)) return@launch
                    requestDownloadFrom(position, force = false, reason = "PREVENTIVE_HEADROOM_NUDGE")
                } catch (e: Exception) {
                    Log.w(TAG, "[V3KeepAhead] Error en despacho preventivo para fileId=$currentFileId: ${e.message}")
                } finally {
                    preventiveNudgeInFlight = false
                }
            }
        } else {
            logKeepAhead(position, current, headroom, threshold, progressAgeMs, false, "DEDUP_IN_FLIGHT")
        }
    }

    fun effectiveHeadroomThreshold(): Long {
        customHeadroomThresholdBytes?.let { return it }
        // The smaller threshold applies when this window or the planner treats the file as a
        // low-storage stream.
        if (!lowStorage && !LowStorageStreams.isRolling(fileId)) return PREVENTIVE_HEADROOM_STANDARD_BYTES
        return PREVENTIVE_HEADROOM_LOW_RAM_BYTES
    }

    internal fun isPreventiveNudgeInFlight(): Boolean = preventiveNudgeInFlight

    internal fun resetPreventiveState() {
        lastPreventiveNudgeAtMs = 0L
        lastPreventiveOffset = -1L
        preventiveNudgeCount = 0
        preventiveNudgeInFlight = false
    }

    internal fun setScopeForTesting(scope: CoroutineScope?) {
        this.scope = scope
    }

    /**
     * Looks the file up and returns its size; a file TDLib lists as partly
     * downloaded but missing on disk is deleted in TDLib first.
     */
    suspend fun lookUp(): Long {
        val result = TdCoroutinesAdapter.getFile(client, fileId)
        val file = result.valueOrNull
        if (file == null) {
            val failure = result as? TdlResult.Failure
            Log.w(TAG, "getFile($fileId) failed: ${failure?.error?.code} ${failure?.error?.message}")
            throw IOException("Telegram lost track of file $fileId")
        }
        var total = file.size
        if (total <= 0L) total = file.expectedSize
        size = total
        // [size] is assigned before this check, so it can stay at zero or below after the throw.
        if (total <= 0L) throw IOException("Unknown size for file $fileId")
        val path = file.local.path
        val local = path.takeIf { it.isNotBlank() }?.let { File(it) }
        // Only a non-blank path missing on disk, with downloaded bytes reported, needs the reset.
        if (path.isBlank() || (local != null && local.isFile) || file.local.downloadedSize <= 0L) {
            absorb(file)
            return size
        }
        Log.w(TAG, "Archivo fantasma detectado para fileId=$fileId en '$path' (no existe en disco). Reseteando en TDLib...")
        runCatching { TdCoroutinesAdapter.deleteFile(client, fileId) }
        val refreshed = TdCoroutinesAdapter.getFile(client, fileId).valueOrNull
        absorb(refreshed ?: file)
        return size
    }

    /** Reads up to [length] bytes at [position] from the window or the side window. */
    fun read(
        position: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        val read =
            synchronized(this) {
                val main = window
                val other = side
                // A finished file reads up to [size] from any position; otherwise only inside
                // [window] or [side].
                val left =
                    if (completed) {
                        (size - position).coerceAtLeast(0L)
                    } else if (position >= main.start && position < main.end) {
                        main.end - position
                    } else if (position >= other.start && position < other.end) {
                        other.end - position
                    } else {
                        0L
                    }
                if (left <= 0L) throw EOFException("Window moved away from $position of file $fileId")
                // The read is positional, so the channel's own position is never moved. It returns
                // -1 at the end of the file.
                openHandle().read(ByteBuffer.wrap(buffer, offset, min(length.toLong(), left).toInt()), position)
            }
        val head = playhead
        if (head != null) {
            val probe = head.probe
            // Reads inside the probe leave the main stream in place; any other read moves it past
            // the bytes read.
            if (read > 0 && (position < probe.start || position >= probe.end)) {
                head.mainAt = position + read
            }
        }
        if (read > 0) return read
        // A read of zero or -1 means the disk no longer matches. Clearing [localPath] and the
        // windows makes the next update reopen the file.
        closeHandle()
        window = Window.EMPTY
        side = Window.EMPTY
        completed = false
        throw EOFException("Short read at $position of file $fileId")
    }

    private fun openHandle(): FileChannel {
        handle?.let { return it }
        val path = localPath ?: throw IOException("No local file for $fileId yet")
        val channel = FileChannel.open(Paths.get(path), StandardOpenOption.READ)
        handle = channel
        return channel
    }

    private fun closeHandle() {
        synchronized(this) {
            runCatching { handle?.close() }
            handle = null
            localPath = null
        }
    }

    /** Stops watching and releases the file's handle, playhead and warm-up claim. */
    fun close() {
        shut = true
        stopWatching()
        closeHandle()
        window = Window.EMPTY
        side = Window.EMPTY
        completed = false
        requestedPlayback = false
        playhead?.let { letGo(it) }
        playhead = null
        _downloadSpeed.value = 0f
        reorientationCount = 0
        lastPreventiveNudgeAtMs = 0L
        lastPreventiveOffset = -1L
        preventiveNudgeCount = 0
        preventiveNudgeInFlight = false
        lastObservedWindowEnd = 0L
        lastObservedWindowStart = 0L
        lastWindowProgressTimeNs = 0L
        // Warm-up is released only after this claim is let go and no other window streams the
        // file.
        if (this.fileId > 0 && !isStreaming(this.fileId)) {
            StreamWarmup.release(this.fileId)
        }
    }

    private fun stopWatching() {
        updates = null
        scope?.cancel()
        scope = null
    }

    /**
     * Answers a far read at [position] with a probe of its own instead of
     * moving the main stream; null when the read should be treated as a seek.
     */
    private suspend fun probeAt(position: Long): Long? {
        val head = playhead ?: return null
        // For example, position 5,600,000 gives a probe from 5,242,880 to 6,291,456. At 6,000,000
        // only 291,456 bytes would remain, under half a megabyte, so that probe runs to 7,340,032.
        val start = position - position % PROBE_ALIGN_BYTES
        var end = start + PROBE_BYTES
        // A read close to the aligned end gets a second megabyte.
        if (end - position < PROBE_BYTES / 2) end = start + 2 * PROBE_BYTES
        end = min(end, size)
        // A read at or past the clipped end cannot be probed; null sends it to the ordinary wait.
        if (end <= position) return null
        if (lowStorage && !LowStorageStreams.probe(fileId, start, end, size)) return null
        // The probe is recorded before asking, so reads inside it see [inProbe] and do not move
        // the main stream.
        head.probe = Window(start, end)
        Log.i(TAG, "File $fileId probed at $position: $start to $end on its own, the stream stays at ${head.mainAt}")

        suspend fun ask() {
            val err = TdCoroutinesAdapter.downloadFile(client, fileId, PLAYBACK_PRIORITY, start, end - start, false).errorMessage
            if (err != null) throw IOException("Probe download failed: $err")
        }

        if (shut) throw IOException("File $fileId is closed")
        StreamWarmup.claimSync(fileId)
        ask()

        // One [ProbeWait] serves every wait on this probe. The 10 s give-up counts from here, the
        // background wait included, and only one re-ask happens in all.
        val wait = ProbeWait(System.nanoTime())
        val probe = Window(start, end)
        val ready = DownloadWindow.probeReady(start, end, position, PROBE_READY_BYTES)
        val have = awaitProbe(position, start, ready, wait) { ask() }
        if (have < 0L) {
            Log.i(TAG, "File $fileId: the probe at $position brought too little; reading it as a seek")
            head.probe = Window.EMPTY
            return null
        }
        val onDisk = onDiskAt(position)
        val probeScope = scope
        val whole = end - start
        // With part of the probe on disk, the read is answered at once. The rest is awaited on the
        // watcher scope, and only then is the download sent back.
        if (have < whole && onDisk > 0L && probeScope != null) {
            // The read goes on with what is there; the rest of the probe is awaited apart.
            probeScope.launch {
                try {
                    val got = awaitProbe(position, start, end - start, wait) { ask() }
                    // A newer probe or a seek replaced this one, and putting the download back
                    // would undo it.
                    if (head.probe != probe) return@launch
                    if (got < 0L) {
                        Log.i(TAG, "File $fileId: the probe at $position did not finish; its reads wait the ordinary way")
                        return@launch
                    }
                    onDiskAt(position)
                    putBack(head)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.i(TAG, "File $fileId: the rest of the probe at $position stopped: ${e.message}")
                }
            }
            return onDisk
        }
        val finished = have >= whole || awaitProbe(position, start, whole, wait) { ask() } >= 0L
        if (!finished) {
            Log.i(TAG, "File $fileId: the probe at $position did not finish; reading it as a seek")
            head.probe = Window.EMPTY
            return null
        }
        // The earlier on-disk count is reused only when the whole probe was there at the first
        // wait; otherwise the disk is asked again.
        val held = if (onDisk > 0L && have >= end - start) onDisk else onDiskAt(position)
        putBack(head)
        return held.takeIf { it > 0L }
    }

    /**
     * Waits until [wanted] bytes sit on disk from [start]; asks the probe
     * again through [ask] when it stops growing, and gives up with -1.
     */
    private suspend fun awaitProbe(
        position: Long,
        start: Long,
        wanted: Long,
        wait: ProbeWait,
        ask: suspend () -> Unit,
    ): Long {
        while (true) {
            if (shut) throw IOException("File $fileId was closed while a read waited")
            val have = TdCoroutinesAdapter.getFileDownloadedPrefixSize(client, fileId, start).valueOrNull?.size ?: 0L
            if (have >= wanted) return have
            val now = System.nanoTime()
            if (have > wait.lastHave) {
                wait.lastHave = have
                wait.lastGrowth = now
            }
            // The give-up clock runs from [ProbeWait.started], not from this call.
            if (now - wait.started >= PROBE_GIVE_UP_MS * 1_000_000L) {
                Log.i(TAG, "File $fileId: the probe at $position has $have of the $wanted bytes it waits for")
                return -1L
            }
            // [ProbeWait.asked] counts the ask made before waiting, so one re-ask at most, after 6
            // s without growth.
            if (now - wait.lastGrowth >= PROBE_NUDGE_MS * 1_000_000L && wait.asked < 2) {
                Log.i(TAG, "File $fileId: no bytes for the probe at $position; reiterando peticion de sonda sin cancelar")
                ask()
                wait.asked = wait.asked + 1
                wait.lastGrowth = now
            }
            val seen = revision.value
            if (withTimeoutOrNull(POLL_INTERVAL_MS) { revision.first { it != seen } } == null) {
                TdCoroutinesAdapter.getFile(client, fileId).valueOrNull?.let { absorb(it) }
            }
        }
    }

    /** Sends the download back to the main stream once a probe is done. */
    private suspend fun putBack(head: Playhead) {
        val mainAt = head.mainAt
        val allowed = !(lowStorage && LowStorageStreams.wouldDelete(fileId, mainAt, size))
        // Nothing is sent when the main stream has no place, the file is finished, or a
        // low-storage roll would delete it.
        if (mainAt in 0 until size && !completed && allowed) {
            val from = if (window.start == 0L && mainAt < START_ALIGN_THRESHOLD_BYTES) 0L else mainAt
            requestDownloadFrom(from, reason = "PROBE_PUT_BACK")
        }
    }

    /** A read reaching the end of the probe turns the probe into the main stream. */
    private suspend fun promoteIfDue(position: Long) {
        if (!promotionDue(position)) return
        val head = playhead ?: return
        val probe = head.probe
        Log.i(TAG, "File $fileId read on past the probe at ${probe.start}: a seek, the download follows from $position")
        markSeek(position)
        // No request is sent when the active download already covers the lower of the read and the
        // probe end.
        if (!continuesInto(min(position, probe.end))) {
            requestDownloadFrom(position, reason = "PROBE_PROMOTION_SEEK")
        }
    }

    private fun promotionDue(position: Long): Boolean {
        val head = playhead ?: return false
        val current = head.probe
        // For example, for a probe from 5 MiB to 6 MiB, reads from 6 MiB minus 256 KiB up to 7 MiB
        // promote it. A probe ending at the file end never promotes.
        return !current.isEmpty && current.end < size && position >= current.end - PROMOTE_MARGIN_BYTES &&
            position <= current.end + PROBE_ALIGN_BYTES
    }

    /** Rolls a low-storage download on when the read at [position] calls for it. */
    private suspend fun rollIfDue(position: Long) {
        // The lock makes concurrent reads check and roll one at a time.
        rollLock.withLock {
            if (LowStorageStreams.rollDue(fileId, position, size)) {
                val rollStart = LowStorageWindow.rollStart(position)
                Log.i(TAG, "Low storage: rolling file $fileId on at $position, from $rollStart")
                requestDownloadFrom(rollStart, freshClaim = true, reason = "LOW_STORAGE_ROLL")
            }
        }
    }
}
