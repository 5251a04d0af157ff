/*
 * Looks up one user's profile by id with a blocking HTTP call and maps its fields into a
 * UserProfile. A non-positive id gets a default UserProfile without any request, and every failure
 * path returns a demo, active profile that carries the id.
 */
package com.melritix.flipegramtv.data.telemetry

import android.util.Log
import okhttp3.Request
import org.json.JSONObject

internal class FetchUserProfile(private val telegramId: Long) {
    operator fun invoke(): UserProfile {
        if (telegramId <= 0) return UserProfile()

        // The non-success, missing-body, "null"-body and exception paths all share this value, so
        // they return the same profile.
        val fallback = UserProfile(
            telegramId = telegramId,
            rol = "demo",
            estado = "activo"
        )

        return try {
            val url = "${FirebaseTelemetryManager.baseUrl}/users/$telegramId.json"
            val request = Request.Builder().url(url).get().build()
            FirebaseTelemetryManager.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return fallback
                val bodyStr = response.body?.string() ?: return fallback
                if (bodyStr.isEmpty() || bodyStr == "null") return fallback

                val json = JSONObject(bodyStr)
                // Empty rol or estado values get the same defaults as missing keys, so a stored
                // empty string still yields demo and activo.
                UserProfile(
                    telegramId = telegramId,
                    rol = json.optString("rol", "demo").ifEmpty { "demo" },
                    estado = json.optString("estado", "activo").ifEmpty { "activo" },
                    fechaLimite = json.optString("fecha_limite", ""),
                    notas = json.optString("notas", "")
                )
            }
        } catch (e: Exception) {
            Log.e("FirebaseTelemetry", "Error consultando perfil de Firebase: ${e.message}", e)
            fallback
        }
    }
}
