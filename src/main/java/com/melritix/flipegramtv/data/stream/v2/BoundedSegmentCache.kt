package com.melritix.flipegramtv.data.stream.v2

import android.content.Context
import android.util.Log
import android.util.LruCache
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.abs

/**
 * Motor de caché jerárquica de dos niveles (L1 RAM / L2 Disco) para el buffer de streams.
 * - L1: Memoria RAM rápida (LruCache) de ~48MB.
 * - L2: Almacenamiento físico en disco de ~128MB.
 */
class BoundedSegmentCache(
    private val context: Context,
    val maxDiskCacheBytes: Long = 128L * 1024L * 1024L,
    val maxRamCacheBytes: Long = 48L * 1024L * 1024L // 48 MB reservados para buffer en vuelo rápido
) {
    companion object {
        private const val TAG = "BoundedSegmentCache"
        private const val CACHE_SUBDIR = "stream_v2_cache"
    }

    val appContext: Context
        get() = context.applicationContext

    val cacheDir: File by lazy {
        File(context.cacheDir, CACHE_SUBDIR).apply {
            if (!exists()) mkdirs()
        }
    }

    @Volatile
    private var lastMetricsRef: StreamingMetrics? = null

    @Volatile
    var lastCursorSegment: Long = 0

    // L1 Cache: Caché en Memoria RAM calculada por el tamaño de los arrays de bytes (en bytes)
    private val ramCache = object : LruCache<String, ByteArray>(maxRamCacheBytes.toInt()) {
        // Sizing entries by array length makes the LruCache limit a byte count.
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
        override fun entryRemoved(evicted: Boolean, key: String?, oldValue: ByteArray?, newValue: ByteArray?) {
            if (evicted && oldValue != null && key != null) {
                Log.d(TAG, "Segmento RAM expulsado por LRU: $key (${oldValue.size / 1024} KB)")
                // Keys look like "7_120", so the text after the last underscore is the segment
                // index. The logged value is its distance from lastCursorSegment: with the cursor
                // at 100, that is 20. It is -1 when the suffix does not parse.
                lastMetricsRef?.logL1Evict(key, lastCursorSegment, key.substringAfterLast("_").toLongOrNull()?.let { abs(it - lastCursorSegment) } ?: -1)
            }
        }
    }

    // Contador de uso de espacio en disco en memoria RAM para evitar listar archivos constantemente
    private val diskUsageBytes = AtomicLong(0L)

    // Bloqueador concurrente: ReadWrite permite lecturas simultáneas asíncronas coincidiendo con descargas en paralelo
    private val diskRwLock = ReentrantReadWriteLock()

    init {
        // PURGA INICIAL: Limpiar archivos residuales temporales (.tmp.) y calcular caché existente
        try {
            if (!cacheDir.exists()) cacheDir.mkdirs()
            
            // 1. Eliminar inmediatamente todos los archivos temporales abandonados de sesiones previas
            cacheDir.listFiles { file -> file.isFile && file.name.contains(".tmp") }?.forEach {
                try {
                    it.delete()
                    Log.d(TAG, "Archivo temporal huérfano purgado al iniciar: ${it.name}")
                } catch (e: Exception) {
                    // Ignorar
                }
            }
            
            // 2. Calcular uso de disco de segmentos válidos (.part)
            val files = cacheDir.listFiles { file -> file.isFile && file.name.endsWith(".part") }
            val currentUsage = files?.sumOf { it.length() } ?: 0L
            // The counter starts from the sum of surviving .part files; if the scan throws it
            // stays at zero.
            diskUsageBytes.set(currentUsage)
            Log.d(TAG, "BoundedSegmentCache inicializado. Uso de disco inicial: ${currentUsage / (1024 * 1024)} MB")
        } catch (e: Exception) {
            Log.e(TAG, "Error escaneando cache inicial: ${e.message}")
        }
    }

    private fun getCacheKey(streamId: Int, segmentIndex: Long): String = "${streamId}_$segmentIndex"

    private fun getSegmentFile(streamId: Int, segmentIndex: Long): File {
        return File(cacheDir, "seg_${streamId}_${segmentIndex}.part")
    }

    /**
     * Intenta obtener los bytes del segmento de caché (RAM primero, luego Disco).
     */
    fun get(streamId: Int, segmentIndex: Long, metrics: StreamingMetrics? = null): ByteArray? {
        // The last metrics instance is kept so the LruCache eviction callback, which has no
        // metrics parameter, can still report.
        if (metrics != null) lastMetricsRef = metrics
        val key = getCacheKey(streamId, segmentIndex)

        // 1. Verificar L1 (RAM) - Respuesta inmediata
        val ramBytes = ramCache.get(key)
        if (ramBytes != null) {
            metrics?.recordCacheHit(true)
            metrics?.updateStorageUsage(ramCache.size().toLong(), diskUsageBytes.get())
            return ramBytes
        }

        // 2. Verificar L2 (Disco) - Lectura concurrente bajo lock de lectura
        val startTimeMs = System.currentTimeMillis()
        val fileBytes: ByteArray? = diskRwLock.read {
            val file = getSegmentFile(streamId, segmentIndex)
            // Zero-length files are treated as absent, here and in contains and getCacheLocation.
            if (file.exists() && file.length() > 0) {
                try {
                    val b = ByteArray(file.length().toInt())
                    FileInputStream(file).use { fis ->
                        var offset = 0
                        var read = 0
                        // Looping is needed because one read call may return fewer bytes than
                        // requested.
                        while (offset < b.size && fis.read(b, offset, b.size - offset).also { read = it } > 0) {
                            offset += read
                        }
                    }
                    // Actualizar marca de tiempo para desalojo LRU en disco
                    file.setLastModified(System.currentTimeMillis())
                    b
                } catch (e: Exception) {
                    Log.w(TAG, "Error leyendo segmento de disco $key: ${e.message}")
                    null
                }
            } else null
        }

        if (fileBytes != null) {
            // Hit en Disco: Restaurar inmediatamente al nivel de RAM para acelerar ráfagas rápidas
            ramCache.put(key, fileBytes)
            val elapsed = System.currentTimeMillis() - startTimeMs
            metrics?.logL2("HIT", segmentIndex, elapsed)
            metrics?.recordCacheHit(false)
            metrics?.updateStorageUsage(ramCache.size().toLong(), diskUsageBytes.get())
            return fileBytes
        }

        val elapsed = System.currentTimeMillis() - startTimeMs
        metrics?.logL2("MISS", segmentIndex, elapsed)
        metrics?.recordCacheMiss()
        metrics?.updateStorageUsage(ramCache.size().toLong(), diskUsageBytes.get())
        return null
    }

    /**
     * Guarda atómicamente bytes en el caché L1 (RAM) y L2 (Disco).
     */
    fun put(streamId: Int, segmentIndex: Long, bytes: ByteArray, metrics: StreamingMetrics? = null) {
        if (metrics != null) lastMetricsRef = metrics
        val key = getCacheKey(streamId, segmentIndex)

        // 1. Insertar en L1 (RAM) inmediatamente
        ramCache.put(key, bytes)

        // 2. Persistir en L2 (Disco) de forma atómica usando escritura en archivo temporal
        val startTimeMs = System.currentTimeMillis()
        metrics?.logL2("WRITE_START", segmentIndex, 0)

        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val targetFile = getSegmentFile(streamId, segmentIndex)
        // The nanoTime suffix gives concurrent puts of the same segment distinct temp files. The
        // ".tmp" marker lets init purge leftovers, and because the name does not end in ".part"
        // the file is left out of usage sums.
        val tmpFile = File(cacheDir, "seg_${streamId}_${segmentIndex}.tmp.${System.nanoTime()}")

        try {
            // The file is written outside the lock, so readers are not blocked during the I/O.
            // Only the swap into place takes the write lock, so readers never see a half-written
            // .part file.
            FileOutputStream(tmpFile).use { fos ->
                fos.write(bytes)
                fos.flush()
            }

            diskRwLock.write {
                // The old size is read before deleting, so overwriting a segment adjusts the
                // counter by the difference. Replacing 2 MB with 3 MB adds 1 MB, not 3.
                val oldFileSize = if (targetFile.exists()) targetFile.length() else 0L
                if (targetFile.exists()) targetFile.delete()
                tmpFile.renameTo(targetFile) // Operación atómica en Android / Unix

                targetFile.setLastModified(System.currentTimeMillis())
                val newFileSize = targetFile.length()
                diskUsageBytes.addAndGet(newFileSize - oldFileSize)

                val elapsed = System.currentTimeMillis() - startTimeMs
                metrics?.logL2("WRITE_COMPLETE", segmentIndex, elapsed)
                
                // Dentro del lock de escritura: aplicar el límite de disco
                enforceDiskLimit(metrics)
            }
        } catch (e: IOException) {
            Log.e(TAG, "Error escribiendo segmento en disco $key: ${e.message}")
            if (tmpFile.exists()) {
                try { tmpFile.delete() } catch (_: Exception) {}
            }
        }
        
        metrics?.updateStorageUsage(ramCache.size().toLong(), diskUsageBytes.get())
    }

    /**
     * Verifica de forma rápida si existe el segmento en caché (RAM o Disco).
     */
    fun contains(streamId: Int, segmentIndex: Long): Boolean {
        val key = getCacheKey(streamId, segmentIndex)
        // LruCache.get also marks the entry as most recently used, so this check affects L1
        // eviction order.
        if (ramCache.get(key) != null) return true

        return diskRwLock.read {
            val file = getSegmentFile(streamId, segmentIndex)
            file.exists() && file.length() > 0
        }
    }

    /**
     * Resuelve la ubicación físico-lógica del segmento de caché para logs estructurados de Logcat
     */
    fun getCacheLocation(streamId: Int, segmentIndex: Long): String {
        val key = getCacheKey(streamId, segmentIndex)
        if (ramCache.get(key) != null) return "RAM"

        return diskRwLock.read {
            val file = getSegmentFile(streamId, segmentIndex)
            if (file.exists() && file.length() > 0) "DISK" else "MISS"
        }
    }

    /**
     * Limpia el caché. Si [streamId] se proporciona, borra solo los segmentos de esa cuenta/stream.
     */
    fun clear(streamId: Int? = null) {
        diskRwLock.write {
            if (streamId != null) {
                val prefix = "seg_${streamId}_"
                cacheDir.listFiles { f -> f.name.startsWith(prefix) }?.forEach { file ->
                    val index = file.name.removePrefix(prefix).substringBefore(".").toLongOrNull()
                    if (index != null) {
                        ramCache.remove(getCacheKey(streamId, index))
                    }
                    val isPartSegment = file.name.endsWith(".part")
                    val size = file.length()
                    if (file.delete()) {
                        if (isPartSegment) diskUsageBytes.addAndGet(-size)
                    }
                }
            } else {
                ramCache.evictAll()
                cacheDir.listFiles()?.forEach { file ->
                    val size = file.length()
                    val isPartSegment = file.name.endsWith(".part")
                    if (file.delete()) {
                        if (isPartSegment) diskUsageBytes.addAndGet(-size)
                    }
                }
                // The counter is forced to zero even if some deletes failed; enforceDiskLimit
                // resyncs it from disk later.
                diskUsageBytes.set(0L)
            }
        }
    }

    /**
     * Purga exclusivamente la memoria RAM_L1 liberando inmediatamente todos los segmentos activos
     * en memoria LruCache. Mantiene los archivos físicos intactos en disco_L2.
     */
    fun evictRamCacheOnly() {
        ramCache.evictAll()
        Log.i(TAG, "evictRamCacheOnly: Memoria RAM L1 liberada completamente. Cache en disco intacta.")
    }


    /**
     * Purga los segmentos más antiguos (LRU por lastModified) si el espacio en disco excede el límite.
     */
    private fun enforceDiskLimit(metrics: StreamingMetrics?) {
        // The cheap counter check avoids listing files on every put. Only when it exceeds the
        // limit is the directory scanned and the counter resynced from real sizes.
        if (diskUsageBytes.get() <= maxDiskCacheBytes) return

        // Ya estamos dentro del lock de escritura, escaneamos los archivos físicos reales
        val files = cacheDir.listFiles { f -> f.isFile && f.name.endsWith(".part") } ?: return
        val actualSize = files.sumOf { it.length() }
        diskUsageBytes.set(actualSize) // Corregir desfase si lo hubiera

        if (actualSize <= maxDiskCacheBytes) return

        Log.i(TAG, "Caché de disco superó límite (${actualSize / (1024 * 1024)} MB > ${maxDiskCacheBytes / (1024 * 1024)} MB). Iniciando desalojo LRU...")
        
        // Ordenar archivos por lastModified ascendente (más antiguos primero)
        val sortedFiles = files.sortedBy { it.lastModified() }
        var currentSize = actualSize
        var totalRemoved = 0L

        // Meta: bajar a un 80% del límite para tener margen de seguridad
        val target = (maxDiskCacheBytes * 0.8).toLong()

        for (file in sortedFiles) {
            if (currentSize <= target) break
            
            val size = file.length()
            val name = file.name
            // Sizes are subtracted only when the delete succeeds. RAM copies are not removed here,
            // so get can still return an evicted segment from L1.
            if (file.delete()) {
                currentSize -= size
                totalRemoved += size
                diskUsageBytes.addAndGet(-size)
                metrics?.recordEviction(size)
                Log.d(TAG, "LRU Evicted: $name (${size / 1024} KB)")
            }
        }
        Log.i(TAG, "LRU Desalojo completado. Total liberado: ${totalRemoved / (1024 * 1024)} MB. Tamaño actual en disco: ${currentSize / (1024 * 1024)} MB")
    }

    fun getCacheDirectory(): File = cacheDir
    fun getCurrentRamUsageBytes(): Long = ramCache.size().toLong()
    fun getCurrentDiskUsageBytes(): Long = diskUsageBytes.get()
}
