/*
 * Stores a CatalogCache as a JSON file in the app's private files directory, doing all file work
 * on the IO dispatcher. saveCache turns the cache into JSON, writes it to a temporary file and
 * moves that file into place. loadCache parses the file back and replaces null fields with empty
 * values. clearCache deletes the file. Every method catches and logs exceptions, so a failed load
 * returns null and a failed save or clear returns normally.
 */
package com.melritix.flipegramtv.data.catalog

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogCacheManager(private val context: Context) {
    private val gson: Gson = GsonBuilder().create()

    companion object {
        private const val FILE_NAME = "catalog_cache.json"
        private const val TAG = "CatalogCacheManager"
    }

    /**
     * The getter makes a new File object on each access, but every one points to the same path.
     */
    private val cacheFile: File
        get() = File(context.filesDir, FILE_NAME)

    /**
     * When no cache file exists, nothing is deleted or logged.
     */
    suspend fun clearCache() = withContext(Dispatchers.IO) {
        try {
            if (cacheFile.exists()) {
                cacheFile.delete()
                Log.d(TAG, "Archivo de caché del catálogo eliminado.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error al eliminar caché del catálogo: ${e.message}", e)
        }
    }

    suspend fun loadCache(): CatalogCache? = withContext(Dispatchers.IO) {
        try {
            // A missing or zero-length file returns null before any parsing, so callers handle it
            // like having no cache.
            if (!cacheFile.exists() || cacheFile.length() == 0L) {
                Log.d(TAG, "No se encontró archivo de caché del catálogo o está vacío.")
                return@withContext null
            }

            val jsonString = cacheFile.reader(Charsets.UTF_8).use { it.readText() }
            val cache = gson.fromJson(jsonString, CatalogCache::class.java) ?: return@withContext null
            
            // Limpiar posibles valores nulos retornados por Gson (Gson no respeta valores por defecto de Kotlin)
            val cleanCache = cache.copy(
                channelLastMessageIds = cache.channelLastMessageIds ?: emptyMap(),
                categories = (cache.categories ?: emptyList()).mapNotNull { cat ->
                    cat?.copy(
                        id = cat.id ?: cat.title ?: "",
                        title = cat.title ?: "",
                        items = (cat.items ?: emptyList()).mapNotNull { item ->
                            item?.copy(
                                id = item.id ?: "",
                                title = item.title ?: "",
                                overview = item.overview ?: "",
                                posterUrl = item.posterUrl ?: "",
                                backdropUrl = item.backdropUrl ?: "",
                                releaseYear = item.releaseYear ?: "",
                                genres = item.genres ?: emptyList(),
                                durationText = item.durationText ?: "",
                                channelName = item.channelName ?: "",
                                videoStreamUrl = item.videoStreamUrl ?: "",
                                cast = item.cast ?: emptyList()
                            )
                        }
                    )
                }
            )
            
            Log.d(TAG, "Caché de catálogo cargada exitosamente: ${cleanCache.categories.size} categorías.")
            // mapNotNull drops null categories and items. A category id falls back to its title
            // and then to an empty string, so id null with title "Movies" gives id "Movies".
            cleanCache
        } catch (e: Exception) {
            // Read or parse errors also return null, the same result as a missing cache.
            Log.e(TAG, "Error al leer caché del catálogo: ${e.message}", e)
            null
        }
    }

    suspend fun saveCache(cache: CatalogCache) = withContext(Dispatchers.IO) {
        try {
            val jsonString = gson.toJson(cache)
            val tmpFile = File(context.filesDir, "catalog_cache.json.tmp")
            tmpFile.writeText(jsonString, Charsets.UTF_8)

            // The old file is removed first so the rename has no existing target.
            if (cacheFile.exists()) {
                cacheFile.delete()
            }

            // If the rename fails, the JSON is written straight to the final file and the
            // temporary file is deleted.
            if (!tmpFile.renameTo(cacheFile)) {
                cacheFile.writeText(jsonString, Charsets.UTF_8)
                tmpFile.delete()
            }
            Log.d(TAG, "Caché de catálogo guardada exitosamente: ${cache.categories.size} categorías, tamaño JSON: ${cacheFile.length()} bytes.")
        } catch (e: Exception) {
            // A failed save is only logged, and the previous file may already be gone.
            Log.e(TAG, "Error al guardar caché del catálogo: ${e.message}", e)
        }
    }
}
