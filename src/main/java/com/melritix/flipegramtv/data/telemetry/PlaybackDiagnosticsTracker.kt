/*
 * Keeps at most one playback failure report as a JSON string in private SharedPreferences, and can
 * read it back or delete it. recordError flattens the exception's cause chain and adds a
 * timestamp, player state, the classified error text and device details. Everything is stored
 * under a single key, so each call overwrites the last report. getLastReport parses that key back
 * into a DiagnosticReport, or returns null. clearReport removes the key.
 */
package com.melritix.flipegramtv.data.telemetry

import android.content.Context
import android.os.Build
import androidx.media3.common.PlaybackException
import com.melritix.flipegramtv.ui.player.ClassifiedPlaybackError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object PlaybackDiagnosticsTracker {

    /**
     * All three methods use both names, so renaming either makes an already saved report
     * unreachable.
     */
    private const val PREFS_NAME = "teveflipe_diagnostics"
    private const val KEY_LAST_ERROR_JSON = "last_playback_error_json"

    /**
     * Each field matches a JSON key written by recordError, and getLastReport maps each key back
     * by the same name.
     */
    data class DiagnosticReport(
        val timestamp: Long,
        val formattedDate: String,
        val mediaTitle: String,
        val mediaUrl: String,
        val engine: String,
        val port: Int,
        val positionMs: Long,
        val durationMs: Long,
        val media3ErrorCode: Int,
        val media3ErrorCodeName: String,
        val errorType: String,
        val errorTitle: String,
        val errorDescription: String,
        val rootCauseSummary: String,
        val fullCauseChain: String,
        val deviceModel: String,
        val deviceBrand: String,
        val androidVersion: String
    )

    /**
     * Builds and saves a playback error report in SharedPreferences.
     */
    fun recordError(
        context: Context,
        mediaTitle: String,
        mediaUrl: String,
        engine: String,
        port: Int,
        positionMs: Long,
        durationMs: Long,
        error: PlaybackException?,
        classified: ClassifiedPlaybackError
    ) {
        /**
         * Entries read "SimpleName: message" and start with the error itself. A null error gives
         * an empty list and an empty chain string.
         */
        val causeChainList = mutableListOf<String>()
        var currentCause: Throwable? = error
        var depth = 0
        /**
         * The cap of 10 bounds the walk however deep the causes nest. For example, three nested
         * causes give three entries.
         */
        while (currentCause != null && depth < 10) {
            causeChainList.add("${currentCause::class.java.simpleName}: ${currentCause.message ?: ""}")
            currentCause = currentCause.cause
            depth++
        }
        /**
         * For example, an exception wrapping one cause becomes "OuterName: msg -> InnerName: msg".
         */
        val fullChainString = causeChainList.joinToString(" -> ")

        val now = System.currentTimeMillis()
        /**
         * Uses the default locale and time zone, so formattedDate is for display while timestamp
         * keeps raw epoch millis.
         */
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val formattedDate = dateFormat.format(Date(now))

        val jsonObj = JSONObject().apply {
            put("timestamp", now)
            put("formattedDate", formattedDate)
            put("mediaTitle", mediaTitle)
            put("mediaUrl", mediaUrl)
            put("engine", engine)
            put("port", port)
            put("positionMs", positionMs)
            put("durationMs", durationMs)
            // Without an exception, -1 and "NONE" mark the missing code instead of leaving the
            // keys out.
            put("media3ErrorCode", error?.errorCode ?: -1)
            put("media3ErrorCodeName", error?.errorCodeName ?: "NONE")
            put("errorType", classified.type.name)
            put("errorTitle", classified.title)
            put("errorDescription", classified.description)
            put("rootCauseSummary", classified.rootCauseSummary)
            put("fullCauseChain", fullChainString)
            put("deviceModel", Build.MODEL)
            put("deviceBrand", Build.BRAND)
            // Stored as one string, for example "13 (SDK 33)".
            put("androidVersion", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        }

        /**
         * apply() writes asynchronously and replaces any earlier report under the same key.
         */
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_ERROR_JSON, jsonObj.toString())
            .apply()
    }

    /**
     * Retrieves the last saved playback diagnostic report.
     */
    fun getLastReport(context: Context): DiagnosticReport? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns null before parsing when no report has been saved.
        val jsonString = prefs.getString(KEY_LAST_ERROR_JSON, null) ?: return null
        return try {
            val jsonObj = JSONObject(jsonString)
            // The opt getters give 0 or an empty string for missing keys instead of throwing, so
            // partial JSON still produces a report.
            DiagnosticReport(
                timestamp = jsonObj.optLong("timestamp"),
                formattedDate = jsonObj.optString("formattedDate"),
                mediaTitle = jsonObj.optString("mediaTitle"),
                mediaUrl = jsonObj.optString("mediaUrl"),
                engine = jsonObj.optString("engine"),
                port = jsonObj.optInt("port"),
                positionMs = jsonObj.optLong("positionMs"),
                durationMs = jsonObj.optLong("durationMs"),
                media3ErrorCode = jsonObj.optInt("media3ErrorCode"),
                media3ErrorCodeName = jsonObj.optString("media3ErrorCodeName"),
                errorType = jsonObj.optString("errorType"),
                errorTitle = jsonObj.optString("errorTitle"),
                errorDescription = jsonObj.optString("errorDescription"),
                rootCauseSummary = jsonObj.optString("rootCauseSummary"),
                fullCauseChain = jsonObj.optString("fullCauseChain"),
                deviceModel = jsonObj.optString("deviceModel"),
                deviceBrand = jsonObj.optString("deviceBrand"),
                androidVersion = jsonObj.optString("androidVersion")
            )
        } catch (e: Exception) {
            // Malformed JSON is treated the same as having no report.
            null
        }
    }

    /**
     * Clears the last saved diagnostic report.
     */
    fun clearReport(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LAST_ERROR_JSON)
            .apply()
    }
}
