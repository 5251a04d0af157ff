/*
 * Keeps, per file id, a window size and the byte ranges recorded on disk, and decides whether a
 * device needs windowed storage at all. A file must first be registered through allow, either
 * directly or via evaluateAndAllow. Until then plan and onDisk return null, holds, wouldDelete and
 * rollDue return false, and probe returns true. Each entry point hands the range arithmetic to
 * LowStorageWindow and writes the returned ranges back into the file's State, all under this
 * object's monitor. revoke drops the entry again.
 */
package com.melritix.flipegramtv.data.stream.v3

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.util.Log

import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.isLowRamDevice
import com.melritix.flipegramtv.data.storage.StorageUtils

object LowStorageStreams {

    private const val TAG = "LowStorageStreams"

    /**
     * Mutable per-file entry; planning calls replace ranges as a whole list and never edit it in
     * place.
     */
    class State(val window: Long, var ranges: List<LowStorageWindow.Range>)

    /**
     * Registry keyed by file id, touched only inside synchronized methods or blocks.
     */
    private val files = HashMap<Int, State>()

    /** @return la ventana asignada, o null si el modo no aplica en este equipo. */
    @Synchronized
    fun evaluateAndAllow(fileId: Int, context: Context = TeveFlipeApp.instance): Long? {
        if (fileId <= 0) return null
        /**
         * An already registered file keeps its window, and the device is not evaluated again.
         */
        if (isRolling(fileId)) return files[fileId]?.window

        val appCtx = runCatching { context.applicationContext }.getOrNull() ?: return null

        val isLowRam = isLowRamDevice(appCtx)
        /**
         * Free space on the data partition; if StatFs throws, the app's active-storage figure is
         * used instead.
         */
        val freeBytes = try {
            val stat = StatFs(Environment.getDataDirectory().path)
            stat.availableBytes
        } catch (_: Exception) {
            StorageUtils.getActiveStorageFreeBytes(appCtx)
        }

        // En dispositivos normales (con espacio suficiente) no activamos el rolling window
        if (!isLowRam && freeBytes >= 3_072L * 1_048_576L) return null

        /**
         * Keeps 450 MiB plus 2 MiB of back-off free, then clamps to 32 to 128 MiB: 500 MiB free
         * gives 48 MiB, and 2 GiB free on a low-RAM device gives 128 MiB.
         */
        val window = LowStorageWindow.windowBytes(freeBytes, 450L * 1_048_576L)
        allow(fileId, window)

        android.util.Log.i(
            TAG,
            "🛡️ [LowStorageMode] Activado para fileId=$fileId: window=${window / 1_048_576}MB " +
                "(isLowRam=$isLowRam, freeDisk=${freeBytes / 1_048_576}MB)"
        )
        return window
    }

    fun plan(
        fileId: Int,
        position: Long,
        fileSize: Long,
        index: Boolean = false
    ): LowStorageWindow.Request? = synchronized(this) {
        val state = files[fileId] ?: return null
        // The planned ranges become the state at once; when deleteFirst is set they shrink to the
        // single fresh range.
        LowStorageWindow.plan(state.ranges, position, fileSize, state.window, index)
            .also { state.ranges = it.ranges }
    }

    /**
     * True when offset falls inside a recorded half-open range; an unknown file gives false.
     */
    @Synchronized
    fun holds(fileId: Int, offset: Long): Boolean =
        files[fileId]?.ranges?.any { offset in it.start until it.end } ?: false

    @Synchronized
    fun isRolling(fileId: Int): Boolean = files.containsKey(fileId)

    @Synchronized
    fun onDisk(
        fileId: Int,
        position: Long,
        length: Long,
        fileSize: Long
    ): LowStorageWindow.OnDisk.Use? {
        val state = files[fileId] ?: return null
        val decision = LowStorageWindow.onDisk(state.ranges, position, length, fileSize, state.window)
        state.ranges = decision.ranges
        return decision.use
    }

    @Synchronized
    fun probe(fileId: Int, position: Long, length: Long, fileSize: Long): Boolean {
        // A file without an entry is not constrained, so any probe passes.
        val state = files[fileId] ?: return true
        // A probe that would push the total past window plus slack is refused and leaves the
        // ranges untouched.
        if (!LowStorageWindow.probeFits(state.ranges, position, length, fileSize, state.window)) return false
        state.ranges = LowStorageWindow.merge(
            state.ranges + LowStorageWindow.indexRange(position, length, fileSize)
        )
        return true
    }

    /**
     * Removes the entry only if it is still the exact object returned by allow, so a stale token
     * cannot drop a newer registration.
     */
    @Synchronized
    fun revoke(fileId: Int, state: Any) {
        if (files[fileId] === state) files.remove(fileId)
    }

    /**
     * Overwrites any existing entry with an empty one and returns it as an opaque token for
     * revoke.
     */
    @Synchronized
    fun allow(fileId: Int, window: Long = LowStorageWindow.WINDOW_BYTES): Any {
        val state = State(window = window, ranges = emptyList())
        files[fileId] = state
        return state
    }

    @Synchronized
    fun wouldDelete(fileId: Int, position: Long, fileSize: Long): Boolean {
        val state = files[fileId] ?: return false
        // Dry run of plan: the resulting ranges are not stored.
        return LowStorageWindow.plan(state.ranges, position, fileSize, state.window).deleteFirst
    }

    @Synchronized
    fun revoke(fileId: Int) {
        files.remove(fileId)
    }

    @Synchronized
    fun rollDue(fileId: Int, position: Long, fileSize: Long): Boolean {
        val state = files[fileId] ?: return false
        return LowStorageWindow.shouldRoll(position, state.ranges, fileSize)
    }
}
