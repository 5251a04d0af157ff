package com.melritix.flipegramtv.data.stream.v2.multipart

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.withLock
import kotlin.concurrent.write

/**
 * Two-level cache of segment bytes keyed by URL and byte offset: an LRU map in RAM in front of one
 * file per segment on disk.
 */
class MultipartSegmentCache(
    val cacheDir: File,
    val maxDiskCacheBytes: Long = 96L * 1024 * 1024, // 96MB en disco
    val maxRamCacheBytes: Long = 8L * 1024 * 1024 // 8MB en RAM
) {
    private val ramLock = Any()
    private var currentRamBytes = 0L
    
    // LinkedHashMap en modo de acceso (accessOrder = true)
    private val ramMap = object : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>): Boolean {
            // Called from ramMap.put, before putRam has counted the new entry's bytes; putRam does
            // the size-based trimming itself.
            return currentRamBytes > maxRamCacheBytes
        }
    }

    // Seguimiento del uso de disco atómico en bytes
    private val diskUsageBytes = AtomicLong(0L)
    
    // Lock para gestionar acceso concurrente al cache en disco
    private val diskRwLock = ReentrantReadWriteLock()

    private fun cacheKey(segmentUrl: String, offset: Long): String {
        return "${segmentUrl}_seg_${offset}"
    }

    constructor(
        context: Context,
        maxDiskCacheBytes: Long = 96L * 1024 * 1024,
        maxRamCacheBytes: Long = 8L * 1024 * 1024
    ) : this(
        cacheDir = File(context.cacheDir, CACHE_SUBDIR),
        maxDiskCacheBytes = maxDiskCacheBytes,
        maxRamCacheBytes = maxRamCacheBytes
    )

    init {
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            // Limpiar temporales huérfanos en disco al iniciar y calcular el uso de disco actual
            var total = 0L
            // Matches the "….tmp.<nanoTime>" names left behind by writes interrupted before their
            // rename.
            cacheDir.listFiles { f -> f.isFile && f.name.contains(".tmp") }?.forEach {
                try {
                    it.delete()
                } catch (_: Exception) {
                }
            }
            // Only finished ".part" files count towards disk usage; temporary files never do.
            cacheDir.listFiles { f -> f.isFile && f.name.endsWith(".part") }?.forEach {
                total += it.length()
            }
            diskUsageBytes.set(total)
        } catch (_: Exception) {
        }
    }

    private fun segmentFileKey(segmentUrl: String): String {
        // Hashing gives a fixed 64-character hex name that is safe in a file name whatever
        // characters the URL holds, and the same URL always yields the same name.
        val digest = MessageDigest.getInstance("SHA-256").digest(segmentUrl.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun segmentFile(segmentUrl: String, offset: Long): File {
        return File(cacheDir, "seg_${segmentFileKey(segmentUrl)}_$offset.part")
    }

    /**
     * Retorna el array de bytes si está en RAM o Disco.
     */
    fun get(segmentUrl: String, offset: Long): ByteArray? {
        val key = cacheKey(segmentUrl, offset)
        // 1. Caché RAM
        val ramData = synchronized(ramLock) {
            ramMap[key]
        }
        if (ramData != null) return ramData

        // 2. Caché Disco
        val file = segmentFile(segmentUrl, offset)
        val readLock = diskRwLock.readLock()
        val diskData = readLock.withLock {
            if (!file.exists() || file.length() <= 0) {
                null
            } else {
                try {
                    // Assumes a segment file is smaller than Int.MAX_VALUE bytes.
                    val length = file.length().toInt()
                    val data = ByteArray(length)
                    var totalRead = 0
                    FileInputStream(file).use { input ->
                        while (totalRead < length) {
                            val read = input.read(data, totalRead, length - totalRead)
                            if (read > 0) {
                                totalRead += read
                            } else {
                                break
                            }
                        }
                    }
                    // Actualizar timestamp para la lógica de eliminación LRU basada en disco
                    file.setLastModified(System.currentTimeMillis())
                    data
                } catch (_: Exception) {
                    null
                }
            }
        }
        if (diskData != null) {
            // Promover a la caché RAM
            putRam(key, diskData)
            return diskData
        }
        return null
    }

    /**
     * Retorna el uso de bytes actual en disco.
     */
    fun getCurrentDiskUsageBytes(): Long {
        return diskUsageBytes.get()
    }

    /**
     * Guarda los bytes en caché.
     */
    fun put(segmentUrl: String, offset: Long, data: ByteArray) {
        val key = cacheKey(segmentUrl, offset)
        
        // 1. Poner en RAM
        putRam(key, data)

        // 2. Poner en Disco
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        val targetFile = segmentFile(segmentUrl, offset)
        // The nanoTime suffix keeps two concurrent puts of the same segment from writing into the
        // same temporary file.
        val uniqueTmpName = "seg_${segmentFileKey(segmentUrl)}_$offset.tmp.${System.nanoTime()}"
        val tmpFile = File(cacheDir, uniqueTmpName)

        try {
            // Escribir en archivo temporal
            FileOutputStream(tmpFile).use { fos ->
                fos.write(data)
                fos.flush()
            }

            // Adquirir Bloqueo de Escritura para mover el archivo y rastrear el uso de disco
            diskRwLock.write {
                // The old size is read before deleting so the usage delta is right: replacing a
                // 300 KB file with 500 KB adds 200 KB.
                val oldFileSize = if (targetFile.exists()) targetFile.length() else 0L
                if (targetFile.exists()) {
                    targetFile.delete()
                }
                tmpFile.renameTo(targetFile)
                targetFile.setLastModified(System.currentTimeMillis())
                
                // Actualizar uso atómico de disco
                val newFileSize = targetFile.length()
                diskUsageBytes.addAndGet(newFileSize - oldFileSize)
                
                // Hacer cumplir el límite de caché en disco
                enforceDiskLimit()
            }
        } catch (e: IOException) {
            if (tmpFile.exists()) {
                try {
                    tmpFile.delete()
                } catch (_: Exception) {}
            }
        }
    }

    private fun putRam(key: String, data: ByteArray) {
        synchronized(ramLock) {
            val existing = ramMap.put(key, data)
            // Net change: replacing a 100-byte entry with 150 bytes adds 50.
            currentRamBytes += data.size
            if (existing != null) {
                currentRamBytes -= existing.size
            }
            // Hacer cumplir el límite de caché RAM
            while (currentRamBytes > maxRamCacheBytes && ramMap.isNotEmpty()) {
                val eldestEntry = ramMap.entries.iterator().next()
                currentRamBytes -= eldestEntry.value.size
                ramMap.remove(eldestEntry.key)
            }
        }
    }

    private fun enforceDiskLimit() {
        // Solo ejecutar si se supera el límite de disco
        if (diskUsageBytes.get() <= maxDiskCacheBytes) return

        val dirFiles = cacheDir.listFiles { f -> f.isFile && f.name.endsWith(".part") } ?: return
        val sortedFiles = dirFiles.sortedBy { it.lastModified() }

        // Eliminar los más antiguos hasta quedar por debajo del 85% del límite máximo
        val target = (maxDiskCacheBytes * 0.85).toLong()
        for (f in sortedFiles) {
            if (diskUsageBytes.get() <= target) break
            val size = f.length()
            if (f.delete()) {
                diskUsageBytes.addAndGet(-size)
            }
        }
    }

    /**
     * Elimina todos los segmentos en caché asociados a una URL específica.
     */
    fun clear(segmentUrl: String) {
        val prefix = "${segmentUrl}_seg_"
        synchronized(ramLock) {
            val iterator = ramMap.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.key.startsWith(prefix)) {
                    currentRamBytes -= entry.value.size
                    iterator.remove()
                }
            }
        }
        // Disk files are named by the URL hash, so the trailing underscore limits the match to
        // this URL's segments.
        val fileName = "seg_${segmentFileKey(segmentUrl)}_"
        diskRwLock.write {
            cacheDir.listFiles { f -> f.isFile && f.name.startsWith(fileName) }?.forEach { file ->
                val size = file.length()
                if (file.delete()) {
                    diskUsageBytes.addAndGet(-size)
                }
            }
        }
    }

    /**
     * Elimina todos los segmentos en caché.
     */
    fun clearAll() {
        synchronized(ramLock) {
            ramMap.clear()
            currentRamBytes = 0L
        }
        diskRwLock.write {
            cacheDir.listFiles()?.forEach { it.delete() }
            diskUsageBytes.set(0L)
        }
    }

    /**
     * Retorna el uso actual en bytes de los segmentos en RAM.
     */
    fun getCurrentRamUsageBytes(): Long {
        synchronized(ramLock) {
            return currentRamBytes
        }
    }

    companion object {
        private const val CACHE_SUBDIR = "stream_v2_multipart_cache"
    }
}
