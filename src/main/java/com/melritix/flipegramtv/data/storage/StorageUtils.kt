package com.melritix.flipegramtv.data.storage

import android.content.Context
import android.os.Environment
import android.util.Log

import java.io.File
import java.util.Locale

object StorageUtils {
    private const val TAG = "StorageUtils"

    // 450 MB = 450 * 1024 * 1024 bytes = 471,859,200 bytes
    const val SAFETY_MARGIN_BYTES: Long = 471859200L

    data class StorageUnit(
        val dir: File,
        val usableSpace: Long,
        val isUsbOtg: Boolean,
        val displayName: String
    )

    /**
     * Returns 1 GB instead of 0 if detection fails, so callers still get a positive figure.
     */
    fun getActiveStorageFreeBytes(context: Context): Long {
        return try {
            val mediaDir = getBestMediaDirectory(context)
            mediaDir.usableSpace
        } catch (e: Exception) {
            1024L * 1024L * 1024L // Fallback de 1 GB
        }
    }

    /**
     * Busca todos los almacenamientos disponibles en el sistema (internos y externos/USB)
     * y devuelve el directorio del que tiene más espacio libre.
     */
    fun getBestMediaDirectory(context: Context): File {
        val storages = mutableListOf<StorageUnit>()

        // 1. Memoria Interna Privada (siempre disponible e interna)
        val internalDir = File(context.filesDir, "tdlib")
        if (!internalDir.exists()) internalDir.mkdirs()
        storages.add(
            StorageUnit(
                dir = internalDir,
                usableSpace = internalDir.usableSpace,
                isUsbOtg = false,
                displayName = "Memoria Interna"
            )
        )

        // 2. Recorrer los directorios de caché externos
        try {
            val externalCacheDirs = context.externalCacheDirs
            if (externalCacheDirs != null) {
                // Unmounted volumes appear as null entries. The index counts only the remaining
                // ones, and every index above 0 is treated as removable.
                for ((index, baseCache) in externalCacheDirs.filterNotNull().withIndex()) {
                    // Asegurarse de que el directorio exista
                    if (baseCache.exists() || baseCache.mkdirs()) {
                        if (baseCache.canWrite()) {
                            // Determinar si es removible / extraíble
                            val isRemovableOrUsb = try {
                                // This throws for a path that is not on a known volume, and then
                                // the index decides alone.
                                Environment.isExternalStorageRemovable(baseCache) || index > 0
                            } catch (e: Exception) {
                                index > 0
                            }
                            
                            val mediaDir = File(baseCache, "tdlib_media")
                            // A failed mkdirs is ignored, and a directory that does not exist
                            // reports 0 usable bytes.
                            if (!mediaDir.exists()) mediaDir.mkdirs()
                            
                            storages.add(
                                StorageUnit(
                                    dir = mediaDir,
                                    usableSpace = mediaDir.usableSpace,
                                    isUsbOtg = isRemovableOrUsb,
                                    displayName = if (isRemovableOrUsb) "Memoria USB OTG ($index)" else "Almacenamiento Compartido"
                                )
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error detectando unidades externas en externalCacheDirs: ${e.message}")
        }

        // 3. Seleccionar el almacenamiento con mayor espacio libre disponible
        val best = storages.maxByOrNull { it.usableSpace } ?: storages.first()
        Log.i(TAG, "Unidad de almacenamiento optima seleccionada: ${best.displayName} [${best.dir.absolutePath}] con ${best.usableSpace / (1024L * 1024L)} MB libres")
        return best.dir
    }

    /**
     * Evalúa si un directorio específico de transferencia está ubicado fuera de la memoria interna de la app
     */
    fun isExternalUsbDirectory(file: File, context: Context): Boolean {
        val internalPath = context.filesDir.absolutePath
        val targetPath = file.absolutePath
        // Si la ruta absoluta NO comienza con la ruta interna de la app, significa que está fuera y es external/USB
        return !targetPath.startsWith(internalPath, ignoreCase = false)
    }

    /**
     * Formatea bytes a unidades legibles (GB / MB / KB)
     */
    fun formatBytes(bytes: Long): String {
        // Examples: 1,572,864 bytes gives "1.5 MB", 471,859,200 gives "450.0 MB", and
        // 1,073,741,824 gives "1.00 GB". Locale.US always uses a dot, and values below 1 MB,
        // negatives included, are shown in KB.
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        return when {
            gb >= 1.0 -> String.format(Locale.US, "%.2f GB", gb)
            mb >= 1.0 -> String.format(Locale.US, "%.1f MB", mb)
            else -> String.format(Locale.US, "%.1f KB", kb)
        }
    }
}
