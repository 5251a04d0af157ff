/*
 * Tracks, per TDLib file id, the count of reads in progress, the last access time and the bytes
 * downloaded, and uses them to decide when a part's local storage may be freed. Readers bracket
 * each read with beginRead and endRead, and downloaders report bytes through
 * recordBytesDownloaded. checkAndExecuteRollingPurge runs a caller-supplied purge when free space
 * is low or accumulation is high. trySafeDeletePart also requires an idle period and then asks
 * TDLib to delete the file. Both refuse while any read is active.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart

import android.util.Log
import com.melritix.flipegramtv.data.stream.v2.TelegramFileChannelPool
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

internal object MultipartTdlibGuard {

    /**
     * The purge log messages hard-code these 800 MB and 400 MB figures, so they must change
     * together.
     */
    const val LOW_STORAGE_THRESHOLD_BYTES = 800L * 1024L * 1024L
    const val VOLUME_ACCUMULATED_MAX_BYTES = 400L * 1024L * 1024L
    private const val TAG = "MultipartTdlibGuard"
    private val activeReadsByFileId = ConcurrentHashMap<Int, AtomicInteger>()
    private val lastAccessTimeByFileId = ConcurrentHashMap<Int, Long>()
    private val accumulatedDownloadedBytesByFileId = ConcurrentHashMap<Int, AtomicLong>()
    private val totalPurgesTriggered = AtomicInteger(0)

    fun beginRead(fileId: Int) {
        // Incrementing under the same lock as the purge's re-check means a read cannot start
        // between that re-check and the purge call.
        synchronized(this) {
            activeReadsByFileId.computeIfAbsent(fileId) { AtomicInteger(0) }.incrementAndGet()
        }
        lastAccessTimeByFileId[fileId] = System.currentTimeMillis()
    }

    fun endRead(fileId: Int) {
        // An unknown id yields 0. Surplus endRead calls are clamped back to 0 rather than going
        // negative, and the entry is never removed.
        val remaining = activeReadsByFileId[fileId]?.decrementAndGet() ?: 0
        lastAccessTimeByFileId[fileId] = System.currentTimeMillis()
        if (remaining < 0) {
            activeReadsByFileId[fileId]?.set(0)
        }
    }

    fun isPartInUse(fileId: Int): Boolean {
        return (activeReadsByFileId[fileId]?.get() ?: 0) > 0
    }

    fun getActiveReadCount(fileId: Int): Int {
        return activeReadsByFileId[fileId]?.get() ?: 0
    }

    fun recordBytesDownloaded(fileId: Int, bytes: Long) {
        // Zero or negative amounts are ignored, so the counter only grows until it is reset.
        if (bytes <= 0) return
        accumulatedDownloadedBytesByFileId.computeIfAbsent(fileId) { AtomicLong(0L) }.addAndGet(bytes)
    }

    fun getAccumulatedBytes(fileId: Int): Long {
        return accumulatedDownloadedBytesByFileId[fileId]?.get() ?: 0L
    }

    fun resetAccumulatedBytes(fileId: Int) {
        accumulatedDownloadedBytesByFileId[fileId]?.set(0L)
    }

    fun checkAndExecuteRollingPurge(
        fileId: Int,
        partNumber: Int,
        freeSpaceBytes: Long,
        minAccumulatedBytes: Long = 0L,
        purge: (fileId: Int) -> Unit
    ): Boolean {
        // Never purge a part that still has active reads.
        if (isPartInUse(fileId)) {
            val activeReads = getActiveReadCount(fileId)
            Log.d(TAG, "[V2_ROLLING_PURGE] Omitida para fileId=$fileId (parte $partNumber): lectura en curso ($activeReads activas)")
            return false
        }

        // minAccumulatedBytes acts as a floor. For example, 100 MB tracked with a 450 MB floor
        // counts as 450 MB, which reaches the 400 MB limit.
        val accumulatedBytes = getAccumulatedBytes(fileId).coerceAtLeast(minAccumulatedBytes)
        // For example, 700 MB free is below 800 MB, so it triggers a purge whatever the
        // accumulated volume is.
        val isLowStorage = freeSpaceBytes < LOW_STORAGE_THRESHOLD_BYTES
        val isHighAccumulation = accumulatedBytes >= VOLUME_ACCUMULATED_MAX_BYTES

        if (!isLowStorage && !isHighAccumulation) {
            return false
        }

        synchronized(this) {
            // Re-check under the lock in case a read started meanwhile
            if (isPartInUse(fileId)) return false

            // When both conditions hold, the low-storage reason is the one logged.
            val reason = if (isLowStorage) {
                "espacio libre en /data bajo (${freeSpaceBytes / (1024L * 1024L)} MB < 800 MB)"
            } else {
                "volumen acumulado en TDLib alto (${accumulatedBytes / (1024L * 1024L)} MB >= 400 MB)"
            }

            Log.i(TAG, "[V2_ROLLING_PURGE] ⚡ Disparando Purga Rodante Intra-Parte para fileId=$fileId (parte $partNumber). Motivo: $reason")
            // The counter is reset and the purge is counted before purge runs, so a purge that
            // throws still clears the bytes and still counts.
            resetAccumulatedBytes(fileId)
            totalPurgesTriggered.incrementAndGet()

            return try {
                purge(fileId)
                Log.i(TAG, "[V2_ROLLING_PURGE] ✅ Purga ejecutada para fileId=$fileId. Almacenamiento ext4 liberado.")
                true
            } catch (e: Exception) {
                Log.w(TAG, "[V2_ROLLING_PURGE] ❌ Excepción en purga para fileId=$fileId: ${e.message}")
                false
            }
        }
    }

    fun getTotalPurgesTriggered(): Int {
        return totalPurgesTriggered.get()
    }

    fun trySafeDeletePart(fileId: Int, client: Client?, minIdleMillis: Long = 15000L): Boolean {
        if (isPartInUse(fileId)) {
            Log.d(TAG, "trySafeDeletePart rechazado para fileId $fileId: tiene lecturas activas (${getActiveReadCount(fileId)})")
            return false
        }

        // An id never seen has last access 0, so its idle time is huge and it passes this check.
        val lastAccess = lastAccessTimeByFileId[fileId] ?: 0L
        val idleTime = System.currentTimeMillis() - lastAccess
        if (idleTime < minIdleMillis) {
            Log.d(TAG, "trySafeDeletePart pospuesto para fileId $fileId: accedido recientemente (${idleTime}ms < ${minIdleMillis}ms)")
            return false
        }

        Log.i(TAG, "Liberando almacenamiento TDLib seguro para parte inactiva fileId $fileId (inactivo hace ${idleTime}ms)")
        // The pooled channel is closed before deletion. DeleteFile is sent asynchronously, so true
        // means the request was issued, not that TDLib succeeded. With a null client, only the
        // channel is closed and the result is still true.
        return try {
            TelegramFileChannelPool.closeChannel(fileId)
            
            client?.send(TdApi.DeleteFile(fileId)) { response ->
                if (response is TdApi.Ok) {
                    Log.d(TAG, "DeleteFile exitoso para fileId $fileId")
                } else if (response is TdApi.Error) {
                    Log.d(TAG, "DeleteFile respuesta TDLib para fileId $fileId: ${response.code} - ${response.message}")
                }
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Excepción ejecutando DeleteFile para fileId $fileId: ${e.message}")
            false
        }
    }

    fun reset() {
        // Clearing the read counts while reads are in progress makes those parts look idle to
        // later purge checks.
        activeReadsByFileId.clear()
        lastAccessTimeByFileId.clear()
        accumulatedDownloadedBytesByFileId.clear()
        totalPurgesTriggered.set(0)
    }
}
