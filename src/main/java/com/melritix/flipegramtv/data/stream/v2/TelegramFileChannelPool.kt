/*
 * Keeps at most one open FileChannel per integer file id, so that repeated positional reads of a
 * local file reuse the same handle. read checks the file on disk, gets or opens a holder through
 * getOrCreateHolder, counts itself in activeReaders while it fills the caller's array, and updates
 * the shared counters. acquireChannel and closeChannel move sessionRefCount up and down, and the
 * holder is removed and closed once that count reaches zero or force is set. invalidate and
 * closeAll close holders no matter what the count is. Closing marks the holder closed under its
 * lock first, so a reader that checks isClosed afterwards returns -1 instead of using the channel.
 */
package com.melritix.flipegramtv.data.stream.v2

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TelegramFileChannelPool {
    private const val TAG = "TelegramFileChannelPool"

    class ChannelHolder(
        val fileId: Int,
        var path: String,
        var fis: FileInputStream,
        var channel: FileChannel
    ) {
        val lock = ReentrantLock()
        val activeReaders = AtomicInteger(0)
        /**
         * Starts at 1 for the session that opened the holder; acquireChannel adds to it,
         * closeChannel subtracts from it, and the channel closes when it reaches zero.
         */
        val sessionRefCount = AtomicInteger(1)

        /**
         * Volatile so that read, which checks this without taking the lock, sees a close made on
         * another thread.
         */
        @Volatile
        var isClosed = false
    }

    private val pool = ConcurrentHashMap<Int, ChannelHolder>()

    val totalFileChannelReads = AtomicLong(0)
    val totalFileChannelBytes = AtomicLong(0)
    val totalResyncs = AtomicLong(0)
    val totalFallbacks = AtomicLong(0)
    val totalErrors = AtomicLong(0)

    /**
     * Only counts an extra session on a holder already in the pool; if fileId has no holder,
     * nothing happens.
     */
    fun acquireChannel(fileId: Int) {
        val holder = pool[fileId]
        if (holder != null) {
            val newCount = holder.sessionRefCount.incrementAndGet()
            Log.i(TAG, "acquireChannel($fileId): sessionRefCount incrementado a $newCount")
        }
    }

    fun closeChannel(fileId: Int, force: Boolean = false) {
        val holder = pool[fileId] ?: return
        // force skips the decrement and treats the count as zero. Example: with a count of 2, a
        // call without force leaves 1 and the channel stays open; a second call reaches 0 and
        // closes it.
        val remaining = if (force) 0 else holder.sessionRefCount.decrementAndGet()
        Log.i(TAG, "closeChannel($fileId, force=$force): remainingRefCount=$remaining")

        if (remaining <= 0) {
            // The two-argument remove only drops the entry while it still maps to this holder, so
            // a replacement opened in the meantime stays.
            pool.remove(fileId, holder)
            closeHolderSafely(holder, force)
        }
    }

    fun closeAll() {
        // Uses the same map monitor that getOrCreateHolder holds while opening, so no new holder
        // is inserted during the clear.
        synchronized(pool) {
            for (holder in pool.values) {
                closeHolderSafely(holder, true)
            }
            pool.clear()
            Log.i(TAG, "Todos los FileChannels cerrados limpiamente.")
        }
    }

    /**
     * Returns an open holder for the same path, or null if the file is missing or opening throws.
     * It tries a lock-free lookup first, then checks again under the pool monitor before opening.
     */
    private fun getOrCreateHolder(fileId: Int, path: String): ChannelHolder? {
        val existing = pool[fileId]
        if (existing != null && !existing.isClosed && existing.path == path) {
            return existing
        }

        synchronized(pool) {
            val stableHolder = pool[fileId]
            if (stableHolder != null && !stableHolder.isClosed && stableHolder.path == path) {
                return stableHolder
            }

            // A stale holder, either closed or for another path, is force-closed and removed
            // before the new stream is opened.
            if (stableHolder != null) {
                closeHolderSafely(stableHolder, true)
                pool.remove(fileId)
            }

            try {
                val file = File(path)
                if (!file.exists() || !file.isFile) return null

                val fis = FileInputStream(file)
                val newChannel = fis.channel
                val newHolder = ChannelHolder(
                    fileId = fileId,
                    path = path,
                    fis = fis,
                    channel = newChannel
                )
                pool[fileId] = newHolder
                Log.i(TAG, "FileChannel abierto con éxito para fileId=$fileId en '$path'")
                return newHolder
            } catch (e: Exception) {
                Log.w(TAG, "Fallo al abrir FileChannel para fileId=$fileId en '$path': ${e.message}")
                totalErrors.incrementAndGet()
                return null
            }
        }
    }

    private fun closeHolderSafely(holder: ChannelHolder, force: Boolean) {
        holder.lock.withLock {
            // The check-and-set under the holder lock lets only the first caller go on to close
            // the channel.
            if (holder.isClosed) return
            holder.isClosed = true
        }

        // Deferred close polls every 50 ms up to 20 times, about one second, then closes even if
        // readers remain.
        if (holder.activeReaders.get() > 0 && !force) {
            // Readers still active: wait briefly for them before closing.
            val scope = CoroutineScope(Dispatchers.IO)
            scope.launch {
                var loops = 0
                while (holder.activeReaders.get() > 0 && loops < 20) {
                    delay(50)
                    loops++
                }
                try {
                    holder.channel.close()
                    holder.fis.close()
                    Log.i(TAG, "FileChannel cerrado de forma diferida para fileId=${holder.fileId}")
                } catch (e: Exception) {
                    Log.w(TAG, "Excepción cerrando FileChannel diferido fileId=${holder.fileId}: ${e.message}")
                }
            }
        } else {
            try {
                holder.channel.close()
                holder.fis.close()
                Log.i(TAG, "FileChannel cerrado limpiamente para fileId=${holder.fileId}")
            } catch (e: Exception) {
                Log.w(TAG, "Excepción cerrando FileChannel fileId=${holder.fileId}: ${e.message}")
            }
        }
    }

    fun read(fileId: Int, path: String, position: Long, bytes: ByteArray, offset: Int, length: Int): Int {
        // A zero or negative length returns 0, while an offset and length that fall outside bytes
        // return -1.
        if (length <= 0 || position < 0) return 0
        if (offset < 0 || offset + length > bytes.size) return -1

        val file = File(path)
        if (!file.exists() || !file.isFile) {
            Log.d(TAG, "read($fileId): archivo físico no existe o no es regular en '$path'")
            return -1
        }

        val currentLength = file.length()
        // A length of 0 skips this check. Example: a 1000-byte file with position 900 and length
        // 200 needs 1100 bytes, so the call returns -1.
        if (currentLength >= 1L && currentLength < (position + length)) {
            Log.d(TAG, "read($fileId): longitud en disco ($currentLength B) no alcanza la posición inicial ($position B)")
            return -1
        }

        val holder = getOrCreateHolder(fileId, path) ?: return -1
        // Counted before the isClosed check so that a deferred close waits for this read.
        holder.activeReaders.incrementAndGet()
        try {
            if (holder.isClosed) {
                totalResyncs.incrementAndGet()
                pool.remove(fileId, holder)
                return -1
            }

            val byteBuffer = ByteBuffer.wrap(bytes, offset, length)
            var totalReadBytes = 0

            while (byteBuffer.hasRemaining()) {
                val filePos = position + totalReadBytes
                val readCount = try {
                    // The positional read leaves the channel's own position unchanged, so
                    // concurrent readers on one holder do not disturb each other.
                    holder.channel.read(byteBuffer, filePos)
                } catch (e: Exception) {
                    Log.w(TAG, "Error leyendo FileChannel fileId=$fileId en pos=$filePos: ${e.message}")
                    totalErrors.incrementAndGet()
                    // If some bytes were already read, that partial count is returned instead of
                    // -1.
                    return if (totalReadBytes > 0) totalReadBytes else -1
                }

                // A result of -1 at end of file, or 0, stops the loop, so the return value can be
                // shorter than length.
                if (readCount <= 0) break
                totalReadBytes += readCount
            }

            if (totalReadBytes > 0) {
                totalFileChannelReads.incrementAndGet()
                totalFileChannelBytes.addAndGet(totalReadBytes.toLong())
            }
            return totalReadBytes
        } finally {
            holder.activeReaders.decrementAndGet()
        }
    }

    /**
     * Removes the holder and force-closes it whatever its sessionRefCount.
     */
    fun invalidate(fileId: Int) {
        totalResyncs.incrementAndGet()
        val holder = pool.remove(fileId)
        if (holder != null) {
            closeHolderSafely(holder, true)
        }
    }

    fun getRefCount(fileId: Int): Int {
        return pool[fileId]?.sessionRefCount?.get() ?: 0
    }

    fun getOpenChannelsCount(): Int {
        return pool.size
    }

    fun resetMetrics() {
        totalFileChannelReads.set(0)
        totalFileChannelBytes.set(0)
        totalResyncs.set(0)
        totalFallbacks.set(0)
        totalErrors.set(0)
    }
}
