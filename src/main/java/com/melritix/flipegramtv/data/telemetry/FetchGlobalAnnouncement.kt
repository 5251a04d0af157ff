/*
 * Reads the single global announcement record with a blocking OkHttp call and maps its JSON fields
 * into a GlobalAnnouncement. A non-success status, a missing, empty or literal "null" body, or any
 * exception (which is logged) yields null, so callers get either a built object or null.
 */
package com.melritix.flipegramtv.data.telemetry

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

internal class FetchGlobalAnnouncement {
    operator fun invoke(): GlobalAnnouncement? {
        return try {
            val url = "${FirebaseTelemetryManager.baseUrl}/global_announcements.json"
            val request = Request.Builder().url(url).get().build()
            FirebaseTelemetryManager.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val bodyStr = response.body?.string() ?: return null
                if (bodyStr.isEmpty() || bodyStr == "null") return null

                val json = JSONObject(bodyStr)
                // Missing keys take their defaults, and a present but blank buttonText is also
                // replaced by the default label.
                GlobalAnnouncement(
                    active = json.optBoolean("active", false),
                    id = json.optString("id", ""),
                    title = json.optString("title", ""),
                    message = json.optString("message", ""),
                    imageUrl = json.optString("imageUrl", ""),
                    buttonText = json.optString("buttonText", "Entendido").ifBlank { "Entendido" }
                )
            }
        } catch (e: Exception) {
            Log.e("FirebaseTelemetry", "Error consultando global_announcements de Firebase: ${e.message}", e)
            null
        }
    }
}
