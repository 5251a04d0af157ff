package com.melritix.flipegramtv.data.telemetry

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client of the remote REST store (a Realtime Database style JSON tree): official channels, user
 * profiles, global announcements, session sync and the admin login notice.
 */
object FirebaseTelemetryManager {

    private const val TAG = "FirebaseTelemetry"
    private const val PREFS_NAME = "teveflipe_prefs"
    private const val KEY_NOTIFIED_LOGIN_ID = "admin_notified_login_id"

    /** Root of the store, from BuildConfig.TELEMETRY_URL unless pointed elsewhere at start. */
    @Volatile
    var baseUrl: String = BuildConfig.TELEMETRY_URL

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    // Session sync runs here because its callers are TDLib callbacks that must not block.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** Built-in channel list, used whenever the store has none or cannot be reached. */
    val FALLBACK_OFFICIAL_CHANNELS: List<ManagedChannel> = listOf(
        ManagedChannel(-1004010069172L, "TeveFlipe Películas", "https://t.me/+TeveFlipePeliculas", category = "peliculas"),
        ManagedChannel(-1004296746003L, "TeveFlipe Acción Clásico", "https://t.me/+TeveFlipeAccion", category = "clasicos"),
        ManagedChannel(-1004457839581L, "TeveFlipe Series", "https://t.me/+TeveFlipeSeries", isForum = true, category = "series"),
        ManagedChannel(-1004170022462L, "TeveFlipe Sagas", "https://t.me/+TeveFlipeSagas", isForum = true, category = "sagas"),
        ManagedChannel(-1004383923903L, "TeveFlipe Kids", "https://t.me/+TeveFlipeKids", category = "kids"),
        ManagedChannel(-1004440781202L, "TeveFlipe Anime", "https://t.me/+TeveFlipeAnime", category = "anime")
    )

    // Last list fetched from the store; isOfficialChannel answers from it, or from the fallback.
    @Volatile
    private var lastOfficialChannels: List<ManagedChannel> = emptyList()

    /**
     * Reads /channels.json, an array or an object of channel nodes. Nodes without a numeric id
     * and channels marked inactive are left out.
     */
    fun parseChannelsJson(json: String): List<ManagedChannel> {
        val trimmed = json.trim()
        val nodes = if (trimmed.startsWith("[")) {
            val array = JSONArray(trimmed)
            (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        } else {
            val obj = JSONObject(trimmed)
            obj.keys().asSequence().mapNotNull { obj.optJSONObject(it) }.toList()
        }
        return nodes.mapNotNull { node ->
            val id = node.optString("id").toLongOrNull() ?: return@mapNotNull null
            ManagedChannel(
                id = id,
                name = node.optString("name", ""),
                inviteLink = node.optString("inviteLink", ""),
                isForum = node.optBoolean("isForum", false),
                category = node.optString("category", "general").ifBlank { "general" },
                active = node.optBoolean("active", true),
                isOfficial = node.optBoolean("isOfficial", true)
            )
        }.filter { it.active }
    }

    /** Blocking: the store's official channels, or the built-in list when it has none. */
    fun fetchOfficialChannels(): List<ManagedChannel> =
        FetchOfficialChannels()().also { lastOfficialChannels = it }

    /** True when the two lists differ in any channel, whatever their order. */
    fun hasChannelConfigChanged(old: List<ManagedChannel>, new: List<ManagedChannel>): Boolean =
        old.sortedBy { it.id } != new.sortedBy { it.id }

    fun isOfficialChannel(chatId: Long): Boolean {
        if (chatId == 0L) return false
        return lastOfficialChannels.ifEmpty { FALLBACK_OFFICIAL_CHANNELS }.any { it.id == chatId }
    }

    /** Blocking: the user's profile, or an active demo profile when the store has none. */
    fun fetchUserProfile(telegramId: Long): UserProfile = FetchUserProfile(telegramId)()

    /**
     * Blocking: the active global announcement, or null when there is none or its id is the one
     * the user last confirmed (teveflipe_prefs / last_confirmed_announcement_id).
     */
    fun fetchGlobalAnnouncement(context: Context): GlobalAnnouncement? {
        val announcement = FetchGlobalAnnouncement()() ?: return null
        val confirmedId = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("last_confirmed_announcement_id", null)
        return announcement.takeIf { it.active && it.id != confirmedId }
    }

    /**
     * Records the signed-in session of this device under /sessions/<telegramId>/<deviceId>. The
     * first sign-in of an account on this device also notifies the admin, with its role.
     */
    fun syncUserSession(
        context: Context,
        telegramId: Long,
        name: String,
        username: String,
        selectedChannels: Set<String> = emptySet(),
        chatTitles: List<String> = emptyList()
    ) {
        if (telegramId <= 0) return
        val appContext = context.applicationContext
        scope.launch {
            try {
                val deviceId = DeviceManager.INSTANCE.getDeviceId(appContext)
                val session = JSONObject()
                    .put("nombre", name)
                    .put("username", username)
                    .put("dispositivo", DeviceManager.INSTANCE.getDeviceInfoString())
                    .put("ultima_conexion", System.currentTimeMillis())
                // Empty lists are left out, so the short call does not wipe what the long one sent.
                if (selectedChannels.isNotEmpty()) session.put("canales", JSONArray(selectedChannels.sorted()))
                if (chatTitles.isNotEmpty()) session.put("chats", JSONArray(chatTitles))
                val request = Request.Builder()
                    .url("$baseUrl/sessions/$telegramId/$deviceId.json")
                    .patch(session.toString().toRequestBody(jsonType))
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) Log.w(TAG, "Sesión no sincronizada: HTTP ${response.code}")
                }

                val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                if (prefs.getLong(KEY_NOTIFIED_LOGIN_ID, 0L) != telegramId) {
                    NotifyAdminNewLogin(telegramId, name, username, fetchUserProfile(telegramId).rol)()
                    prefs.edit().putLong(KEY_NOTIFIED_LOGIN_ID, telegramId).apply()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sincronizando sesión: ${e.message}", e)
            }
        }
    }

    /** Blocking: appends a new-login notice to /admin_notifications. */
    fun notifyAdminNewLoginSync(telegramId: Long, name: String, username: String, role: String) {
        val notice = JSONObject()
            .put("telegramId", telegramId)
            .put("nombre", name)
            .put("username", username)
            .put("rol", role)
            .put("dispositivo", DeviceManager.INSTANCE.getDeviceInfoString())
            .put("fecha", System.currentTimeMillis())
        val request = Request.Builder()
            .url("$baseUrl/admin_notifications.json")
            .post(notice.toString().toRequestBody(jsonType))
            .build()
        try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) Log.w(TAG, "Aviso de login no enviado: HTTP ${response.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error notificando nuevo login: ${e.message}", e)
        }
    }
}
