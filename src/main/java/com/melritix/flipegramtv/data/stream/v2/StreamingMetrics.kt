/*
 * Keeps per-file streaming counters and writes them, along with one-off diagnostic lines, to
 * Android's log under a single tag. The record methods update atomic counters, and some of them
 * then call maybeLogMetrics. That method logs the getSummary text at most once every 4 seconds,
 * except after a seek or eviction, which force it. RAM and disk usage are pushed in through
 * updateStorageUsage and only read when a summary is built. The log methods keep no state and only
 * format their arguments, sometimes into human-readable sizes.
 */
package com.melritix.flipegramtv.data.stream.v2

import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

// ─────────────────────────────────────────────────────────
//  SECCION: Metricas Profesionales de Streaming (V2)
// ─────────────────────────────────────────────────────────
class StreamingMetrics(
    val fileId: Int,
    var remoteSizeBytes: Long = 0L
) {
    /**
     * Each counter is updated atomically on its own, but getSummary reads them one at a time, so a
     * summary is not a consistent snapshot across counters.
     */
    val segmentsRequested = AtomicLong(0)
    val cacheHitsRam = AtomicLong(0)
    val cacheHitsDisk = AtomicLong(0)
    val cacheMisses = AtomicLong(0)
    val evictionsCount = AtomicLong(0)
    val seeksCount = AtomicInteger(0)
    val cancelledDownloadsCount = AtomicInteger(0)

    /**
     * These file-channel counters never trigger logging themselves; their values only appear when
     * some other event produces a summary.
     */
    val fileChannelReads = AtomicLong(0)
    val fileChannelBytes = AtomicLong(0)
    val readFilePartCalls = AtomicLong(0)
    val fileChannelResyncs = AtomicLong(0)
    val fileChannelFallbacks = AtomicLong(0)

    /**
     * Volatile so that a summary built on another thread sees the latest values from
     * updateStorageUsage; the two fields are written separately, so a reader may see one updated
     * and the other not.
     */
    @Volatile var currentDiskUsageBytes: Long = 0L
    @Volatile var currentRamUsageBytes: Long = 0L

    /**
     * Used only by maybeLogMetrics; starts at 0, so the first throttled call always logs.
     */
    private var lastLogTime = 0L

    companion object {
        private const val TAG = "StreamingMetricsV2"
    }

    /**
     * Converts to binary megabytes and picks a unit: 1024 MiB or more shows GB with two decimals,
     * 0.1 MiB or more shows MB with one decimal, anything smaller shows whole KB, truncated. For
     * example, 157,286,400 bytes gives "150.0 MB" and 52,428 bytes (0.05 MiB) gives "51 KB".
     */
    private fun formatBytes(bytes: Long): String {
        val mb = bytes.toDouble() / (1024.0 * 1024.0)
        if (mb >= 1024.0) return String.format(Locale.US, "%.2f GB", mb / 1024.0)
        if (mb >= 0.1) return String.format(Locale.US, "%.1f MB", mb)
        return "${bytes / 1024} KB"
    }

    fun logSegment(segment: Long, offset: Long, action: String, ramHit: String, diskHit: String, source: String) {
        Log.i(TAG, "[V2_SEGMENT] idx=$segment offset=$offset type=$action L1=$ramHit L2=$diskHit source=$source")
    }

    /**
     * The fileId parameter shadows the property, so the logged id is the caller's argument, not
     * this instance's fileId.
     */
    fun logCancel(fileId: Int, segment: Long, reason: String, activeDemand: Int, keepAhead: Int) {
        Log.i(TAG, "[V2_CANCEL] fileId=$fileId segment=$segment reason=$reason activeDemand=$activeDemand keepAhead=$keepAhead")
    }

    fun logDuplicate(fileId: Int, segment: Long, existing: String, new: String) {
        Log.w(TAG, "[V2_DUPLICATE] fileId=$fileId segment=$segment existing=$existing new=$new")
    }

    /**
     * Only targetOffset is also shown in readable units; every duration is logged as a raw
     * millisecond value.
     */
    fun logSeekMetric(seekId: Int, targetOffset: Long, segment: Long, cacheHit: String, firstByteMs: Long, resolvedMs: Long, elapsedAfterMs: Long, cancelledKa: Int, quickRetries: Int, failedAttempts: Int, demand: Int, ka: Int) {
        val formattedOffset = formatBytes(targetOffset)
        Log.i(TAG, "[SeekMetric] seekId=$seekId | targetOffset=$targetOffset ($formattedOffset) | targetSegment=$segment | cacheHit=$cacheHit | timeToFirstByte=${firstByteMs}ms | timeToComplete=${resolvedMs}ms | seekLatency=${elapsedAfterMs}ms | keepAheadCancelled=$cancelledKa | retries=$quickRetries | timeouts=$failedAttempts | activeDemand=$demand | activeKeepAhead=$ka")
    }

    fun logConcurrency(tdlib: Int, demand: Int, keepAhead: Int) {
        Log.i(TAG, "[V2_CONCURRENCY] tdlib=$tdlib demand=$demand keepAhead=$keepAhead")
    }

    fun logDownloadTime(idx: Long, ttfb: Long, total: Long) {
        Log.i(TAG, "[V2_DOWNLOAD_TIME] idx=$idx ttfb=${ttfb}ms total=${total}ms")
    }

    fun logL2(op: String, idx: Long, duration: Long) {
        Log.i(TAG, "[V2_L2] op=$op idx=$idx duration=${duration}ms")
    }

    fun logL1Evict(segment: String, cursor: Long, dist: Long) {
        Log.i(TAG, "[V2_L1_EVICT] evictedSegment=$segment cursor=$cursor distance=$dist")
    }

    fun logStorage(tdlibDownloaded: Long, tdlibLength: Long, tdlibAllocated: Long, availDisk: Long, l2Bytes: Long, ramBytes: Long) {
        Log.i(TAG, "[V2_STORAGE] tdlibDownloaded=$tdlibDownloaded (${formatBytes(tdlibDownloaded)}) tdlibLength=$tdlibLength (${formatBytes(tdlibLength)}) tdlibAllocated=$tdlibAllocated (${formatBytes(tdlibAllocated)}) availDisk=$availDisk (${formatBytes(availDisk)}) l2Bytes=$l2Bytes (${formatBytes(l2Bytes)}) ramBytes=$ramBytes (${formatBytes(ramBytes)})")
    }

    fun logTdlibGuard(action: String, reason: String, downloadedSize: Long, skippedAttempts: Int) {
        val formatted = formatBytes(downloadedSize)
        Log.i(TAG, "[V2_TDLIB_GUARD] action=$action reason='$reason' downloadedBefore=$downloadedSize ($formatted) skippedAttempts=$skippedAttempts")
    }

    fun logDemandLeak(activeDemandCount: Int) {
        Log.w(TAG, "[V2_DEMAND_LEAK] activeDemandCount=$activeDemandCount detected lingering!")
    }

    fun logDemandCount(before: Int, after: Int) {
        Log.d(TAG, "[V2_DEMAND_COUNT] before=$before after=$after")
    }

    /**
     * Each call raises the denominator of the hit rate in getSummary and may emit a throttled
     * summary.
     */
    fun recordSegmentRequested(segmentIndex: Long) {
        segmentsRequested.incrementAndGet()
        maybeLogMetrics()
    }

    /**
     * True counts a RAM (L1) hit, false counts a disk (L2) hit; both go into the combined hit
     * rate.
     */
    fun recordCacheHit(ram: Boolean) {
        if (ram) {
            cacheHitsRam.incrementAndGet()
        } else {
            cacheHitsDisk.incrementAndGet()
        }
        maybeLogMetrics()
    }

    fun recordCacheMiss() {
        cacheMisses.incrementAndGet()
        maybeLogMetrics()
    }

    /**
     * Does not call maybeLogMetrics, so a cancellation shows up only in the next summary triggered
     * elsewhere.
     */
    fun recordDownloadCancelled() {
        cancelledDownloadsCount.incrementAndGet()
    }

    fun recordSeek(fromOffset: Long, toOffset: Long) {
        val count = seeksCount.incrementAndGet()
        Log.i(TAG, "Seek #$count detectado en V2 [fileId=$fileId]: ${formatBytes(fromOffset)} -> ${formatBytes(toOffset)}")
        // Forcing logs a summary even if one was written less than 4 seconds ago, and it resets
        // the throttle window.
        maybeLogMetrics(force = true)
    }

    fun recordEviction(freedBytes: Long = 0L) {
        evictionsCount.incrementAndGet()
        Log.d(TAG, "LRU Eviction ejecutada en V2 [fileId=$fileId] - Liberados: ${formatBytes(freedBytes)}")
        maybeLogMetrics(force = true)
    }

    fun recordFileChannelRead(bytes: Long) {
        fileChannelReads.incrementAndGet()
        fileChannelBytes.addAndGet(bytes)
    }

    fun recordReadFilePart() {
        readFilePartCalls.incrementAndGet()
    }

    fun recordFileChannelResync() {
        fileChannelResyncs.incrementAndGet()
    }

    fun recordFileChannelFallback() {
        fileChannelFallbacks.incrementAndGet()
    }

    fun updateStorageUsage(currentRamUsageBytes: Long, currentDiskUsageBytes: Long) {
        this.currentRamUsageBytes = currentRamUsageBytes
        this.currentDiskUsageBytes = currentDiskUsageBytes
    }

    /**
     * Logs only when more than 4000 ms have passed since the last summary. For example, after a
     * log at time t, a call at t+3000 is skipped and a call at t+4001 logs.
     */
    private fun maybeLogMetrics(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (force || (now - lastLogTime > 4000)) {
            lastLogTime = now
            Log.i(TAG, getSummary())
        }
    }

    /**
     * Hit rate is (RAM hits + disk hits) / requests × 100, and 0 requests gives 0.0 instead of a
     * division by zero. For example, 6 RAM hits, 2 disk hits and 10 requests give "80.0".
     */
    fun getSummary(): String {
        val totalHits = cacheHitsRam.get() + cacheHitsDisk.get()
        val reqTotal = segmentsRequested.get()
        val hitRate = if (reqTotal > 0) (totalHits.toDouble() / reqTotal.toDouble()) * 100.0 else 0.0

        val remoteStr = formatBytes(remoteSizeBytes)
        val diskStr = formatBytes(currentDiskUsageBytes)
        val ramStr = formatBytes(currentRamUsageBytes)

        // The "Max 96MB" label is fixed text and is not taken from any field.
        return "📊 [V2 Stats - File $fileId] Remote: $remoteStr | Disk Cache: $diskStr (Max 96MB) | RAM: $ramStr | Req: ${segmentsRequested.get()} (Hit RAM: ${cacheHitsRam.get()}, Disk: ${cacheHitsDisk.get()}, Miss: ${cacheMisses.get()}, Rate: ${String.format(Locale.US, "%.1f", hitRate)}%) | Seeks: ${seeksCount.get()} | Evictions: ${evictionsCount.get()} | Cancels: ${cancelledDownloadsCount.get()} | FC: reads=${fileChannelReads.get()}, bytes=${formatBytes(fileChannelBytes.get())}, resyncs=${fileChannelResyncs.get()}, fallbacks=${fileChannelFallbacks.get()} | TDPart: calls=${readFilePartCalls.get()}"
    }
}
