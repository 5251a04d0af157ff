/*
 * Keeps manually assigned poster values in a private SharedPreferences file, keyed by a normalized
 * title with a "movie:", "serie:" or "saga:" prefix. For an item, the title is parsed, its content
 * type resolved and the result normalized into that key. An item lookup falls back to the series
 * key of the same clean title when that title matches a saga entry, and copies a hit under the
 * item's own key. The preferences handle lives in the object and is created by the first call that
 * passes a context; until then reads give null or false and writes fail.
 */
package com.melritix.flipegramtv.data.poster

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.SagasMetadataMap
import java.text.Normalizer

object ManualPosterManager {

    private const val PREFS_NAME = "manual_poster_overrides"
    private const val TAG = "ManualPosterManager"

    /**
     * Shared by every method; stays null until init runs or getPrefs receives a non-null context.
     */
    private var prefs: SharedPreferences? = null

    // Categorías únicas de contenido
    enum class ContentType {
        MOVIE, SERIES, SAGA
    }

    /**
     * Inicializa el sistema de persistencia local de SharedPreferences.
     */
    fun init(context: Context) {
        // Only the first call creates the handle, using the application context; later contexts
        // are ignored.
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }
    /**
     * Normalización robusta de los títulos para agrupar y unificar Single-Keys.
     */
    fun buildKey(
        title: String,
        isSeries: Boolean = false,
        isSaga: Boolean = false
    ): String {

        // Saga takes precedence when both flags are true.
        val prefix = when {

            isSaga -> "saga:"

            isSeries -> "serie:"

            else -> "movie:"
        }

        // NFD splits accented letters into a base letter plus combining marks, which the next step
        // strips: "Él Niño!" becomes "movie:el nino".
        val normalized = Normalizer.normalize(
            title.lowercase().trim(),
            Normalizer.Form.NFD
        )

        val withoutAccents = normalized.replace(
            "\\p{InCombiningDiacriticalMarks}+".toRegex(),
            ""
        )

        // Any other character, including non-Latin letters, turns into a space, so a title made
        // only of such characters yields the bare prefix.
        val clean = withoutAccents
            .replace(Regex("[^a-z0-9\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

        return prefix + clean
    }

    fun buildKeyForItem(item: MediaItem): String {

        val parsed = TitleParser.parse(item.title)

        // Parsed titles of two characters or fewer fall back to cleanMovieTitle on the raw title.
        val cleanTitle =
            if (parsed.cleanTitle.length > 2) parsed.cleanTitle
            else TitleParser.cleanMovieTitle(item.title)

        val contentType = resolveContentType(item, cleanTitle)

        return buildKey(
            title = cleanTitle,
            isSeries = contentType == ContentType.SERIES,
            isSaga = contentType == ContentType.SAGA
        )
    }

    fun resolveContentType(
        item: MediaItem,
        title: String
    ): ContentType {

        // Saga checks run first, so an item flagged as a series in a channel containing "Sagas"
        // (any case) resolves to SAGA.
        val isSaga =
            item.durationText == "Saga"
                    || item.channelName.contains("Sagas", true)
                    || SagasMetadataMap.findSaga(title) != null

        if (isSaga) {
            return ContentType.SAGA
        }

        val isSeries =
            item.isSeries
                    || item.durationText == "Serie"
                    || (item.isForumTopic && item.topicId != 0)
                    || item.channelName.contains("Series", true)

        if (isSeries) {
            return ContentType.SERIES
        }

        return ContentType.MOVIE
    }
    /**
     * Recupera una carátula manualmente asignada desde el diccionario local.
     */
    fun getManualPoster(key: String, context: Context? = null): String? {

        if (key.isBlank()) return null

        val p = getPrefs(context) ?: return null

        // A stored empty string is treated as no poster.
        return p.getString(key, null)
            ?.takeIf { it.isNotEmpty() }
    }
    /**
     * Recupera una carátula considerando Movies, Series y Sagas.
     * Maneja herencia saga -> serie mediante SagasMetadataMap.
     */
    fun getManualPosterForItem(
        item: MediaItem,
        context: Context? = null
    ): String? {

        val key = buildKeyForItem(item)

        val direct = getManualPoster(key, context)

        if (!direct.isNullOrEmpty()) {
            return direct
        }

        // Repeats the cleanup from buildKeyForItem so the fallback works on the same clean title.
        val parsed = TitleParser.parse(item.title)

        val cleanTitle =
            if (parsed.cleanTitle.length > 2) parsed.cleanTitle
            else TitleParser.cleanMovieTitle(item.title)

        // The saga match only gates the fallback; the inherited key is still built from
        // cleanTitle.
        val sagaEntry = SagasMetadataMap.findSaga(cleanTitle)

        if (sagaEntry != null) {

            // This series key is built from cleanTitle with buildKey. A hit is copied
            // under the item's own key, so later lookups take the direct path.
            val inherited =
                getManualPoster(
                    buildKey(cleanTitle, isSeries = true),
                    context
                )

            if (!inherited.isNullOrEmpty()) {

                // copiar automáticamente al key real
                setManualPoster(
                    key = key,
                    value = inherited,
                    context = context
                )

                return inherited
            }
        }

        return null
    }

    /**
     * Inserta o modifica una carátula manual de forma inmediata.
     */
    fun setManualPoster(
        key: String,
        value: String,
        context: Context? = null
    ): Boolean {
        // Blank keys or values are rejected, so this method never stores an empty poster.
        if (key.isBlank() || value.isBlank()) return false
        val p = getPrefs(context) ?: return false
        
        // Guardado síncrono con commit
        val success = p.edit().putString(key, value).commit()
        if (success) {
            Log.i(TAG, "Carátula manual guardada con éxito para '$key' -> $value")
        } else {
            Log.e(TAG, "Error persistiendo carátula manual para '$key'")
        }
        return success
    }
    /**
     * Verifica si existe una carátula manual guardada para la clave.
     */
    fun hasManualPoster(
        key: String,
        context: Context? = null
    ): Boolean {

        if (key.isBlank()) return false

        val p = getPrefs(context) ?: return false

        // A key holding an empty string counts as absent, matching getManualPoster.
        return p.contains(key) &&
                !p.getString(key, null).isNullOrEmpty()
    }

    fun removeManualPoster(
        key: String,
        context: Context? = null
    ): Boolean {

        if (key.isBlank()) return false

        val p = getPrefs(context) ?: return false

        // Returns the commit result.
        return p.edit().remove(key).commit()
    }

    private fun getPrefs(context: Context? = null): SharedPreferences? {
        // Lets any method with a context initialize the handle lazily.
        if (prefs == null && context != null) {
            init(context)
        }
        return prefs
    }

}
