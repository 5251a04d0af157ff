/*
 * Downloads the channel list with a blocking HTTP call and parses it through
 * FirebaseTelemetryManager.parseChannelsJson, substituting the manager's fallback list whenever
 * the remote result is empty.
 */
package com.melritix.flipegramtv.data.telemetry

import android.util.Log
import okhttp3.Request

internal class FetchOfficialChannels {
    operator fun invoke(): List<ManagedChannel> {
        // Failed requests, missing or "null" bodies, exceptions and a parsed list with no entries
        // all come back empty, so each of them falls back to the built-in channels.
        return loadRemote().ifEmpty {
            Log.w("FirebaseTelemetry", "Usando canales oficiales de respaldo (fallback)")
            FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS
        }
    }

    private fun loadRemote(): List<ManagedChannel> {
        return try {
            val url = "${FirebaseTelemetryManager.baseUrl}/channels.json"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()

            FirebaseTelemetryManager.httpClient.newCall(request).execute().use { response ->
                val bodyStr = if (response.isSuccessful) response.body?.string() else null
                if (bodyStr.isNullOrEmpty() || bodyStr == "null") {
                    return emptyList()
                }
                FirebaseTelemetryManager.parseChannelsJson(bodyStr)
            }
        } catch (e: Exception) {
            Log.e("FirebaseTelemetry", "Error descargando canales remotos de Firebase: ${e.message}", e)
            emptyList()
        }
    }
}
