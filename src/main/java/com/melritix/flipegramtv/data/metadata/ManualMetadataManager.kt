package com.melritix.flipegramtv.data.metadata

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.melritix.flipegramtv.data.model.MediaItem
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

/**
 * Gestor de Overrides Manuales de Metadatos.
 * Maneja el almacenamiento persistente (SharedPreferences), caché en RAM, aplicación de las
 * correcciones a objetos MediaItem y eliminación de overrides.
 */
object ManualMetadataManager {

    private const val PREFS_NAME = "manual_metadata_overrides"
    private const val TAG = "ManualMetadataManager"

    private var prefs: SharedPreferences? = null
    private val gson = Gson()

    // Caché en RAM: itemId -> Override
    private val memoryCache = ConcurrentHashMap<String, ManualMetadataOverride>()

    /**
     * Inicializa el gestor de correcciones manuales.
     */
    fun init(context: Context) {
        // Repeated calls are ignored once prefs is set, so the cache is loaded from disk only
        // once.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            loadCache()
        }
    }

    /**
     * Before init, a call without a context gets null here, so callers return false or null
     * instead of throwing.
     */
    private fun getPrefs(context: Context? = null): SharedPreferences? {
        if (prefs == null && context != null) {
            init(context)
        }
        return prefs
    }

    private fun loadCache() {
        prefs?.let { p ->
            try {
                val allEntries = p.all
                for ((key, value) in allEntries) {
                    // Each key is an item id. Non-string or empty values are skipped, and a single
                    // unparseable entry is logged without stopping the rest from loading.
                    if (value is String && value.isNotEmpty()) {
                        try {
                            val override = gson.fromJson(value, ManualMetadataOverride::class.java)
                            if (override != null) {
                                memoryCache[key] = override
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, "Error deserializando metadata override para key '$key': ${e.message}")
                        }
                    }
                }
                Log.i(TAG, "Cargados ${memoryCache.size} overrides manuales de metadatos en caché L1.")
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando overrides de SharedPreferences: ${e.message}")
            }
        }
    }

    /**
     * Verifica si el ítem posee una corrección manual de metadatos.
     */
    fun hasOverride(id: String, context: Context? = null): Boolean {
        if (id.isBlank()) return false
        if (memoryCache.containsKey(id)) return true

        // This checks only that the key exists. A stored value that fails to parse still reports
        // true here, while getOverride returns null for it.
        return getPrefs(context)?.contains(id) ?: false
    }

    /**
     * Obtiene el override manual guardado para un ID específico.
     */
    fun getOverride(id: String, context: Context? = null): ManualMetadataOverride? {
        if (id.isBlank()) return null

        // 1. Consultar en caché RAM L1
        memoryCache[id]?.let { return it }

        // 2. Consultar SharedPreferences si está vacío en RAM
        val p = getPrefs(context) ?: return null
        val jsonStr = p.getString(id, null) ?: return null

        return try {
            val override = gson.fromJson(jsonStr, ManualMetadataOverride::class.java)
            if (override != null) {
                memoryCache[id] = override
            }
            override
        } catch (e: Exception) {
            Log.e(TAG, "Error deserializando override para '$id': ${e.message}")
            null
        }
    }

    /**
     * Guarda permanentemente una corrección manual de metadatos.
     */
    fun saveOverride(override: ManualMetadataOverride, context: Context? = null): Boolean {
        if (override.itemId.isBlank()) return false
        val p = getPrefs(context) ?: return false

        val jsonStr = gson.toJson(override)
        // commit() writes synchronously, and the RAM cache is updated only after the disk write
        // succeeds, so the cache never holds an override that was not persisted.
        val success = p.edit().putString(override.itemId, jsonStr).commit()
        if (success) {
            memoryCache[override.itemId] = override
            Log.i(TAG, "Override de metadatos guardado exitosamente para itemId='${override.itemId}': title='${override.title}'")
        } else {
            Log.e(TAG, "Error al escribir en disco el override de metadatos para '${override.itemId}'")
        }
        return success
    }

    /**
     * Elimina la corrección manual de metadatos guardada para un ítem.
     */
    fun removeOverride(id: String, context: Context? = null): Boolean {
        if (id.isBlank()) return false
        val p = getPrefs(context) ?: return false

        val success = p.edit().remove(id).commit()
        if (success) {
            // The cache entry is dropped only after a successful write, so a failed removal leaves
            // the cache matching what is on disk.
            memoryCache.remove(id)
            Log.i(TAG, "Override de metadatos eliminado para itemId='$id'")
        }
        return success
    }

    /**
     * Aplica los overrides manuales guardados (si existen) a un objeto de [MediaItem].
     * Si no hay override, devuelve el [item] original sin alteraciones.
     */
    fun applyOverride(item: MediaItem, context: Context? = null): MediaItem {
        val ov = getOverride(item.id, context) ?: return item

        // Empty strings and non-positive numbers in the override keep the item's own value, so an
        // override can never clear a field. The exception is isSeries, which always comes from the
        // override, and logoUrl, which falls back only when the override holds null.
        return item.copy(
            title = ov.title.ifEmpty { item.title },
            overview = ov.overview.ifEmpty { item.overview },
            posterUrl = ov.posterUrl.ifEmpty { item.posterUrl },
            backdropUrl = ov.backdropUrl.ifEmpty { item.backdropUrl },
            releaseYear = ov.releaseYear.ifEmpty { item.releaseYear },
            rating = if (ov.rating > 0.0) ov.rating else item.rating,
            genres = ov.genres.ifEmpty { item.genres },
            durationText = ov.durationText.ifEmpty { item.durationText },
            durationMs = if (ov.durationMs > 0L) ov.durationMs else item.durationMs,
            isSeries = ov.isSeries,
            director = ov.director.ifEmpty { item.director },
            cast = ov.cast.ifEmpty { item.cast },
            logoUrl = ov.logoUrl ?: item.logoUrl
        )
    }
}
