package com.melritix.flipegramtv.data.telegram

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

class TelegramClientManager private constructor(private val context: Context) : Client.ResultHandler {



    companion object {
        private const val TAG = "TelegramClientManager"

        // Credenciales de la aplicación de Telegram
        const val API_ID = 0
        const val API_HASH = "YOUR_API_HASH"

        // Configuración de caché de disco
        const val SYSTEM_SAFETY_MARGIN_BYTES: Long = 700L * 1024 * 1024 // 700 MB de margen de seguridad
        /**
         * The L suffix keeps the product in Long: 12 × 1024³ = 12,884,901,888, which overflows
         * Int.
         */
        const val MAX_DISK_CACHE_BYTES: Long = 12L * 1024 * 1024 * 1024 // 12 GB de caché máximo

        @Volatile
        private var INSTANCE: TelegramClientManager? = null

        fun getInstance(context: Context): TelegramClientManager {
            // Double-checked locking: the volatile read skips the lock once set, and the second
            // check inside the lock stops two threads from each creating an instance. Holding
            // applicationContext avoids retaining an Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TelegramClientManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private var client: Client? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    // Estado de autorización
    private val _authState = MutableStateFlow<TelegramAuthState>(TelegramAuthState.Initial)
    val authState: StateFlow<TelegramAuthState> = _authState.asStateFlow()

    // Enlace de login por QR
    private val _qrCodeLink = MutableStateFlow<String?>(null)
    val qrCodeLink: StateFlow<String?> = _qrCodeLink.asStateFlow()

    // Último estado de autorización recibido de TDLib
    private var currentAuthState: TdApi.AuthorizationState? = null

    // Usuario autenticado actual
    private var currentUserId: Long = 0L

    // Datos del flujo de login
    private var lastPhoneNumber: String? = null
    private var lastPasswordHint: String? = null
    private var pendingPhoneNumber: String? = null

    // Canales/chats del usuario autenticado
    private val _userChannels = MutableStateFlow<List<TelegramChatInfo>>(emptyList())
    val userChannels: StateFlow<List<TelegramChatInfo>> = _userChannels.asStateFlow()

    /**
     * Keeps the last 128 values for late subscribers; with DROP_OLDEST, emit never suspends and
     * the oldest entries are discarded once the buffer is full.
     */
    private val newMessagesFlow = MutableSharedFlow<Any?>(replay = 128, extraBufferCapacity = 1, onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
    private val loadedChatsMap = java.util.concurrent.ConcurrentHashMap<Long, TelegramChatInfo>()
    private val officialAvatarsMap = java.util.concurrent.ConcurrentHashMap<Long, String>()
    private val fileDownloadMap = java.util.concurrent.ConcurrentHashMap<Int, TdApi.File>() // Archivos de TDLib por id

    // Escuchadores registrados de actualizaciones de TDLib
    private val updateListeners = java.util.concurrent.CopyOnWriteArrayList<(TdApi.Object) -> Unit>()

    // Nombre de las preferencias
    private val PREFS_NAME = "teveflipe_prefs"
    private val mutedChatIds = ConcurrentHashMap.newKeySet<Long>()
    // Canales archivados
    private val archivedChatIds = ConcurrentHashMap.newKeySet<Long>()

    // Un mutex por chat para serializar operaciones sobre el mismo chat
    private val chatOperationMutexes = ConcurrentHashMap<Long, Mutex>()

    // Canales oficiales cargados dinámicamente
    @Volatile
    private var dynamicOfficialChannels: List<ManagedChannel> = emptyList()

    // Tarea que vigila el almacenamiento
    private var storageWatchdogJob: Job? = null

    // Listener actualmente registrado para onMessagesDeleted
    private var onMessagesDeletedListener: ((Any?, Any?) -> Unit)? = null

    // Función para obtener la clave de preferencia de mute
    private fun getMutedPrefKey(chatId: Long): String = "muted_channels_$chatId"

    private fun getArchivedPrefKey(chatId: Long): String = "archived_channels_$chatId"

    /**
     * Runs once per process, since the constructor is only reached through getInstance.
     */
    init {
        // Crear directorios de medios de TDLib
        ensureTdlibMediaDirectories()
        // Limpiar residuos
        cleanTempStorage()
        // Inicializar cliente embebido
        initTdLib()
    }

    fun checkAuthenticationCode(code: String) {
        client?.send(TdApi.CheckAuthenticationCode(code)) { result ->
            if (result is TdApi.Error) {
                Log.e(TAG, "CheckAuthenticationCode error [${result.code}]: ${result.message}")
                val errorMsg = when {
                    result.message.contains("PHONE_CODE_INVALID", ignoreCase = true) -> "Código incorrecto. Verifica el código recibido en Telegram."
                    result.message.contains("PHONE_CODE_EXPIRED", ignoreCase = true) -> "El código ha caducado. Solicita uno nuevo."
                    else -> "Error al verificar código: ${result.message}"
                }
                // Stays in CodeRequested with an error message so the code can be entered again;
                // the phone falls back to an empty string when none was stored.
                _authState.value = TelegramAuthState.CodeRequested(lastPhoneNumber ?: "", errorMsg)
            }
        }
    }

    // Pide a TDLib los datos de cada chat en segundo plano
    private fun fetchChatDetails(chatIds: LongArray) {
        scope.launch {
            for (chatId in chatIds) {
                // Results arrive in this manager's onResult, not in a per-call handler.
                client?.send(TdApi.GetChat(chatId), this@TelegramClientManager)
            }
        }
    }

    private fun getChatMutex(chatId: Long): Mutex {
        // computeIfAbsent is atomic, so concurrent callers for the same chat share one Mutex.
        return chatOperationMutexes.computeIfAbsent(chatId) { Mutex() }
    }

    private fun formatEpisodeTitle(title: String, index: Int, lowerCaption: String): String {
        val parsed = TitleParser.parse(title)
        // The parsed title is used only when it is longer than 2 characters. Otherwise the last
        // extension is cut, so "serie.parte1.mkv" becomes "serie.parte1", and a name without a dot
        // stays whole.
        val base = if (parsed.cleanTitle.isNotEmpty() && parsed.cleanTitle.length > 2) {
            parsed.cleanTitle
        } else {
            val dotIdx = title.lastIndexOf(".")
            if (dotIdx == -1) title else title.substring(0, dotIdx)
        }
        // Case-insensitive substring check, so any base containing "cap" or "ep" anywhere is
        // returned unchanged. Otherwise index 3 and base "Piloto" give "Capítulo 3 - Piloto".
        return if (base.contains("Cap", ignoreCase = true) || base.contains("Ep", ignoreCase = true)) {
            base
        } else {
            "Capítulo $index - $base"
        }
    }

}
