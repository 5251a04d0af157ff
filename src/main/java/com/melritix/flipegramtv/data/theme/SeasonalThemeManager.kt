package com.melritix.flipegramtv.data.theme

import android.content.Context
import android.util.Log
import androidx.compose.ui.graphics.Color
import com.melritix.flipegramtv.BuildConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

object SeasonalThemeManager {

    private const val TAG = "SeasonalThemeManager"
    /** Root of the theme store, from BuildConfig.THEME_URL unless pointed elsewhere at start. */
    @Volatile
    var baseUrl: String = BuildConfig.THEME_URL
    private val FIREBASE_THEME_URL get() = "$baseUrl/app_theme.json"
    private const val PREFS_NAME = "teveflipe_prefs"
    const val PREF_KEY_ENABLED = "pref_seasonal_themes_enabled"
    private const val PREF_KEY_CACHED_JSON = "pref_cached_theme_json"

    // Tema clásico (fallback por defecto si no hay conexión ni caché)
    val DEFAULT_THEME = SeasonalThemeConfig(
        activeThemeId = "DEFAULT",
        name = "Clásico",
        accentColorHex = "#00E5FF",
        secondaryColorHex = "#7C4DFF",
        backgroundUrl = "",
        enableSeasonalRow = false,
        seasonalRowTitle = "",
        logoBadgeEmoji = "",
        updatedAt = 0L
    )

    /**
     * SupervisorJob keeps one failed fetch or stream from cancelling the others. IO suits the
     * blocking HTTP calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Collectors see the classic theme until a cached or remote theme arrives.
     */
    private val _themeConfig = MutableStateFlow(DEFAULT_THEME)
    val themeConfig: StateFlow<SeasonalThemeConfig> = _themeConfig.asStateFlow()

    private var isInitialized = false
    private var realtimeJob: Job? = null

    /**
     * Inicializa el manejador de temas. Si los temas estacionales están activos, carga el último
     * tema del caché de SharedPreferences; la primera vez, además, dispara la descarga y el
     * listener en tiempo real desde Firebase.
     */
    fun init(context: Context) {
        // The application context is kept because the coroutines below outlive any Activity that
        // calls this.
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // 0. Verificar preferencia de usuario antes de cargar/aplicar cualquier tema
        val isEnabled = prefs.getBoolean(PREF_KEY_ENABLED, true)
        if (!isEnabled) {
            _themeConfig.value = DEFAULT_THEME
        } else {
            // 1. Cargar caché local inmediatamente
            val cachedJson = prefs.getString(PREF_KEY_CACHED_JSON, null)
            if (!cachedJson.isNullOrBlank()) {
                val config = parseThemeJson(cachedJson)
                if (config != null) {
                    _themeConfig.value = config
                    Log.d(TAG, "Tema cargado desde caché local: ${config.name} (${config.activeThemeId})")
                }
            }
        }

        // 2. Arrancar descarga inicial y listener en tiempo real (si no se ha inicializado aún)
        if (!isInitialized) {
            isInitialized = true
            fetchFromFirebaseAsync(appContext)
            startRealtimeListener(appContext)
        }
    }

    /**
     * Permite al usuario activar o desactivar manualmente los temas estacionales.
     * Si se desactiva, restaura inmediatamente el tema clásico (Default).
     * Si se activa, aplica el tema del caché (o el clásico si no hay) y lo actualiza desde Firebase.
     */
    fun setSeasonalThemesEnabled(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(PREF_KEY_ENABLED, enabled).apply()

        if (!enabled) {
            _themeConfig.value = DEFAULT_THEME
            Log.i(TAG, "Temas estacionales desactivados por el usuario. Restaurando tema clásico.")
        } else {
            // Cargar de caché o usar el tema clásico hasta la descarga
            val cachedJson = prefs.getString(PREF_KEY_CACHED_JSON, null)
            // A corrupt cache parses to null, so the classic theme is shown until the download
            // finishes.
            val cachedConfig = if (!cachedJson.isNullOrBlank()) parseThemeJson(cachedJson) else null
            _themeConfig.value = cachedConfig ?: DEFAULT_THEME
            
            // Forzar descarga remota para estar al día
            fetchFromFirebaseAsync(appContext)
        }
    }

    /**
     * Abre una conexión SSE permanente con Firebase Realtime Database para recibir
     * cambios de tema sin necesidad de que el usuario cierre o vuelva a abrir la app.
     * Se reconecta automáticamente cuando la conexión termina o falla.
     */
    fun startRealtimeListener(context: Context) {
        // Only one stream may run at a time. A job that has finished or been cancelled is no
        // longer active, so it can be replaced.
        if (realtimeJob?.isActive == true) return

        val appContext = context.applicationContext
        realtimeJob = scope.launch {
            while (true) {
                var connection: HttpURLConnection? = null
                try {
                    val url = URL(FIREBASE_THEME_URL)
                    connection = url.openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("Accept", "text/event-stream")
                    connection.setRequestProperty("Cache-Control", "no-cache")
                    connection.connectTimeout = 10000
                    // With no read timeout, readLine blocks until the server closes the stream or
                    // the socket fails. Either case ends the inner loop and leads to the reconnect
                    // delay.
                    connection.readTimeout = 0 // readTimeout = 0 para mantener el socket SSE abierto de forma indefinida

                    val responseCode = connection.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8192)
                        var line: String? = reader.readLine()
                        var currentEvent: String? = null

                        while (line != null) {
                            val trimmed = line.trim()
                            when {
                                trimmed.startsWith("event:") -> {
                                    // The event name stays set until the next "event:" line, so it
                                    // applies to every following "data:" line.
                                    currentEvent = trimmed.removePrefix("event:").trim()
                                }
                                trimmed.startsWith("data:") -> {
                                    val data = trimmed.removePrefix("data:").trim()
                                    // Blank payloads and the literal "null" carry no theme, so
                                    // they are skipped instead of being parsed into defaults.
                                    if (data.isNotBlank() && data != "null") {
                                        handleRealtimeData(appContext, data, currentEvent)
                                    }
                                }
                            }
                            line = reader.readLine()
                        }
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Reconectando stream de tema en tiempo real: ${e.message}")
                } finally {
                    try {
                        connection?.disconnect()
                    } catch (ignored: Exception) {}
                }
                // Si la conexión se cae, esperar 10 segundos y reintentar de forma automática
                delay(10000)
            }
        }
    }

    /**
     * Procesa un evento JSON de actualización recibido del stream en tiempo real de Firebase.
     */
    private fun handleRealtimeData(context: Context, json: String, event: String?) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val isEnabled = prefs.getBoolean(PREF_KEY_ENABLED, true)

            val jsonObj = JSONObject(json)
            var themeObj: JSONObject? = null

            // Si el payload del evento contiene los campos "data" y "path",
            // solo se usa "data" cuando la ruta es la raíz.
            if (jsonObj.has("data") && jsonObj.has("path")) {
                val path = jsonObj.optString("path", "/")
                if (path == "/" && event != "patch") {
                    themeObj = jsonObj.optJSONObject("data")
                } else {
                    // Si la ruta apunta a un atributo concreto (por ejemplo /accentColorHex),
                    // o el evento es un parche parcial, solicitamos una sincronización completa.
                    fetchFromFirebaseAsync(context)
                    return
                }
            } else {
                // Si no viene el envoltorio data/path, asumimos que la data es directamente el bloque del tema
                themeObj = jsonObj
            }

            // optJSONObject gives null when "data" is absent or is not an object, for example a
            // JSON null after the node is deleted.
            if (themeObj == null) {
                // Si el cuerpo no es un objeto, refrescamos toda la configuración
                fetchFromFirebaseAsync(context)
                return
            }

            val config = parseThemeJsonObject(themeObj) ?: return
            val updatedJsonStr = themeObj.toString()
            // The cache holds the bare theme object, not the path/data wrapper, so parseThemeJson
            // can read it directly at the next start. It is written even when themes are disabled,
            // so turning them back on shows the latest theme.
            prefs.edit().putString(PREF_KEY_CACHED_JSON, updatedJsonStr).apply()
            if (isEnabled) {
                _themeConfig.value = config
                Log.i(TAG, "⚡ [Tiempo Real] Tema actualizado en vivo desde Firebase: ${config.name} (${config.activeThemeId})")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parseando evento SSE de tema: ${e.message}")
        }
    }

    /**
     * Realiza una descarga asíncrona de la configuración del tema desde Firebase.
     * Utiliza HTTP estándar nativo sin bloquear el hilo principal.
     */
    fun fetchFromFirebaseAsync(context: Context) {
        scope.launch {
            try {
                val appContext = context.applicationContext
                val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val isEnabled = prefs.getBoolean(PREF_KEY_ENABLED, true)
                val url = URL(FIREBASE_THEME_URL)
                val connection = url.openConnection() as HttpURLConnection
                // Short timeouts let a one-off fetch fail fast; the cached theme remains in place.
                connection.connectTimeout = 2500 // Timeout corto
                connection.readTimeout = 2500
                connection.requestMethod = "GET"
                connection.useCaches = false
                // Forzar que el cliente HTTP no use cachés de capa de red antes de llegar a Firebase
                connection.setRequestProperty("Cache-Control", "no-cache")

                val responseCode = connection.responseCode
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val stream = connection.inputStream
                    val remoteJson = stream.bufferedReader().use { it.readText() }
                    connection.disconnect()

                    // Ignorar respuestas vacías o "null"
                    if (remoteJson.isNotBlank() && remoteJson != "null") {
                        val config = parseThemeJson(remoteJson)
                        // If the text cannot be parsed, the previous cache is left untouched.
                        if (config != null) {
                            // Guardar en caché
                            prefs.edit().putString(PREF_KEY_CACHED_JSON, remoteJson).apply()

                            // Solo actualizar la UI si los temas estacionales están activos
                            if (isEnabled) {
                                _themeConfig.value = config
                                Log.i(TAG, "Tema actualizado desde Firebase: ${config.name} (${config.activeThemeId})")
                            }
                        }
                    }
                } else {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // Sin conexión se mantiene el tema en caché
                Log.d(TAG, "No se pudo actualizar tema desde Firebase (${e.message}), manteniendo caché.")
            }
        }
    }

    /**
     * Analiza el texto JSON de Firebase y lo convierte en un objeto SeasonalThemeConfig.
     */
    private fun parseThemeJson(json: String): SeasonalThemeConfig? {
        return try {
            val jsonObj = JSONObject(json)
            parseThemeJsonObject(jsonObj)
        } catch (e: Exception) {
            Log.e(TAG, "Error parseando JSON de tema: ${e.message}")
            null
        }
    }

    /**
     * Analiza un objeto JSONObject de configuración y lo mapea a SeasonalThemeConfig.
     */
    private fun parseThemeJsonObject(jsonObj: JSONObject): SeasonalThemeConfig? {
        // The opt getters never throw for missing keys. Each absent field therefore falls back to
        // the same value as DEFAULT_THEME, except updatedAt, which falls back to 0.
        return try {
            SeasonalThemeConfig(
                activeThemeId = jsonObj.optString("activeThemeId", "DEFAULT"),
                name = jsonObj.optString("name", "Clásico"),
                accentColorHex = jsonObj.optString("accentColorHex", "#00E5FF"),
                secondaryColorHex = jsonObj.optString("secondaryColorHex", "#7C4DFF"),
                backgroundUrl = jsonObj.optString("backgroundUrl", ""),
                enableSeasonalRow = jsonObj.optBoolean("enableSeasonalRow", false),
                seasonalRowTitle = jsonObj.optString("seasonalRowTitle", ""),
                logoBadgeEmoji = jsonObj.optString("logoBadgeEmoji", ""),
                updatedAt = jsonObj.optLong("updatedAt", 0L)
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error deserializando SeasonalThemeConfig: ${e.message}")
            null
        }
    }
}

// Accepts "RRGGBB" or "AARRGGBB" with an optional leading '#'; anything else yields the fallback.
fun parseHexColor(hex: String, fallback: Color): Color {
    try {
        val digits = hex.trim().removePrefix("#")
        // Non-hex characters or an empty string throw here, and the catch falls through to the
        // fallback.
        val value = digits.toLong(16)
        val length = digits.length
        if (length == 6) {
            // Six digits carry no alpha, so it is forced opaque: "FF8800" becomes 0xFFFF8800.
            return Color(value or 0xff000000L)
        }
        if (length == 8) {
            return Color(value)
        }
    } catch (e: Exception) {
    }
    return fallback
}
