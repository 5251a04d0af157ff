package com.melritix.flipegramtv.data.telegram

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.BuildConfig
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.storage.StorageUtils
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup
import com.melritix.flipegramtv.data.stream.v3.TdCoroutinesAdapter
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Singleton TDLib result handler: every object TDLib returns arrives in onResult and is fanned out
 * to the coroutine adapter, the external listeners and the cached chat and auth state held here.
 * It also handles the login sequences (phone number, auth code, 2FA password, QR link) and
 * retrieves the subscribed channels.
 */
class TelegramClientManager private constructor(val context: Context) : Client.ResultHandler {



    companion object {
        private const val TAG = "TelegramClientManager"

        // Credenciales de la aplicación de Telegram (BuildConfig; vacías: no se crea ninguna clave)
        val API_ID: Int = BuildConfig.TELEGRAM_API_ID.trim().toIntOrNull() ?: 0
        val API_HASH: String = BuildConfig.TELEGRAM_API_HASH.trim()

        // Configuración de caché de disco
        const val SYSTEM_SAFETY_MARGIN_BYTES: Long = 700L * 1024 * 1024 // 700 MB de margen de seguridad
        /**
         * The L suffix keeps the product in Long: 12 × 1024³ = 12,884,901,888, which overflows
         * Int.
         */
        const val MAX_DISK_CACHE_BYTES: Long = 12L * 1024 * 1024 * 1024 // 12 GB de caché máximo

        private const val KEY_MUTED_CHAT_IDS_PREFIX = "muted_chat_ids_"
        private const val KEY_ARCHIVED_CHAT_IDS_PREFIX = "archived_chat_ids_"

        // 700 × 1024 × 1024 = 734,003,200 bytes.
        const val MIN_FREE_DISK_SPACE_BYTES = 700L * 1024L * 1024L // Mínimo libre de 700 MB

        /**
         * 450 × 1024 × 1024 = 471,859,200 bytes.
         */
        private const val MIN_FREE_SPACE_BYTES = 450L * 1024 * 1024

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

    internal var client: Client? = null
        private set
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Estado de autorización
    internal val _authState = MutableStateFlow<TelegramAuthState>(TelegramAuthState.Initial)
    val authState: StateFlow<TelegramAuthState> = _authState.asStateFlow()

    // Enlace de login por QR
    internal val _qrCodeLink = MutableStateFlow<String?>(null)
    val qrCodeLink: StateFlow<String?> = _qrCodeLink.asStateFlow()

    // Último estado de autorización recibido de TDLib
    private var currentAuthState: TdApi.AuthorizationState? = null

    // Usuario autenticado actual
    internal var currentUserId: Long = 0L

    // Datos del flujo de login
    private var lastPhoneNumber: String? = null
    private var lastPasswordHint: String? = null
    private var pendingPhoneNumber: String? = null

    /**
     * Every republish is a fresh snapshot of loadedChatsMap sorted by title.
     */
    internal val _userChannels = MutableStateFlow<List<TelegramChatInfo>>(emptyList())
    val userChannels: StateFlow<List<TelegramChatInfo>> = _userChannels.asStateFlow()

    /**
     * Keeps the last 128 values for late subscribers; with DROP_OLDEST, emit never suspends and
     * the oldest entries are discarded once the buffer is full.
     */
    val newMessagesFlow = MutableSharedFlow<TdApi.Message>(replay = 128, extraBufferCapacity = 1, onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
    // Cache of loaded chats to joining metadata updates. - Caché de chats cargados para unir actualizaciones de metadatos.
    internal val loadedChatsMap = java.util.concurrent.ConcurrentHashMap<Long, TelegramChatInfo>()
    internal val officialAvatarsMap = java.util.concurrent.ConcurrentHashMap<Long, String>()
    internal val fileDownloadMap = java.util.concurrent.ConcurrentHashMap<Int, TdApi.File>() // Archivos de TDLib por id

    /**
     * Escuchadores registrados de actualizaciones de TDLib. Copy-on-write lets listeners be added
     * or removed while updates are being iterated.
     */
    internal val updateListeners = CopyOnWriteArrayList<(TdApi.Object) -> Unit>()

    // Nombre de las preferencias
    private val PREFS_NAME = "teveflipe_prefs"

    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Concurrent sets, because they are changed in TDLib callbacks and read from other threads.
     */
    internal val mutedChatIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    // Canales archivados
    internal val archivedChatIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    // Un mutex por chat para serializar operaciones sobre el mismo chat
    internal val chatOperationMutexes = ConcurrentHashMap<Long, Mutex>()

    // Canales oficiales cargados dinámicamente
    @Volatile
    private var dynamicOfficialChannels: List<ManagedChannel> = emptyList()

    // ─── Watchdog de almacenamiento ──────────────────────────────────────────
    private var storageWatchdogJob: Job? = null

    // Cierres pedidos por closeClient cuya referencia ya se soltó
    private val detachedCloses = AtomicInteger(0)

    /**
     * Called with the chat id and the permanently deleted message ids as soon as the deletion
     * arrives, without waiting for the Room clean-up launched just before it.
     */
    private var onMessagesDeletedListener: ((Long, List<Long>) -> Unit)? = null

    /**
     * Keys are per account, for example "muted_chat_ids_42" for user 42, so each login keeps its
     * own set.
     */
    private fun getMutedPrefKey(userId: Long) = "$KEY_MUTED_CHAT_IDS_PREFIX$userId"
    private fun getArchivedPrefKey(userId: Long) = "$KEY_ARCHIVED_CHAT_IDS_PREFIX$userId"

    /**
     * Runs once per process, since the constructor is only reached through getInstance. It comes
     * after every field, because the client created here may call onResult at once.
     */
    init {
        // Crear directorios de medios de TDLib
        ensureTdlibMediaDirectories()
        // Limpiar residuos
        cleanTempStorage()
        // Inicializar cliente embebido
        initTdLib()
    }

    fun getClient(): Client? = client

    fun getFileDownloadMap(): ConcurrentHashMap<Int, TdApi.File> = fileDownloadMap

    /**
     * Authorizes using the code received from Telegram.
     */
    fun checkAuthenticationCode(code: String) {
        // Strip any non-digit characters just for safety (dashes, spaces)
        val sanitizedCode = code.replace("[^0-9]".toRegex(), "").trim()
        client?.send(TdApi.CheckAuthenticationCode(sanitizedCode)) { result ->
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
    internal fun fetchChatDetails(chatIds: LongArray) {
        scope.launch {
            FetchChatDetailsLambda(chatIds, this@TelegramClientManager)(this)
        }
    }

    internal fun fetchChatDetails(chatId: Long) = fetchChatDetails(longArrayOf(chatId))

    internal fun getChatMutex(chatId: Long): Mutex {
        // computeIfAbsent is atomic, so concurrent callers for the same chat share one Mutex.
        return chatOperationMutexes.computeIfAbsent(chatId) { Mutex() }
    }

    internal fun formatEpisodeTitle(title: String, index: Int, lowerCaption: String): String {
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

    // Resultado de la consulta de una miniatura: entrega la ruta si ya está descargada,
    // si no, solicita su descarga.
    private fun onThumbnailFileResult(
        fileId: Int,
        delivered: BooleanRef,
        listenerRef: ObjectRef<((TdApi.Object) -> Unit)?>,
        onPath: (String) -> Unit,
        result: TdApi.Object
    ) {
        // Any result that is not a File, such as an error, is ignored, so onPath is not called
        // from here.
        if (result is TdApi.File) {
            fileDownloadMap[fileId] = result
            if (result.local.isDownloadingCompleted && result.local.path.isNotEmpty() && File(result.local.path).exists()) {
                // Both this query and the update listener can report completion, so the shared
                // flag makes sure onPath runs at most once.
                if (!delivered.element) {
                    delivered.element = true
                    // The listener is removed before onPath runs, so later file updates cannot
                    // deliver the path a second time.
                    listenerRef.element?.let { removeUpdateListener(it) }
                    onPath(result.local.path)
                }
                // Returns even when the path was already delivered, so no download is requested
                // for a file that is already on disk.
                return
            }
            // In TDLib, 32 is the highest download priority. Offset 0 with limit 0 asks for the
            // whole file. Passing false means the call does not wait for the download to finish,
            // so completion may also arrive through the update listener.
            client?.send(TdApi.DownloadFile(fileId, 32, 0L, 0L, false)) { downloaded ->
                onThumbnailDownloadResult(fileId, delivered, listenerRef, onPath, downloaded)
            } ?: listenerRef.element?.let { removeUpdateListener(it) }
        } else {
            listenerRef.element?.let { removeUpdateListener(it) }
        }
    }

    // Resultado de la descarga de una miniatura: entrega la ruta una sola vez
    private fun onThumbnailDownloadResult(
        fileId: Int,
        delivered: BooleanRef,
        listenerRef: ObjectRef<((TdApi.Object) -> Unit)?>,
        onPath: (String) -> Unit,
        result: TdApi.Object
    ) {
        // As with the query result, anything other than a File is dropped without calling onPath.
        if (result is TdApi.File) {
            fileDownloadMap[fileId] = result
            if (result.local.isDownloadingCompleted && result.local.path.isNotEmpty() &&
                File(result.local.path).exists() && !delivered.element
            ) {
                delivered.element = true
                listenerRef.element?.let { removeUpdateListener(it) }
                onPath(result.local.path)
            }
        } else if (result is TdApi.Error) {
            listenerRef.element?.let { removeUpdateListener(it) }
        }
    }

    // Reacciona a cada cambio de estado de autorización de TDLib
    private fun handleAuthState(authState: TdApi.AuthorizationState) {
        // The state is recorded before the when, so states that are not handled below are still
        // kept.
        currentAuthState = authState
        Log.d("TelegramClientManager", "Nuevo estado de autorización TDLib: ${authState.javaClass.simpleName}")
        when (authState) {
            is TdApi.AuthorizationStateWaitTdlibParameters -> {
                // The database always stays in internal storage, while media files may go to
                // removable storage.
                val internalTdlibDir = File(context.filesDir, "tdlib")
                val bestMediaDir = StorageUtils.getBestMediaDirectory(context)

                val setTdlibParameters = TdApi.SetTdlibParameters().apply {
                    databaseDirectory = internalTdlibDir.absolutePath

                    // Los archivos van al USB si está disponible; si no, a la caché interna.
                    filesDirectory = if (StorageUtils.isExternalUsbDirectory(bestMediaDir, context)) {
                        Log.i("TelegramClientManager", "TDLib configurado con almacenamiento USB OTG: ${bestMediaDir.absolutePath}")
                        bestMediaDir.absolutePath
                    } else {
                        val fallbackDir = File(context.cacheDir, "tdlib_media").apply { mkdirs() }
                        fallbackDir.absolutePath
                    }

                    databaseEncryptionKey = ByteArray(0)
                    useFileDatabase = true
                    useChatInfoDatabase = true
                    useMessageDatabase = true
                    useSecretChats = false
                    apiId = API_ID
                    apiHash = API_HASH
                    systemLanguageCode = "es"
                    deviceModel = "Android TV"
                    systemVersion = "Android"
                    applicationVersion = "1.0.0"
                }
                // Passing this as the handler sends the response back through onResult.
                client?.send(setTdlibParameters, this)
            }

            is TdApi.AuthorizationStateWaitPhoneNumber -> {
                val pending = pendingPhoneNumber
                if (pending != null && pending.isNotBlank()) {
                    // Ya hay un número de teléfono pendiente de enviar
                    pendingPhoneNumber = null // Limpiar después de usarlo
                    Log.i("TelegramClientManager", "Procesando teléfono pendiente: $pending")
                    // Sent as any number is, so that its errors reach the screen.
                    sendPhoneNumber(pending)
                } else {
                    // Si no hay número pendiente, se solicita la autenticación por código QR
                    _authState.value = TelegramAuthState.WaitPhoneNumber
                    Log.d("TelegramClientManager", "Solicitando autenticación por código QR para Android TV...")
                    // The resulting link arrives in a later
                    // AuthorizationStateWaitOtherDeviceConfirmation state.
                    client?.send(TdApi.RequestQrCodeAuthentication(), this)
                }
            }

            is TdApi.AuthorizationStateWaitOtherDeviceConfirmation -> {
                val link = authState.link
                Log.d("TelegramClientManager", "Código QR de login recibido / actualizado")
                _qrCodeLink.value = link
                _authState.value = TelegramAuthState.QrCodeReady(link)
            }

            is TdApi.AuthorizationStateWaitCode -> {
                lastPhoneNumber = authState.codeInfo.phoneNumber
                _authState.value = TelegramAuthState.CodeRequested(authState.codeInfo.phoneNumber)
            }

            is TdApi.AuthorizationStateWaitPassword -> {
                lastPasswordHint = authState.passwordHint
                _authState.value = TelegramAuthState.PasswordRequested(authState.passwordHint)
            }

            is TdApi.AuthorizationStateReady -> {
                pendingPhoneNumber = null // Limpiar el pendiente al estar listo
                val quota = getDynamicMaxCacheBytes()
                // The quota is shown in MiB; for example, 2147483648 bytes is logged as 2048 MB.
                Log.d("TelegramClientManager", "Sesión autenticada en Telegram. Límite dinámico de caché establecido en ${quota / (1024 * 1024)} MB")
                _authState.value = TelegramAuthState.Authenticated
                // With a null handler, the result of setting this option is discarded.
                client?.send(TdApi.SetOption("storage_max_files_size", TdApi.OptionValueInteger(quota)), null)
                refreshChats()

                // Obtener mis identificadores y sincronizar la sesión con la telemetría
                client?.send(TdApi.GetMe()) { obj ->
                    if (obj is TdApi.User) {
                        currentUserId = obj.id
                        loadUserMutedAndArchived(currentUserId)
                        // An empty string is used when the user has no active username.
                        val username = obj.usernames?.activeUsernames?.firstOrNull() ?: ""
                        FirebaseTelemetryManager.syncUserSession(context, obj.id, obj.firstName, username)
                    }
                }
            }

            is TdApi.AuthorizationStateLoggingOut -> {
                Log.d("TelegramClientManager", "Cerrando sesión en TDLib...")
                _authState.value = TelegramAuthState.Loading
                _qrCodeLink.value = null
            }

            is TdApi.AuthorizationStateClosed -> {
                Log.i(
                    "TelegramClientManager",
                    "TDLib cerrado (AuthorizationStateClosed). Reiniciando cliente limpio..."
                )
                // While the client is null, every client?.send is skipped until initTdLib creates
                // a new one. A client already dropped by closeClient leaves the reference alone,
                // since it may by now hold its replacement.
                if (detachedCloses.get() > 0) {
                    detachedCloses.decrementAndGet()
                } else {
                    client = null
                }
                _authState.value = TelegramAuthState.Initial
                _qrCodeLink.value = null
                scope.launch(Dispatchers.IO) {
                    // The restart waits 500 ms on the IO dispatcher before initTdLib runs.
                    delay(500)
                    initTdLib()
                }
            }

            else -> { }
        }
    }

    // Compara un canal oficial con el id del chat, con o sin el prefijo "100"
    private fun matchesOfficialChannel(chatId: Long, normalizedId: String, channel: ManagedChannel): Boolean {
        // Only official channels with a nonzero id can match.
        if (channel.isOfficial && channel.id != 0L) {
            if (channel.id == chatId) {
                return true
            }
            // For example, a channel id of -1001234 becomes "1001234" and then "1234". So
            // normalizedId must already be stripped of the prefix.
            return abs(channel.id).toString().removePrefix("100") == normalizedId
        }
        return false
    }

    // Indica si el nombre corresponde a un archivo de sesión o base de datos de TDLib
    private fun isSessionFile(name: String): Boolean {
        // Locale.ROOT keeps lowercasing the same on every device locale.
        val lower = name.lowercase(Locale.ROOT)
        // These are substring tests, so any name that contains "log" or "current" counts as a
        // session file.
        return lower.contains("binlog") || lower.contains("sqlite") ||
            lower.endsWith(".lock") ||
            lower.endsWith(".db") ||
            lower.endsWith(".ldb") || lower.contains("current") ||
            lower.contains("manifest") || lower.contains("log") ||
            lower == "tdlib" || lower == "td.binlog"
    }

    /**
     * Read from preferences on every access. Defaults to false when never set.
     */
    var webPageAlbumCaptionsEnabled: Boolean
        get() {
            @Suppress("PrivatePropertyName")
            val KEY_WEB_PAGE_ALBUM_CAPTIONS = "web_page_album_captions_enabled"
            return prefs.getBoolean(KEY_WEB_PAGE_ALBUM_CAPTIONS, false)
        }
        set(value) {
            @Suppress("PrivatePropertyName")
            val KEY_WEB_PAGE_ALBUM_CAPTIONS = "web_page_album_captions_enabled"
            prefs.edit().putBoolean(KEY_WEB_PAGE_ALBUM_CAPTIONS, value).apply()
        }

    private fun doClose(obj: TdApi.Object) {
        // Do nothing
    }

    fun close() {
        // Unlike closeClient, this keeps the client reference and the auth state, and ignores the
        // reply.
        client?.send(TdApi.Close(), this::doClose)
    }

    internal fun persistMutedChats(userId: Long) {
        // Zero means the GetMe reply has not arrived yet, so nothing is persisted before the
        // account is known.
        if (userId == 0L) return
        // Sets are only written under the key of the account whose ids they currently hold. This
        // stops one account's set from being saved under another account's key.
        if (userId != currentUserId) return
        try {
            context.getSharedPreferences(PREFS_NAME, 0).edit().putStringSet(getMutedPrefKey(userId), mutedChatIds.map { it.toString() }.toSet()).apply()
        } catch (e: Exception) {
            Log.w("TelegramClientManager", "Error guardando canales silenciados para usuario $userId: ${e.message}")
        }
    }

    internal fun persistArchivedChats(userId: Long) {
        if (userId == 0L) return
        if (userId != currentUserId) return
        try {
            context.getSharedPreferences(PREFS_NAME, 0).edit().putStringSet(getArchivedPrefKey(userId), archivedChatIds.map { it.toString() }.toSet()).apply()
        } catch (e: Exception) {
            Log.w("TelegramClientManager", "Error guardando canales archivados para usuario $userId: ${e.message}")
        }
    }

    fun addUpdateListener(listener: (TdApi.Object) -> Unit) {
        updateListeners.add(listener)
    }

    /**
     * Authorizes using the 2FA cloud password.
     */
    fun sendPassword(password: String) {
        val trimmedPwd = password.trim()
        // No Loading state is set here. A wrong password keeps the PasswordRequested state, with
        // the stored hint and an error message.
        client?.send(TdApi.CheckAuthenticationPassword(trimmedPwd)) { obj ->
            if (obj is TdApi.Ok) {
                android.util.Log.d("TelegramClientManager", "2FA Password aceptado exitosamente")
            } else if (obj is TdApi.Error) {
                android.util.Log.e("TelegramClientManager", "CheckAuthenticationPassword error [${obj.code}]: ${obj.message}")
                val userMsg = if (obj.message.contains("PASSWORD_HASH_INVALID", ignoreCase = true)) {
                    "Contraseña 2FA incorrecta. Inténtalo de nuevo."
                } else {
                    "Error al verificar contraseña: ${obj.message}"
                }
                _authState.value = TelegramAuthState.PasswordRequested(
                    hint = lastPasswordHint,
                    error = userMsg
                )
            } else {
                android.util.Log.w("TelegramClientManager", "Respuesta inesperada al enviar contraseña 2FA: $obj")
            }
        }
    }

    /**
     * Carga todos los chats y canales suscritos.
     */
    private suspend fun loadAllChats() {
        var loadedMainDone = false
        var requestCount = 0
        // LoadChats returns Ok while more chats can be loaded and an error once all are loaded.
        // Any non-Ok result ends the loop. At most 25 requests of 100 are made, up to 2500 chats,
        // with a 120 ms pause between them.
        while (!loadedMainDone && requestCount < 25) {
            requestCount++
            val deferred = CompletableDeferred<TdApi.Object>()
            client?.send(TdApi.LoadChats(TdApi.ChatListMain(), 100), { it ->
                deferred.complete(it)
            }) ?: deferred.complete(TdApi.Error())
            val res = try { deferred.await() } catch (e: Exception) { null }
            if (res is TdApi.Ok) {
                kotlinx.coroutines.delay(120)
            } else {
                loadedMainDone = true
            }
        }
        // Only the first 500 chat ids of the main list are passed to fetchChatDetails.
        client?.send(TdApi.GetChats(TdApi.ChatListMain(), 500), Client.ResultHandler { result ->
            if (result is TdApi.Chats) {
                val ids = result.chatIds
                fetchChatDetails(ids)
            }
        })

        var loadedArchiveDone = false
        var archiveRequestCount = 0
        // The archive list is capped at 10 requests of 100, up to 1000 chats, with a 100 ms pause
        // between them.
        while (!loadedArchiveDone && archiveRequestCount < 10) {
            archiveRequestCount++
            val deferred = CompletableDeferred<TdApi.Object>()
            client?.send(TdApi.LoadChats(TdApi.ChatListArchive(), 100), { it ->
                deferred.complete(it)
            }) ?: deferred.complete(TdApi.Error())
            val res = try { deferred.await() } catch (e: Exception) { null }
            if (res is TdApi.Ok) {
                kotlinx.coroutines.delay(100)
            } else {
                loadedArchiveDone = true
            }
        }
        client?.send(TdApi.GetChats(TdApi.ChatListArchive(), 500), Client.ResultHandler { result2 ->
            if (result2 is TdApi.Chats) {
                val ids2 = result2.chatIds
                fetchChatDetails(ids2)
            }
        })
    }

    /**
     * Libera la caché de medios si supera el límite dinámico o si queda poco espacio libre.
     */
    fun autoCleanOldMediaCache(excludeFileId: Int = -1) {
        // Runs asynchronously; the caller returns before any size check is done.
        scope.launch {
            val usedBytes = getCacheSizeBytes()
            val maxBytesDynamic = getDynamicMaxCacheBytes()
            val availableBytes = getAvailableDiskSpaceBytes()

            // Limpiamos si supera la cuota dinámica liberable o si el espacio libre del sistema cae por debajo de 700MB
            if (usedBytes > maxBytesDynamic || availableBytes < MIN_FREE_DISK_SPACE_BYTES) {
                Log.d("TelegramClientManager", "autoCleanOldMediaCache: Caché ($usedBytes bytes) superó límite dinámico ($maxBytesDynamic bytes) o espacio libre ($availableBytes bytes) inferior a margen. Liberando...")
                clearMediaCache(excludeFileId)
            }
        }
    }

    /**
     * Cancels the download of the given file unless external playback is active.
     */
    fun cancelDownload(fileId: Int) {
        // Downloads are not cancelled while an external player is active, since that player may
        // still be reading the file.
        if (LocalStreamingServerV2.isExternalPlaybackActive) {
            android.util.Log.i("TelegramClientManager", "cancelDownload($fileId) ignorado: reproducción externa (VLC) activa")
            return
        }
        // onlyIfPending is false, so a download already in progress is cancelled too. The reply is
        // ignored.
        client?.send(TdApi.CancelDownloadFile(fileId, false), null)
    }

    /**
     * Closes the TDLib client and resets the auth state.
     */
    fun closeClient() {
        // The reference and the state are cleared at once, without waiting for TDLib to confirm
        // the close.
        val closing = client
        if (closing != null) {
            detachedCloses.incrementAndGet()
            closing.send(TdApi.Close(), null)
        }
        client = null
        _authState.value = TelegramAuthState.Initial
    }

    /**
     * Comprueba en segundo plano si el mensaje de vídeo indicado sigue disponible.
     */
    suspend fun checkVideoAvailability(chatId: Long, messageId: Long): Boolean {
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine { continuation ->
                val currentClient = client
                // Without a client nothing is sent and the message is reported as unavailable.
                if (currentClient == null) {
                    continuation.resume(false)
                    return@suspendCancellableCoroutine
                }
                currentClient.send(TdApi.GetMessage(chatId, messageId)) { result ->
                    if (continuation.isActive) {
                        continuation.resume(result is TdApi.Message)
                    }
                }
            }
        }
    }

    /**
     * Borra el contenido de los directorios temporales sin tocar los archivos de sesión.
     */
    fun cleanTempStorage() {
        try {
            // The directories are created first so the cache layout exists even when nothing needs
            // deleting.
            ensureTdlibMediaDirectories()
            val tdlibMediaDir = java.io.File(context.cacheDir, "tdlib_media")
            val tempDir = java.io.File(tdlibMediaDir, "temp")
            if (tempDir.exists() && tempDir.isDirectory) {
                // listFiles() returns null on an I/O error, and that directory is then skipped.
                tempDir.listFiles()?.forEach { file ->
                    if (!isSessionFile(file.name)) {
                        file.deleteRecursively()
                    }
                }
            }
            val tdlibTempDir = java.io.File(context.filesDir, "tdlib/temp")
            if (tdlibTempDir.exists() && tdlibTempDir.isDirectory) {
                tdlibTempDir.listFiles()?.forEach { file ->
                    if (!isSessionFile(file.name)) {
                        file.deleteRecursively()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("TelegramClientManager", "Error limpiando almacenamiento temporal: ${e.message}")
        }
    }

    /**
     * Asegura que los directorios necesarios para TDLib existan en almacenamiento interno (cache)
     */
    fun ensureTdlibMediaDirectories() {
        try {
            val tdlibMediaDir = java.io.File(context.cacheDir, "tdlib_media")
            if (!tdlibMediaDir.exists()) {
                tdlibMediaDir.mkdirs()
            }
            
            val tempDir = java.io.File(tdlibMediaDir, "temp")
            if (!tempDir.exists()) {
                tempDir.mkdirs()
            }
            
            val videosDir = java.io.File(tdlibMediaDir, "videos")
            if (!videosDir.exists()) {
                videosDir.mkdirs()
            }
            
            val docsDir = java.io.File(tdlibMediaDir, "documents")
            if (!docsDir.exists()) {
                docsDir.mkdirs()
            }

            val streamCacheDir = java.io.File(context.cacheDir, "stream_v2_cache")
            if (!streamCacheDir.exists()) {
                streamCacheDir.mkdirs()
            }

            val multipartCacheDir = java.io.File(context.cacheDir, "stream_v2_multipart_cache")
            if (!multipartCacheDir.exists()) {
                multipartCacheDir.mkdirs()
            }

            val tdlibTempDir = java.io.File(context.filesDir, "tdlib/temp")
            if (!tdlibTempDir.exists()) {
                tdlibTempDir.mkdirs()
            }
        } catch (e: Exception) {
            Log.e("TelegramClientManager", "Error asegurando directorios tdlib_media: ${e.message}")
        }
    }

    /**
     * Obtiene el tamaño total actual de la caché de medios en bytes
     */
    fun getCacheSizeBytes(): Long {
        var totalSize = 0L
        val bestMediaDir = StorageUtils.getBestMediaDirectory(context)
        val cachedDirs = listOf(
            java.io.File(bestMediaDir, "videos"),
            java.io.File(bestMediaDir, "documents"),
            java.io.File(bestMediaDir, "temp"),
            java.io.File(bestMediaDir, "animations"),
            java.io.File(bestMediaDir, "photos"),
            java.io.File(context.filesDir, "tdlib/videos"),
            java.io.File(context.filesDir, "tdlib/documents"),
            java.io.File(context.filesDir, "tdlib/temp"),
            java.io.File(context.filesDir, "tdlib/photos"),
            java.io.File(context.filesDir, "tdlib/animations"),
            java.io.File(context.cacheDir, "tdlib_media/videos"),
            java.io.File(context.cacheDir, "tdlib_media/documents"),
            java.io.File(context.cacheDir, "tdlib_media/temp"),
            java.io.File(context.cacheDir, "tdlib_media/photos"),
            java.io.File(context.cacheDir, "tdlib_media/animations"),
            java.io.File(context.cacheDir, "image_cache")
        ).toSet().toList()

        for (dir in cachedDirs) {
            if (dir.exists() && dir.isDirectory) {
                for (file in dir.walkTopDown()) {
                    // This walks all depths, unlike clearMediaCache, which only deletes top-level
                    // entries. Session files are never counted.
                    if (file.isFile && !isSessionFile(file.name)) { // ¡También excluimos sesión en el rastreo de tamaño!
                        totalSize += file.length()
                    }
                }
            }
        }
        return totalSize
    }

    /**
     * Consulta el espacio libre disponible en bytes en el dispositivo.
     */
    fun getAvailableDiskSpaceBytes(): Long {
        return StorageUtils.getActiveStorageFreeBytes(context)
    }

    /**
     * Asegura espacio libre para iniciar una reproducción, liberando espacio temporal (caché) si es necesario.
     */
    suspend fun ensureSpaceForPlayback(requiredBytes: Long, excludeFileId: Int = 0): Boolean {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // 700 MB is 734,003,200 bytes, so a 1 GiB file (1,073,741,824 bytes) needs
            // 1,807,745,024 bytes free.
            val marginBytes = SYSTEM_SAFETY_MARGIN_BYTES
            val totalRequired = requiredBytes + marginBytes
            
            val freeSpaceBefore = getAvailableDiskSpaceBytes()
            if (freeSpaceBefore >= totalRequired) {
                return@withContext true
            }

            Log.d("TelegramClientManager", "ensureSpaceForPlayback: Espacio libre ($freeSpaceBefore bytes) insuficiente para archivo ($requiredBytes bytes) + margen. Limpiando caché...")
            
            // Se libera espacio en cascada excluyendo el archivo que se está reproduciendo (si lo hay)
            clearMediaCache(excludeFileId)
            
            // Free space is read again after clearing, and the result is false if it is still
            // below the requirement.
            val freeSpaceAfter = getAvailableDiskSpaceBytes()
            Log.d("TelegramClientManager", "ensureSpaceForPlayback: Espacio libre tras limpieza: $freeSpaceAfter bytes")
            
            return@withContext freeSpaceAfter >= totalRequired
        }
    }

    /**
     * Borra el almacenamiento multimedia temporal sin borrar nunca los archivos de sesión de TDLib.
     */
    suspend fun clearMediaCache(excludeFileId: Int = 0): Long {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            val sizeBefore = getCacheSizeBytes()
            // An excludeFileId of 0 means nothing is excluded, so every active download is
            // cancelled. The path is resolved before any deletion so the step 2 comparison still
            // has it.
            val excludedPath = if (excludeFileId != 0) getLocalFilePath(excludeFileId) else null

            // 1. Cancelar las descargas activas salvo la del archivo excluido
            getFileDownloadMap().keys.toList().forEach { activeId ->
                if (activeId != excludeFileId) {
                    try {
                        // Passing false for onlyIfPending also cancels downloads that have already
                        // started.
                        getClient()?.send(TdApi.CancelDownloadFile(activeId, false), null)
                    } catch (e: Exception) {
                        // ignorar
                    }
                }
            }

            // 2. Limpiar y borrar los archivos física en disco recursivamente
            val bestMediaDir = StorageUtils.getBestMediaDirectory(context)
            // toSet() only drops exact path duplicates, for example when bestMediaDir equals one
            // of the fixed directories, so no directory is visited twice.
            val targetDirs = listOf(
                java.io.File(bestMediaDir, "videos"),
                java.io.File(bestMediaDir, "documents"),
                java.io.File(bestMediaDir, "temp"),
                java.io.File(bestMediaDir, "animations"),
                java.io.File(bestMediaDir, "photos"),
                java.io.File(context.filesDir, "tdlib/videos"),
                java.io.File(context.filesDir, "tdlib/documents"),
                java.io.File(context.filesDir, "tdlib/temp"),
                java.io.File(context.filesDir, "tdlib/photos"),
                java.io.File(context.filesDir, "tdlib/animations"),
                java.io.File(context.cacheDir, "tdlib_media/videos"),
                java.io.File(context.cacheDir, "tdlib_media/documents"),
                java.io.File(context.cacheDir, "tdlib_media/temp"),
                java.io.File(context.cacheDir, "tdlib_media/photos"),
                java.io.File(context.cacheDir, "tdlib_media/animations"),
                java.io.File(context.cacheDir, "image_cache")
            ).toSet().toList()

            for (dir in targetDirs) {
                if (dir.exists() && dir.isDirectory) {
                    // Only top-level entries are inspected, so the session-name check and the
                    // excluded-path check apply to those names alone. Subdirectories are removed
                    // whole.
                    dir.listFiles()?.forEach { file ->
                        // Regla absoluta y redundante: Nunca borrar archivos de la base de datos de TDLib (sesión)
                        val isSession = isSessionFile(file.name)
                        if (!isSession) {
                            // Omitir el archivo excluido (el que se está reproduciendo) si aplica
                            val isExcludedFile = excludedPath != null && file.absolutePath == excludedPath
                            if (!isExcludedFile) {
                                try {
                                    if (file.isFile) {
                                        file.delete()
                                    } else {
                                        file.deleteRecursively()
                                    }
                                } catch (e: Exception) {
                                    Log.w("TelegramClientManager", "No se pudo borrar ${file.name}: ${e.message}")
                                }
                            }
                        }
                    }
                }
            }

            // 3. Pedir a TDLib que optimice su almacenamiento de vídeos, documentos y animaciones
            try {
                // The null handler means the result is not awaited, so space freed by this request
                // may not show up in the size or free-space readings taken afterwards.
                getClient()?.send(
                    TdApi.OptimizeStorage(
                        0, // size (0 = ninguna meta de tamaño específica)
                        0, // ttl (0 = ninguna meta de tiempo específica)
                        0, // count (0 = ninguna meta de número de archivos)
                        0, // immunityDelay (0 = sin retardo)
                        arrayOf(TdApi.FileTypeVideo(), TdApi.FileTypeDocument(), TdApi.FileTypeAnimation()),
                        null, // chatIds (null = todos los chats)
                        null, // excludedChatIds
                        false,
                        0
                    ), 
                    null
                )
            } catch (e: Exception) {
                Log.e("TelegramClientManager", "Error en OptimizeStorage nativo: ${e.message}")
            }

            // 4. Quitar de la caché en memoria las entradas no excluidas
            getFileDownloadMap().keys.toList().forEach { activeId ->
                if (activeId != excludeFileId) {
                    getFileDownloadMap().remove(activeId)
                }
            }

            val sizeAfter = getCacheSizeBytes()
            val freedBytes = sizeBefore - sizeAfter
            // Other downloads can grow files between the two measurements, so a negative
            // difference is clamped. For example, 500 MB before and 520 MB after reports 0.
            val finalFreed = if (freedBytes < 0) 0L else freedBytes
            
            // The integer division truncates, so 1.5 MB freed is logged as 1 MB.
            Log.d("TelegramClientManager", "Caché purgada con éxito sin tocar sesión: ${finalFreed / (1024 * 1024)} MB liberados (excluido fileId=$excludeFileId)")
            finalFreed
        }
    }

    /**
     * Carga en segundo plano los chats de los canales indicados.
     */
    suspend fun ensureChannelsLoaded(channels: List<ManagedChannel>) {
        withContext(Dispatchers.IO) {
            ensureChannelsLoadedInternal(channels)
        }
    }

    fun fetchChatsByIds(chatIds: LongArray) {
        if (chatIds.isEmpty()) return
        // This returns immediately while the fetch runs on scope. Every chat that answers gets
        // its own detail fetch.
        scope.launch(Dispatchers.IO) {
            Log.d("TelegramClientManager", "Iniciando extracción en lote de metadatos para ${chatIds.size} canales seguidos (${chatIds.contentToString()})")
            FetchChatsByIdsLambda(chatIds, this@TelegramClientManager)(this)
            Log.d("TelegramClientManager", "📥 Extracción en lote de metadatos de recomendaciones de ${chatIds.size} canales completada en segundo plano.")
        }
    }

    /**
     * Borra un archivo físico del caché.
     */
    fun deleteFile(fileId: Int, callback: ((Boolean) -> Unit)? = null) {
        // Deletion is skipped while an external player reads the file, and the callback then gets
        // false, the same as a failed deletion. When client is null nothing is sent and the
        // callback is never invoked.
        if (!LocalStreamingServerV2.isExternalPlaybackActive) {
            client?.send(TdApi.DeleteFile(fileId)) { result ->
                val deleted = result is TdApi.Ok
                if (deleted) {
                    // The in-memory entry is dropped only when TDLib confirms with TdApi.Ok.
                    getFileDownloadMap().remove(fileId)
                }
                callback?.invoke(deleted)
            }
            return
        }
        Log.i("TelegramClientManager", "deleteFile($fileId) ignorado: reproducción externa (VLC) activa")
        callback?.invoke(false)
    }

    /**
     * Descarga un fragmento del archivo a partir de offset, con la prioridad indicada.
     */
    fun downloadChunk(fileId: Int, offset: Long, limit: Long, priority: Int) {
        ensureTdlibMediaDirectories()
        // Errors are only logged. The caller receives no result from this call.
        client?.send(TdApi.DownloadFile(fileId, priority, offset, limit, false)) { result ->
            if (result is TdApi.Error) {
                Log.e("TelegramClientManager", "downloadChunk error (fileId=$fileId, offset=$offset, limit=$limit): ${result.code} - ${result.message}")
                return@send
            }
            if (result is TdApi.File) {
                Log.d("TelegramClientManager", "downloadChunk ok (fileId=$fileId, offset=$offset, limit=$limit): size=${result.size}, dl=${result.local.downloadedSize}")
            }
        }
    }

    /**
     * Descarga la miniatura si aún no está completa en disco.
     */
    fun downloadThumbnail(fileId: Int) {
        // A fileId of 0 is treated as no thumbnail.
        if (fileId == 0) return
        val cached = getFileDownloadMap()[fileId]
        if (cached != null) {
            val local = cached.local
            // The request is skipped only when the cached entry is complete and the file is still
            // on disk. A file removed by cache cleaning is fetched again.
            if (local.isDownloadingCompleted && local.path.isNotEmpty() && File(cached.local.path).exists()) {
                return
            }
        }
        // Priority 32 is the top of TDLib's 1–32 range. An offset of 0 with a limit of 0 requests
        // the whole file.
        client?.send(TdApi.DownloadFile(fileId, 32, 0L, 0L, false)) { result ->
            if (result is TdApi.File) {
                // The stored File may still be incomplete, in which case the next call sends the
                // request again.
                getFileDownloadMap()[fileId] = result
            }
        }
    }

    fun getDownloadedPrefixSize(fileId: kotlin.Int, offset: kotlin.Long): kotlin.Long {
        // 1. Caché Rápida
        if (offset == 0L) {
            fileDownloadMap[fileId]?.let { file ->
                if (file.local.downloadedPrefixSize > 0) {
                    return file.local.downloadedPrefixSize
                }
            }
        }
        
        // 2. Si no está en la caché, consultar TDLib
        var prefixSize = 0L
        val latch = java.util.concurrent.CountDownLatch(1)
        client?.send(TdApi.GetFileDownloadedPrefixSize(fileId, offset)) { result ->
            if (result is TdApi.FileDownloadedPrefixSize) {
                prefixSize = result.size
            }
            latch.countDown()
        }
        try {
            // This blocks the calling thread for up to 150 ms. If TDLib has not answered by then,
            // 0 is returned.
            latch.await(150L, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (e: Exception) {}
        return prefixSize
    }

    /**
     * Calcula el límite de caché dinámico según el espacio realmente disponible
     * en el teléfono del usuario para maximizar el uso sin tocar el espacio de sistema.
     */
    fun getDynamicMaxCacheBytes(): kotlin.Long {
        val availableBytes = getAvailableDiskSpaceBytes()
        val cacheBytes = getCacheSizeBytes()

        val unusedHeadroomBytes = SYSTEM_SAFETY_MARGIN_BYTES
        val minimumCacheBytes = 419430400L
        val maximumCacheBytes = MAX_DISK_CACHE_BYTES

        // Current cache bytes are added back because that space can be reused by the cache itself.
        // Example: 5368709120 available, 1073741824 cached gives 5708447744 effective, then
        // 4852180582 after the 0.85 factor, which is already inside the min/max range.
        val effectiveFreeSpace = kotlin.math.max(0L, availableBytes - unusedHeadroomBytes + cacheBytes)
        val calculated = (effectiveFreeSpace * 0.85).toLong()

        return calculated.coerceIn(minimumCacheBytes, maximumCacheBytes)
    }

    // ─── Obtener lista de todos los temas (hilos) de un grupo de foro ─────────

    suspend fun getForumTopics(
        chatId: Long,
        limit: Int,
        batchDelayMs: Long = 0L,
        onBatchReceived: (suspend (List<TelegramForumTopic>) -> Unit)? = null
    ) = getForumTopicsWithStatus(chatId, limit, batchDelayMs, onBatchReceived).topics

    suspend fun getForumTopicsWithStatus(
        chatId: Long,
        limit: Int,
        batchDelayMs: Long = 0L,
        onBatchReceived: (suspend (List<TelegramForumTopic>) -> Unit)? = null
    ): ForumTopicsResult = withContext(Dispatchers.IO) {
        getForumTopicsWithStatusBody(chatId, limit, onBatchReceived, batchDelayMs)
    }

    /**
     * Vuelve a pedir el mensaje a TDLib para obtener el ID de archivo vigente del video.
     */
    suspend fun getFreshVideoFileId(chatId: Long, messageId: Long): Int? = withContext(Dispatchers.IO) {
        FreshVideoFileIdFunction(chatId, messageId, this@TelegramClientManager).invoke()
    }

    // ─── Descargar miniatura (thumbnail) de un canal o tópico de foro ────────

    /**
     * Obtiene el path local de la miniatura si ya está descargada en el sistema de archivos.
     * Retorna null si no está disponible localmente.
     */
    fun getLocalFilePath(fileId: Int): kotlin.String? {
        val file = fileDownloadMap[fileId] ?: return null
        val path = file.local.path
        // A recorded path is returned only if the file still exists on disk.
        return if (path.isNotEmpty() && File(path).exists()) path else null
    }

    /**
     * Entrega por callback la ruta local de la miniatura: de inmediato si ya está
     * en disco, o cuando TDLib termine de descargarla.
     */
    fun getThumbnailPath(fileId: Int, onPath: (String) -> Unit) {
        // With fileId 0, onPath is never called.
        if (fileId == 0) return
        val deliver: (String) -> Unit = { path -> onPath(path) }

        val cached = fileDownloadMap[fileId]
        if (cached != null && cached.local.isDownloadingCompleted) {
            val path = cached.local.path
            if (path.isNotEmpty() && File(cached.local.path).exists()) {
                deliver(cached.local.path)
                return
            }
        }

        val delivered = BooleanRef()
        val listenerRef = ObjectRef<((TdApi.Object) -> Unit)?>()
        // The listener is registered before GetFile is sent, so a completion update that arrives
        // in between is still seen. The delivered flag ensures onPath runs at most once, whichever
        // path finishes first.
        val updateListener: (TdApi.Object) -> Unit = { update ->
            if (update is TdApi.UpdateFile && update.file.id == fileId &&
                update.file.local.isDownloadingCompleted && !delivered.element
            ) {
                delivered.element = true
                fileDownloadMap[fileId] = update.file
                listenerRef.element?.let { removeUpdateListener(it) }
                deliver(update.file.local.path)
            }
        }
        listenerRef.element = updateListener
        addUpdateListener(updateListener)

        client?.send(TdApi.GetFile(fileId)) { result ->
            onThumbnailFileResult(fileId, delivered, listenerRef, deliver, result)
        } ?: removeUpdateListener(updateListener)
    }

    /**
     * Wrapper que intenta obtener la ruta local inmediatamente.
     * Si no está disponible, inicia la descarga en segundo plano y retorna null.
     */
    fun getThumbnailPathOrDownload(fileId: Int): kotlin.String? {
        if (fileId == 0) return null
        
        val localPath = getLocalFilePath(fileId)
        if (localPath != null) return localPath
        
        // Iniciar descarga si no está en disco
        downloadThumbnail(fileId)
        return null
    }

    /**
     * Obtiene el espacio de almacenamiento total del dispositivo.
     */
    fun getTotalDiskSpaceBytes(): kotlin.Long {
        return try {
            val stat = android.os.StatFs(context.filesDir.path)
            stat.totalBytes
        } catch (e: Exception) {
            // When StatFs fails, 4294967296 bytes are assumed, which is below the 7516192768
            // threshold in isLowStorageDevice.
            4294967296L
        }
    }

    /**
     * Inicia el cliente TDLib. Debe llamarse una sola vez.
     */
    @Synchronized
    fun initTdLib() {
        // Together with @Synchronized, this check keeps a single TDLib client per manager.
        if (client != null) return
        try {
            ensureTdlibMediaDirectories()
            Client.execute(TdApi.SetLogVerbosityLevel(1))
            client = Client.create(this, null, null)
            // The provider reads client on each call, so it always sees the current instance.
            StreamWarmup.clientProvider = { client }
            android.util.Log.d("TelegramClientManager", "Cliente TDLib único creado exitosamente")
        } catch (e: Exception) {
            android.util.Log.e("TelegramClientManager", "Error fatal inicializando cliente TDLib: " + e.message, e)
            _authState.value = TelegramAuthState.Error("No se pudo iniciar TDLib: " + e.message)
        }
    }

    fun isChatArchived(chatId: Long): Boolean = archivedChatIds.contains(chatId)

    /**
     * Indica si el chat ya está cargado, comparando también sin el prefijo "100"
     * de los IDs de supergrupos y canales.
     */
    fun isChatLoaded(chatId: Long): Boolean {
        if (chatId == 0L) return false
        if (loadedChatsMap.containsKey(chatId)) return true
        // Example: -1001234567890 and 1234567890 both reduce to "1234567890" and are treated as
        // the same chat.
        val chatIdSuffix = abs(chatId).toString().removePrefix("100")
        return loadedChatsMap.keys.any { abs(it).toString().removePrefix("100") == chatIdSuffix }
    }

    fun isChatMuted(chatId: Long): Boolean = mutedChatIds.contains(chatId)

    fun isFileDownloadCompleted(fileId: Int): Boolean {
        val file = fileDownloadMap[fileId] ?: return false
        val local = file.local
        return local.isDownloadingCompleted && local.path.isNotEmpty() && File(file.local.path).exists()
    }

    // ─── Verificar si un tópico de foro existe/es válido ──────────────────────

    suspend fun checkForumTopicStatus(chatId: Long, topicId: Int): TopicAliveStatus =
        TelegramClientManagerCheckForumTopicStatus2(this, chatId, topicId)()

    suspend fun isForumTopicAlive(chatId: Long, topicId: Int): Boolean {
        return checkForumTopicStatus(chatId, topicId) is TopicAliveStatus.ALIVE
    }

    /**
     * Detecta si el dispositivo tiene poco almacenamiento
     * (menos de 7 GB en total o menos de 3 GB libres).
     */
    fun isLowStorageDevice(): Boolean {
        return getTotalDiskSpaceBytes() < 7516192768L || getAvailableDiskSpaceBytes() < 3221225472L
    }

    /**
     * Indica si el chat pertenece a un canal oficial: primero los de respaldo,
     * luego los dinámicos y por último la lista recibida.
     */
    fun isOfficialChatId(chatId: kotlin.Long, channels: List<ManagedChannel> = emptyList()): kotlin.Boolean {
        if (chatId == 0L) return false
        val chatIdSuffix = abs(chatId).toString().removePrefix("100")

        fun matches(ch: ManagedChannel): kotlin.Boolean = matchesOfficialChannel(chatId, chatIdSuffix, ch)

        // The first list that matches wins, so later lists are not consulted.
        if (FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS.any { matches(it) }) return true
        if (dynamicOfficialChannels.any { matches(it) }) return true
        return channels.any { matches(it) }
    }

    // ─── Verificar si el usuario autenticado ya es miembro de un chat ────────

    suspend fun isUserMemberOfChat(chatId: Long): Boolean = withContext(Dispatchers.IO) {
        val member = awaitResult(
            TdApi.GetChatMember(chatId, TdApi.MessageSenderUser(currentUserId))
        ) as? TdApi.ChatMember
        val status = member?.status
        // Any error or missing member yields false, as do the left and banned statuses.
        status != null && status !is TdApi.ChatMemberStatusLeft && status !is TdApi.ChatMemberStatusBanned
    }

    /**
     * Envía una petición a TDLib y suspende hasta recibir la respuesta.
     * Retorna null si el cliente todavía no fue creado.
     */
    private suspend fun <R : TdApi.Object> awaitResult(function: TdApi.Function<R>): TdApi.Object? {
        // Callers treat this null like any failed request, because their casts with as? turn it
        // into null.
        val currentClient = client ?: return null
        // A result that arrives after cancellation is dropped instead of resuming a finished
        // continuation.
        return suspendCancellableCoroutine { continuation ->
            currentClient.send(function) { result ->
                if (continuation.isActive) continuation.resume(result)
            }
        }
    }

    suspend fun joinChatByInviteLink(inviteLink: String): Boolean = withContext(Dispatchers.IO) {
        JoinChatByInviteLinkCoroutine(inviteLink, this@TelegramClientManager)()
    }

    suspend fun leaveChat(chatId: Long): Boolean = withContext(Dispatchers.IO) {
        LeaveChatCoroutine(this@TelegramClientManager, chatId)()
    }

    // ─── Favoritos cacheados (muteados y archivados) — scopeados por usuario ──

    @Synchronized
    fun loadUserMutedAndArchived(userId: Long) {
        // With userId 0 nothing is loaded, and the sets from the previous user remain as they are.
        if (userId == 0L) return
        try {
            val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val mutedSet = sharedPreferences.getStringSet(getMutedPrefKey(userId), null)
            // Clearing before adding makes the loaded sets replace the old ones. Stored entries
            // that don't parse as Long are dropped.
            mutedChatIds.clear()
            if (mutedSet != null) {
                mutedChatIds.addAll(mutedSet.mapNotNull { it.toLongOrNull() })
            }
            val archivedSet = sharedPreferences.getStringSet(getArchivedPrefKey(userId), null)
            archivedChatIds.clear()
            if (archivedSet != null) {
                archivedChatIds.addAll(archivedSet.mapNotNull { it.toLongOrNull() })
            }
            Log.i(
                "TelegramClientManager",
                "Canales oficiales para usuario $userId cargados: ${mutedChatIds.size} silenciados, " +
                    "${archivedChatIds.size} archivados."
            )
        } catch (e: Exception) {
            Log.w("TelegramClientManager", "Error cargando canales silenciados/archivados para usuario $userId: ${e.message}")
        }
    }

    suspend fun logout(): Boolean = withContext(Dispatchers.IO) {
        logoutSession()
    }

    /**
     * Order matters: the coroutine adapter sees each update first, then the listeners, and only
     * then is local state touched. A throwing listener is caught so it cannot stop the remaining
     * listeners or the handling below.
     */
    override fun onResult(update: TdApi.Object?) {
        if (update == null) return
        TdCoroutinesAdapter.dispatchUpdate(update)
        updateListeners.forEach { listener ->
            try {
                listener.invoke(update)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        when (update) {
            is org.drinkless.tdlib.TdApi.UpdateNewMessage -> {
                // With DROP_OLDEST, tryEmit never suspends or fails; a collector that falls behind
                // loses the oldest buffered messages.
                newMessagesFlow.tryEmit(update.message)
            }
            is org.drinkless.tdlib.TdApi.UpdateChatLastMessage -> {
                // The same message can arrive here as well as through UpdateNewMessage, so
                // collectors may see it twice.
                update.lastMessage?.let {
                    newMessagesFlow.tryEmit(it)
                }
            }
            is org.drinkless.tdlib.TdApi.UpdateAuthorizationState -> {
                handleAuthState(update.authorizationState)
            }
            is org.drinkless.tdlib.TdApi.UpdateFile -> {
                // Guardar siempre el archivo actualizado en el mapa
                fileDownloadMap[update.file.id] = update.file
                
                // The path is used only once the download is complete and the file is on disk;
                // partial progress updates are only recorded in fileDownloadMap.
                if (update.file.local.isDownloadingCompleted && update.file.local.path.isNotEmpty()) {
                    if (File(update.file.local.path).exists()) {
                        var updated = false
                        // Replacing values while iterating is allowed on a ConcurrentHashMap and
                        // does not throw ConcurrentModificationException.
                        loadedChatsMap.forEach { (chatId, chat) ->
                            if (chat.photoFileId == update.file.id && chat.photoUrl != update.file.local.path) {
                                loadedChatsMap[chatId] = chat.copy(photoUrl = update.file.local.path)
                                updated = true
                            }
                        }
                        // The channel list is republished only when some chat's photo path really
                        // changed.
                        if (updated) {
                            _userChannels.value = loadedChatsMap.values.sortedBy { it.title }
                        }
                    }
                }
            }
            is org.drinkless.tdlib.TdApi.UpdateChatPhoto -> {
                val chat = loadedChatsMap[update.chatId]
                if (chat != null) {
                    val smallFile = update.photo?.small
                    // A finished, existing thumbnail is used directly. Otherwise a download is
                    // requested and photoUrl stays null until the UpdateFile branch matches the
                    // stored photoFileId. An id of 0 is never downloaded, and a removed photo
                    // stores photoFileId 0.
                    val photoPath = if (smallFile?.local?.isDownloadingCompleted == true && smallFile.local.path.isNotEmpty() && File(smallFile.local.path).exists()) {
                        smallFile.local.path
                    } else {
                        if (smallFile != null && smallFile.id != 0) {
                            downloadThumbnail(smallFile.id)
                        }
                        null
                    }
                    loadedChatsMap[update.chatId] = chat.copy(
                        photoUrl = photoPath,
                        photoFileId = smallFile?.id ?: 0
                    )
                    _userChannels.value = loadedChatsMap.values.sortedBy { it.title }
                }
            }
            is org.drinkless.tdlib.TdApi.Chats -> {
                // Cuando se cargan o se sincronizan chats, obtener detalles completos automáticamente
                fetchChatDetails(update.chatIds)
            }
            is org.drinkless.tdlib.TdApi.UpdateNewChat -> {
                // Obtener detalles completos del chat nuevo
                fetchChatDetails(longArrayOf(update.chat.id))
            }
            is org.drinkless.tdlib.TdApi.UpdateChatTitle -> {
                val chat = loadedChatsMap[update.chatId]
                if (chat != null) {
                    loadedChatsMap[update.chatId] = chat.copy(title = update.title)
                    _userChannels.value = loadedChatsMap.values.sortedBy { it.title }
                }
            }
            is org.drinkless.tdlib.TdApi.UpdateChatPosition -> {
                // Only position changes in the main chat list trigger a fetch; archive and folder
                // lists are ignored.
                if (update.position.list is org.drinkless.tdlib.TdApi.ChatListMain) {
                    fetchChatDetails(longArrayOf(update.chatId))
                }
            }
            is org.drinkless.tdlib.TdApi.UpdateDeleteMessages -> {
                // Cuando se eliminan mensajes permanentemente en un canal o sala, se marcan como borrados en Room
                // y se limpian favoritos y progreso de los mensajes y temas afectados
                if (update.isPermanent) {
                    val chatId = update.chatId
                    val deletedIds = update.messageIds.toList()
                    Log.i("TelegramClientManager", "TdApi.UpdateDeleteMessages permanente recibido para chat $chatId: ${deletedIds.size} mensajes")

                    // Room work runs on IO in its own scope and is not awaited, so onResult
                    // returns at once. A failure is logged and can leave the steps before it
                    // applied.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            val db = WatchProgressDatabase.getDatabase(context)
                            val cacheDao = db.channelMediaCacheDao()

                            val nowMillis = System.currentTimeMillis()

                            // 1. Obtener los mensajes antes de borrados para extraer datos de temas
                            val deletedMessages = deletedIds.mapNotNull { id -> cacheDao.getByChatAndMessageId(chatId, id) }

                            // Identificar posibles topicIds afectados en este borrado masivo
                            val affectedTopicIds = deletedMessages.map { it.topicId }.filter { it > 0 }.distinct()

                            // 2. Marcar como eliminados con borrado suave
                            val deletedCount = cacheDao.markMessagesDeleted(chatId, deletedIds, nowMillis)
                            Log.i("TelegramClientManager", "Borrado suave UpdateDeleteMessages marcó $deletedCount registros de channel_media_cache para chat $chatId")

                            // 3. Borrar favoritos y progreso de los mensajes individuales borrados
                            val compositeProgressIds = deletedIds.map { "${chatId}_$it" }
                            db.favoriteDao().deleteFavorites(compositeProgressIds)
                            db.watchProgressDao().deleteProgresses(compositeProgressIds)

                            // 4. Comprobar si algún tema perdió todos sus episodios vivos y esconder su tarjeta
                            for (tid in affectedTopicIds) {
                                val activeAmount = cacheDao.getLiveEpisodeCountForTopic(chatId, tid)
                                // A topic card is hidden only when no live episode remains; a
                                // partial deletion leaves it visible.
                                if (activeAmount == 0) {
                                    Log.i("TelegramClientManager", "UpdateDeleteMessages: Tema $tid en chat $chatId sin episodios vivos restantes. Ocultando tarjeta de tema.")
                                    cacheDao.markTopicCardDeleted(chatId, tid, nowMillis)
                                    // Topic-level entries use the form "chatId_topic_topicId".
                                    val topicCompId = "${chatId}_topic_$tid"
                                    // Borrar también favoritos y progreso de este tema si los hubiera
                                    db.favoriteDao().deleteFavorite(topicCompId)
                                    db.watchProgressDao().deleteProgress(topicCompId)
                                }
                            }
                        } catch (e: Exception) {
                            Log.w("TelegramClientManager", "Error en auto-purga UpdateDeleteMessages: ${e.message}")
                        }
                    }
                    // Propagar el evento al listener suscrito
                    onMessagesDeletedListener?.invoke(chatId, deletedIds)
                }
            }
            is org.drinkless.tdlib.TdApi.UpdateMessageContent -> {
                val chatId = update.chatId
                val messageId = update.messageId
                val newContent = update.newContent

                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val db = WatchProgressDatabase.getDatabase(context)
                        val cacheDao = db.channelMediaCacheDao()
                        // Messages that were never cached are ignored.
                        val entity = cacheDao.getByChatAndMessageId(chatId, messageId) ?: return@launch

                        // 1. Extraer el nuevo nombre de archivo y datos auxiliares del mensaje actualizado
                        var newRawFileName = entity.rawFileName
                        var newDuration = entity.durationText
                        var newFileId = entity.fileId
                        var newFileSize = entity.fileSize
                        // Starts empty, so content that is not video, document or text gets no
                        // caption: the title comes from the file name alone and the overview is
                        // kept.
                        var newCaption = ""

                        when (newContent) {
                            is org.drinkless.tdlib.TdApi.MessageVideo -> {
                                newRawFileName = newContent.video.fileName.ifBlank { entity.rawFileName }
                                // Whole minutes from seconds, so 150 s gives "2m". Anything under
                                // 60 s keeps the previous text.
                                newDuration = (newContent.video.duration / 60).let { if (it > 0) "${it}m" else entity.durationText }
                                newFileId = newContent.video.video.id
                                newFileSize = newContent.video.video.size
                                newCaption = newContent.caption?.text ?: ""
                            }
                            is org.drinkless.tdlib.TdApi.MessageDocument -> {
                                newRawFileName = newContent.document.fileName.ifBlank { entity.rawFileName }
                                newFileId = newContent.document.document.id
                                newFileSize = newContent.document.document.size
                                newCaption = newContent.caption?.text ?: ""
                            }
                            is org.drinkless.tdlib.TdApi.MessageText -> {
                                // A text edit changes only the caption; the file fields keep their
                                // cached values.
                                newCaption = newContent.text?.text ?: ""
                            }
                            else -> {}
                        }

                        // 2. Recalcular metadatos preservando las correcciones de usuario (isUserCorrected)
                        val updatedEntity = if (!entity.isUserCorrected) {
                            // Si el usuario no ha reparado el título manualmente, lo recalculamos a partir del archivo/texto nuevo
                            val parsed = com.melritix.flipegramtv.data.parser.TitleParser.parse(newRawFileName)
                            
                            // A caption that parses to a title wins over the file name. Otherwise
                            // the parsed file name is used, then the raw file name.
                            val finalTitle = if (newCaption.isNotBlank()) {
                                val parsedCaption = com.melritix.flipegramtv.data.parser.TitleParser.parse(newCaption).cleanTitle
                                if (parsedCaption.isNotBlank()) parsedCaption else parsed.cleanTitle.ifBlank { newRawFileName }
                            } else {
                                parsed.cleanTitle.ifBlank { newRawFileName }
                            }

                            entity.copy(
                                rawFileName = newRawFileName,
                                title = finalTitle.ifBlank { entity.title },
                                overview = if (newCaption.isNotBlank()) newCaption else entity.overview,
                                durationText = newDuration,
                                fileId = newFileId,
                                fileSize = newFileSize,
                                sortKey = com.melritix.flipegramtv.data.db.computeSortKey(finalTitle)
                            )
                        } else {
                            // Actualizamos las propiedades de tamaño o peso del archivo, pero conservamos el título reparado manualmente
                            entity.copy(
                                rawFileName = newRawFileName,
                                durationText = newDuration,
                                fileId = newFileId,
                                fileSize = newFileSize
                            )
                        }

                        cacheDao.updateItems(listOf(updatedEntity))
                        Log.i("TelegramClientManager", "UpdateMessageContent aplicado en Room para msg $messageId en chat $chatId (archivo=$newRawFileName, title=${updatedEntity.title}, isUserCorrected=${entity.isUserCorrected})")
                    } catch (e: Exception) {
                        Log.w("TelegramClientManager", "Error procesando UpdateMessageContent msg $messageId: ${e.message}")
                    }
                }
            }
            is org.drinkless.tdlib.TdApi.UpdateForumTopicInfo -> {
                val topicInfo = update.info
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val db = WatchProgressDatabase.getDatabase(context)
                        val cacheDao = db.channelMediaCacheDao()
                        // Topic cards are stored under "chatId_topic_forumTopicId"; topics without
                        // a cached card are ignored.
                        val entityId = "${topicInfo.chatId}_topic_${topicInfo.forumTopicId}"
                        val entity = cacheDao.getById(entityId) ?: return@launch

                        // A user-corrected topic card is left completely untouched.
                        if (!entity.isUserCorrected) {
                            val parsedTopicName = com.melritix.flipegramtv.data.parser.TitleParser.parse(topicInfo.name).cleanTitle
                            val newTitle = parsedTopicName.ifEmpty { topicInfo.name }
                            
                            cacheDao.updateItems(
                                listOf(
                                    entity.copy(
                                        title = newTitle,
                                        rawFileName = topicInfo.name,
                                        sortKey = com.melritix.flipegramtv.data.db.computeSortKey(newTitle)
                                    )
                                )
                            )
                            Log.i("TelegramClientManager", "UpdateForumTopicInfo aplicado para tema '${topicInfo.name}' en chat ${topicInfo.chatId} -> nuevo título '$newTitle'")
                        }
                    } catch (e: Exception) {
                        Log.w("TelegramClientManager", "Error procesando UpdateForumTopicInfo topic ${topicInfo.forumTopicId}: ${e.message}")
                    }
                }
            }
            is org.drinkless.tdlib.TdApi.Error -> {
                Log.w("TelegramClientManager", "TDLib Error [${update.code}]: ${update.message}")
                
                // Monitorear si hay errores de autorización que requieran cerrar la sesión
                if (update.code == 401 || update.message.contains("Unauthorized", ignoreCase = true)) {
                    _authState.value = TelegramAuthState.Initial
                } else if (update.message.contains("Can't lock file", ignoreCase = true)) {
                    // Conflicto de bloqueo de archivos de la base de datos de TDLib
                    Log.e("TelegramClientManager", "TDLib lock error: ${update.message}")
                    _authState.value = TelegramAuthState.Error("Base de datos ocupada. Reinicia la aplicación.")
                }
            }
        }
    }

    /** Pre-descarga en segundo plano los avatares de los canales oficiales. */
    fun preloadOfficialAvatars(channels: List<ManagedChannel>) {
        if (channels.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            preloadAvatarsBlock(channels)
        }
    }

    fun setDynamicOfficialChannels(channels: List<ManagedChannel>) {
        // Drops non-official entries and any with id 0.
        dynamicOfficialChannels = channels.filter { it.isOfficial && it.id != 0L }
    }

    // ───────────────────────────────────────────────────────────────────────────
    // PRELOAD: pre-carga en disco, en segundo plano, el comienzo del vídeo indicado
    // hasta tener minBytes (o el vídeo entero), esperando como mucho timeoutMs.
    // ───────────────────────────────────────────────────────────────────────────
    suspend fun preloadVideo(
        fileId: Int, 
        minBytes: Long, 
        timeoutMs: Long,
        onProgress: (downloadedSize: Long, totalSize: Long) -> Unit,
    ): Result<String> {
        return withContext(Dispatchers.IO) {
            preloadVideoBlock(fileId, onProgress, minBytes, timeoutMs)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // readFilePart: lectura directa de bytes desde TDLib.
    // Bloquea hasta completar o timeout.
    //
    // @param fileId       ID TDLib del archivo
    // @param offset       posición en el archivo (bytes)
    // @param limit        bytes a leer (máx 1 MB por llamada)
    // @param partLimitMs  timeout máximo de la operación
    // @return             ByteArray con los bytes leídos, o null si error/timeout
    // ─────────────────────────────────────────────────────────────────────────
    fun readFilePart(fileId: Int, offset: Long, limit: Long, partLimitMs: Long): ByteArray? {
        // Clamps each read to between 1 byte and 1 MiB. For example, a limit of 0 becomes 1, and a
        // limit of 5 MiB becomes 1048576.
        val safeLimit = limit.coerceIn(1L, 1024L * 1024)
        val latch = CountDownLatch(1)
        // Written on the TDLib callback thread and read here only after the latch wait ends. On
        // timeout it is still null.
        var result: ByteArray? = null
        client?.send(TdApi.ReadFilePart(fileId, offset, safeLimit)) { obj ->
            when (obj) {
                is TdApi.Data -> result = obj.data
                is TdApi.Error -> Log.w(TAG, "readFilePart error (fileId=$fileId, offset=$offset): ${obj.code} - ${obj.message}")
            }
            // Counts down on any response, including errors, so the waiting thread never blocks
            // for the full timeout once TDLib has answered.
            latch.countDown()
        }
        // If there is no client, nothing counts the latch down, so this waits the whole timeout
        // and returns null. An interrupt is swallowed and also yields the current result.
        try { latch.await(partLimitMs, java.util.concurrent.TimeUnit.MILLISECONDS) } catch (_: Exception) { }
        return result
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Refresca el estado del archivo en TDLib (GetFile) y devuelve la ruta local
    // en una sola llamada.
    // ───────────────────────────────────────────────────────────────────────────
    fun refreshAndGetLocalFilePath(fileId: Int): String? {
        val latch = CountDownLatch(1)
        var resultPath: String? = null
        
        client?.send(TdApi.GetFile(fileId), refreshFileHandler(fileId, latch) { resultPath = it })
        
        // Esperar la respuesta de GetFile (máx. 500 ms)
        try {
            // The wait is capped at 500 ms, so a slow TDLib response falls through to the already
            // cached path.
            latch.await(500, java.util.concurrent.TimeUnit.MILLISECONDS)
        } catch (_: Exception) {}

        // Si no hubo respuesta, se usa la ruta local ya conocida
        return resultPath ?: getLocalFilePath(fileId)
    }

    /**
     * Handler of the GetFile above: stores the fresh File, hands on its local path when that
     * file is on disk, and always releases the waiting thread.
     */
    private fun refreshFileHandler(fileId: Int, latch: CountDownLatch, onPath: (String) -> Unit) =
        Client.ResultHandler { result ->
            if (result is TdApi.File) {
                fileDownloadMap[fileId] = result
                val path = result.local.path
                if (path.isNotEmpty() && File(path).exists()) onPath(path)
            }
            latch.countDown()
        }

    // ───────────────────────────────────────────────────────────────────────────
    // refreshChats: re-lanza la carga de chats sin reinicializar el cliente TDLib.
    // Solo relanza las peticiones de carga.
    // ───────────────────────────────────────────────────────────────────────────
    fun refreshChats() {
        scope.launch(Dispatchers.IO) {
            loadAllChats()
        }
    }

    fun removeUpdateListener(listener: (TdApi.Object) -> Unit) {
        updateListeners.remove(listener)
    }

    /**
     * Throws IllegalStateException when the client has not been created.
     */
    fun requireClient(): Client =
        client ?: error("Telegram Client no inicializado")

    fun resetAuth() {
        _authState.value = TelegramAuthState.Loading
        _qrCodeLink.value = null
        val currentClient = client
        // Without a client, initialisation replaces the QR request.
        if (currentClient == null) {
            initTdLib()
            return
        }
        // TDLib refuses a QR request while signed in: the account is signed out first, and the
        // restarted client asks for a new QR code.
        if (currentAuthState is TdApi.AuthorizationStateReady) {
            scope.launch { logoutSession() }
            return
        }
        // TDLib also refuses it while the other device has yet to confirm the last QR code: that
        // code is shown again.
        val waitingState = currentAuthState
        if (waitingState is TdApi.AuthorizationStateWaitOtherDeviceConfirmation) {
            handleAuthState(waitingState)
            return
        }
        currentClient.send(TdApi.RequestQrCodeAuthentication(), this)
    }

    fun sendAuthCode(code: String) {
        checkAuthenticationCode(code)
    }

    /**
     * Sets the phone number to trigger the SMS/Telegram verify code login.
     */
    fun sendPhoneNumber(phone: String) {
        // Strips everything except digits and '+', then ensures a leading '+'. For example, "(34)
        // 600-123" becomes "+34600123".
        val pattern = Pattern.compile("[^0-9+]")
        val matcher = pattern.matcher(phone)
        var cleanPhone = matcher.replaceAll("")

        if (!cleanPhone.startsWith("+")) {
            cleanPhone = "+$cleanPhone"
        }

        lastPhoneNumber = cleanPhone

        _authState.value = TelegramAuthState.Loading

        val settings = TdApi.PhoneNumberAuthenticationSettings().apply {
            allowFlashCall = false
            allowMissedCall = false
            isCurrentPhoneNumber = false
            hasUnknownPhoneNumber = false
        }
        
        val currentClient = client
        if (currentClient == null) {
            // With no client yet, the number is kept in pendingPhoneNumber and initialisation is
            // started instead of sending it.
            pendingPhoneNumber = cleanPhone
            initTdLib()
            return
        }
        
        // Switching away from QR login does not send the number now. It is held in
        // pendingPhoneNumber and the client is closed, with no result handler.
        if (currentAuthState is TdApi.AuthorizationStateWaitOtherDeviceConfirmation) {
            Log.i(TAG, "Cambiando de QR a Teléfono, reseteando TDLib para enviar número...")
            pendingPhoneNumber = cleanPhone
            client?.send(TdApi.Close(), null)
            return
        }
        
        // Only errors are handled here; the next step arrives as an authorization state update.
        currentClient.send(TdApi.SetAuthenticationPhoneNumber(cleanPhone, settings)) { obj ->
            if (obj is TdApi.Error) {
                android.util.Log.e("TelegramClientManager", "SetAuthenticationPhoneNumber error [${obj.code}]: ${obj.message}")
                val userMsg = when {
                    obj.message.contains("PHONE_NUMBER_INVALID", ignoreCase = true) ->
                        "Número de teléfono inválido. Asegúrate de incluir el prefijo internacional (ej. +34, +52, +1)."
                    obj.message.contains("PHONE_NUMBER_BANNED", ignoreCase = true) ->
                        "Este número está suspendido en Telegram."
                    obj.message.contains("PHONE_NUMBER_UNOCCUPIED", ignoreCase = true) ->
                        "Este número no está registrado en Telegram. Regístralo primero en la app oficial de tu móvil."
                    // Code 429 is treated as too many requests, even when the message does not say
                    // so.
                    obj.message.contains("TOO_MANY", ignoreCase = true) || obj.code == 429 ->
                        "Demasiados intentos. Espera unos minutos antes de reintentar."
                    obj.message.contains("Request aborted", ignoreCase = true) ->
                        "Conexión reiniciada. Pulsa Recibir Código de nuevo."
                    else -> "Error al solicitar código: ${obj.message}"
                }
                _authState.value = TelegramAuthState.Error(userMsg)
            }
        }
    }

    fun setOnMessagesDeletedListener(listener: ((Long, List<Long>) -> Unit)?) {
        onMessagesDeletedListener = listener
    }

    // ─────────────────────────────────────────────────────────────────────────
    // WATCHDOG DE ALMACENAMIENTO:
    // Cada 4s verifica el espacio libre. Si cae por debajo del umbral,
    // fuerza la cancelación de la descarga activa.
    // ─────────────────────────────────────────────────────────────────────────
    fun startStorageWatchdog(fileId: Int) {
        // Cancels any previous watchdog, so only one fileId is watched at a time.
        storageWatchdogJob?.cancel()
        storageWatchdogJob = scope.launch(Dispatchers.IO) {
            val safetyMarginBytes = MIN_FREE_SPACE_BYTES
            while (isActive) {
                // The delay comes first, so the first space check happens 4 s after start.
                delay(4000)
                val freeBytes = getAvailableDiskSpaceBytes()
                if (freeBytes < safetyMarginBytes) {
                    android.util.Log.w(TAG, "StorageWatchdog: Espacio libre crítico ($freeBytes bytes). Pausando descarga de fileId=$fileId")
                    cancelDownload(fileId)
                    // Stops after a single cancellation, so the watchdog does not keep firing for
                    // the same file.
                    break
                }
            }
        }
    }

    fun stopStorageWatchdog() {
        storageWatchdogJob?.cancel()
        storageWatchdogJob = null
    }

    data class FastBatchResult(
        val items: List<TelegramVideoFile>,
        val rawCount: Int,
        val lastMsgId: Long
    )
}
