/*
 * Wraps one TDLib client as a process-wide singleton that drives Telegram login, keeps the current
 * account's muted and archived chat ids in shared preferences, and answers forum-topic checks.
 * Every TDLib reply and update that reaches onResult changes authState or the file-progress map
 * first, and is then passed to every registered listener. Authorization updates drive the flow:
 * parameters are sent, the UI waits for phone, code or password, and on Ready the user id is
 * cached, per-user chat sets are reloaded and chat lists are paged in on a coroutine. A Closed
 * update stops the local streaming server and reopens the client for the next login.
 */
package com.melritix.flipegramtv.data.telegram

import android.content.Context
import android.os.Build
import android.util.Log
import com.melritix.flipegramtv.BuildConfig
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * FlipeGramTV - Telegram Client Manager
 * 
 * Manages the TDLib instance, handling login sequences (phone number, auth code)
 * and retrieving subscribed channels.
 */
class TelegramClientManager private constructor(val context: Context) : Client.ResultHandler {

    private val PREFS_NAME = "flipegramtv_prefs"

    /**
     * Same preferences file that persistMutedChats and persistArchivedChats write to, so the sets
     * reloaded on Ready come from here.
     */
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    // Listener callback to expose updates to MainViewModel dynamically with safe typing
    val updateListeners = CopyOnWriteArrayList<(TdApi.Object) -> Unit>()

    /**
     * Preference-backed flag that defaults to false when never set; the setter writes
     * asynchronously with apply().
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

    /**
     * No-op result handler, so the Close reply from close() is dropped rather than routed through
     * onResult.
     */
    private fun doClose(obj: TdApi.Object) {
        // Do nothing
    }

    /**
     * Unlike closeClient, this keeps the client reference and leaves authState alone; the state
     * only moves when TDLib reports closing and closed states.
     */
    fun close() {
        client?.send(TdApi.Close(), this::doClose)
    }

    /**
     * Kotlin runs initializers in declaration order, so this block runs before client, scope,
     * _authState and the chat-id sets below are assigned.
     */
    init {
        initTdLibLogging()
        updateNotificationLanguage()
    }
    /**
     * Null until a client is opened; every send uses client?., so calls made while it is null
     * silently do nothing.
     */
    private var client: Client? = null

    // Scope for background select operations
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Current auth state exposed to the UI
    private val _authState = MutableStateFlow<TelegramAuthState>(TelegramAuthState.Uninitialized)
    /**
     * Read-only view for the UI; only this class writes _authState.
     */
    val authState: StateFlow<TelegramAuthState> = _authState.asStateFlow()

    // Caching download metadata by fileId to support progress and cache management
    private val fileDownloadMap = java.util.concurrent.ConcurrentHashMap<Int, TdApi.File>()
    private val updateMutex = kotlinx.coroutines.sync.Mutex()

    /**
     * Kept so a wrong 2FA password can be reported again with the same hint the password state
     * carried.
     */
    private var lastPasswordHint: String? = null
    /**
     * Zero means no account is known yet; the persist methods refuse to write while it is zero.
     */
    private var currentUserId = 0L
    /**
     * Concurrent key sets because they are filled from TDLib callbacks and may be read from other
     * threads.
     */
    private val mutedChatIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    private val archivedChatIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    companion object {
        private const val KEY_MUTED_CHAT_IDS_PREFIX = "muted_chat_ids_"
        private const val KEY_ARCHIVED_CHAT_IDS_PREFIX = "archived_chat_ids_"

        // 700 × 1024 × 1024 = 734,003,200 bytes of free disk below which autoCleanOldMediaCache
        // clears the cache regardless of its size.
        const val MIN_FREE_DISK_SPACE_BYTES = 700L * 1024L * 1024L // Mínimo libre de 700 MB

        // Volatile so the unlocked first read in getInstance sees an instance fully published by
        // another thread.
        @Volatile
        private var INSTANCE: TelegramClientManager? = null

        // Double-checked locking builds the manager once from the application context, so no
        // activity is retained. initializeClient is called on every call, not only the first.
        fun getInstance(context: Context): TelegramClientManager {
            val manager = INSTANCE ?: synchronized(this) {
                INSTANCE ?: TelegramClientManager(context.applicationContext).also { INSTANCE = it }
            }
            // Ensure the client is initialized if we have credentials and need it.
            manager.initializeClient()
            return manager
        }
    }

    /**
     * Keys are per account, e.g. user 12345 gives "muted_chat_ids_12345", so switching accounts
     * never mixes sets.
     */
    private fun getMutedPrefKey(userId: Long) = "$KEY_MUTED_CHAT_IDS_PREFIX$userId"
    private fun getArchivedPrefKey(userId: Long) = "$KEY_ARCHIVED_CHAT_IDS_PREFIX$userId"

    /**
     * Skips writing when no user is known or when userId is not the logged-in account, so one
     * account's set cannot be saved under another's key. Ids are stored as strings because
     * preferences only hold string sets.
     */
    private fun persistMutedChats(userId: Long) {
        if (userId == 0L) return
        if (userId != currentUserId) return
        try {
            context.getSharedPreferences(PREFS_NAME, 0).edit().putStringSet(getMutedPrefKey(userId), mutedChatIds.map { it.toString() }.toSet()).apply()
        } catch (e: Exception) {
            Log.w("TelegramClientManager", "Error guardando canales silenciados para usuario $userId: ${e.message}")
        }
    }

    /**
     * Same guards and string encoding as persistMutedChats, for the archived set.
     */
    private fun persistArchivedChats(userId: Long) {
        if (userId == 0L) return
        if (userId != currentUserId) return
        try {
            context.getSharedPreferences(PREFS_NAME, 0).edit().putStringSet(getArchivedPrefKey(userId), archivedChatIds.map { it.toString() }.toSet()).apply()
        } catch (e: Exception) {
            Log.w("TelegramClientManager", "Error guardando canales archivados para usuario $userId: ${e.message}")
        }
    }

    /**
     * Listeners live in a copy-on-write list, so adding one while onResult iterates neither throws
     * nor affects the ongoing pass.
     */
    fun addUpdateListener(listener: (TdApi.Object) -> Unit) {
        updateListeners.add(listener)
    }

    // Callback handler for client operations and updates
    override fun onResult(obj: TdApi.Object?) {
        // State handling runs first, so a listener reacting to the same object already sees the
        // updated authState or file map.
        when (obj) {
            is TdApi.UpdateAuthorizationState -> {
                handleAuthorizationState(obj.authorizationState)
            }
            is TdApi.Ok -> {
                // Successful action (e.g. password check)
            }
            is TdApi.File -> {
                // Direct response from DownloadFile synchronous request
                fileDownloadMap[obj.id] = obj
            }
            is TdApi.UpdateFile -> {
                // Progress/state updates of file downloads
                fileDownloadMap[obj.file.id] = obj.file
            }
            is TdApi.Error -> {
                Log.e("TelegramClientManager", "TDLib Error [${obj.code}]: ${obj.message}")
                // An aborted request only becomes an error while waiting for phone, code or
                // password; in any other state, such as Ready, the current state is kept.
                if (obj.message.contains("Request aborted", true)) {
                    _authState.update { curr ->
                        if (curr is TelegramAuthState.WaitCode || curr is TelegramAuthState.WaitPassword || curr is TelegramAuthState.WaitPhoneNumber) {
                            TelegramAuthState.Error("Conexión reiniciada. Inténtalo de nuevo.")
                        } else curr
                    }
                } else {
                    // Every other TDLib error replaces the auth state, whatever it was.
                    _authState.update { TelegramAuthState.Error(obj.message) }
                }
            }
            else -> {
                // Other events are only forwarded to the listeners
            }
        }

        // Notify local registered live update listeners
        obj?.let { msg ->
            updateListeners.forEach { listener ->
                try {
                    // Each listener is isolated: a throwing listener is logged and the remaining
                    // ones still run.
                    listener(msg)
                } catch (t: Throwable) {
                    Log.e("TelegramClientManager", "Error en listener de actualizaciones: ${t.message}")
                }
            }
        }
    }

    /**
     * Maps TDLib authorization states onto TelegramAuthState; states not listed leave authState
     * unchanged.
     */
    private fun handleAuthorizationState(authState: TdApi.AuthorizationState?) {
        when (authState) {
            is TdApi.AuthorizationStateWaitTdlibParameters -> {
                val apiIdStr = BuildConfig.TELEGRAM_API_ID
                val apiHash = BuildConfig.TELEGRAM_API_HASH

                // Missing build credentials stop the flow here with an error state, and no
                // parameters are sent.
                if (apiIdStr.isBlank() || apiHash.isBlank()) {
                    _authState.value = TelegramAuthState.Error("Faltan credenciales API_ID o API_HASH")
                    android.util.Log.e("TelegramClientManager", "Falta configurar API_ID o API_HASH.")
                    return
                }

                // The id is trimmed before parsing, so a value like " 123 " becomes 123.
                val apiId = apiIdStr.trim().toInt()

                val parameters = TdApi.TdlibParameters().apply {
                    databaseDirectory = context.filesDir.absolutePath + "/tdlib-db"
                    useMessageDatabase = true
                    useSecretChats = false
                    this.apiId = apiId
                    this.apiHash = apiHash.trim()
                    systemLanguageCode = "es"
                    deviceModel = Build.MODEL
                    systemVersion = Build.VERSION.RELEASE
                    applicationVersion = BuildConfig.VERSION_NAME
                }

                // Sent with this as handler, so the reply (Ok or Error) goes through onResult like
                // any update.
                client?.send(TdApi.SetTdlibParameters(parameters), this)
            }
            is TdApi.AuthorizationStateWaitPhoneNumber -> {
                _authState.value = TelegramAuthState.WaitPhoneNumber
            }
            is TdApi.AuthorizationStateWaitCode -> {
                _authState.value = TelegramAuthState.WaitCode
            }
            is TdApi.AuthorizationStateWaitPassword -> {
                // A blank hint is stored as null so the UI can treat "no hint" uniformly.
                lastPasswordHint = authState.passwordHint?.takeIf { it.isNotBlank() }
                _authState.value = TelegramAuthState.PasswordRequested(
                    hint = lastPasswordHint,
                    error = null
                )
            }
            is TdApi.AuthorizationStateReady -> {
                // Ready is published before the user id is known; currentUserId stays at its old
                // value until GetMe replies.
                _authState.value = TelegramAuthState.Ready
                // Colocar en caché el ID del usuario actual
                client?.send(TdApi.GetMe()) { obj ->
                    val me = obj as? TdApi.User
                    // Any non-User reply yields 0, and then the cached id and sets are left
                    // untouched.
                    val meId = me?.id ?: 0L
                    if (meId != 0L) {
                        // The id is set before the sets are reloaded, so the persist guards accept
                        // writes for this account; each set is cleared first so another account's
                        // ids do not remain. Unparsable stored entries are dropped by
                        // toLongOrNull.
                        currentUserId = meId
                        mutedChatIds.clear()
                        mutedChatIds.addAll(prefs.getStringSet(getMutedPrefKey(currentUserId), emptySet())
                            ?.mapNotNull { it.toLongOrNull() }
                            ?.toSet() ?: emptySet())
                        archivedChatIds.clear()
                        archivedChatIds.addAll(prefs.getStringSet(getArchivedPrefKey(currentUserId), emptySet())
                            ?.mapNotNull { it.toLongOrNull() }
                            ?.toSet() ?: emptySet())
                    }
                }
                // Load personal channel folders
                loadChatFolders()
                // Luego, pre-cargar IDs de canales/chats al iniciar sesión
                scope.launch {
                    // Chat loading suspends between pages, so it runs in the scope instead of
                    // blocking this callback.
                    loadAllChats()
                }
            }
            is TdApi.AuthorizationStateLoggingOut -> {
                _authState.value = TelegramAuthState.LoggingOut
            }
            is TdApi.AuthorizationStateClosing -> {
                _authState.value = TelegramAuthState.Closing
            }
            is TdApi.AuthorizationStateClosed -> {
                // Closed resets the state, stops streaming and reopens a client, so the app is
                // ready for the next login without restart.
                _authState.value = TelegramAuthState.Uninitialized
                // Automatically restart client listener for the next login
                LocalStreamingServerV2.stop()
                openClient()
            }
            else -> {
                // Other states
            }
        }
    }

    /**
     * Sets the phone number to trigger the SMS/Telegram verify code login.
     */
    fun sendPhoneNumber(phone: String) {
        // Loading is set immediately; on success the callback sets nothing, and the state only
        // moves when an authorization update reaches onResult.
        _authState.value = TelegramAuthState.Loading
        client?.send(TdApi.SetAuthenticationPhoneNumber(phone.trim(), null)) { obj ->
            if (obj is TdApi.Error) {
                android.util.Log.e("TelegramClientManager", "SetAuthenticationPhoneNumber error [${obj.code}]: ${obj.message}")
                // Branches are checked in order, so a message matching several patterns gets the
                // first one; code 429 counts as too many attempts even without the text.
                val userMsg = when {
                    obj.message.contains("PHONE_NUMBER_INVALID", ignoreCase = true) ->
                        "Número de teléfono inválido. Asegúrate de incluir el prefijo internacional (ej. +34, +52, +1)."
                    obj.message.contains("PHONE_NUMBER_BANNED", ignoreCase = true) ->
                        "Este número está suspendido en Telegram."
                    obj.message.contains("PHONE_NUMBER_UNOCCUPIED", ignoreCase = true) ->
                        "Este número no está registrado en Telegram. Regístralo primero en la app oficial de tu móvil."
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

    /**
     * Authorizes using the code received from Telegram.
     */
    fun checkAuthenticationCode(code: String) {
        // Strip any non-digit characters just for safety (dashes, spaces)
        val sanitizedCode = code.replace("[^0-9]".toRegex(), "").trim()
        // Non-digits are removed first, e.g. "12-345 " becomes "12345"; the reply is fed into
        // onResult so errors set the Error state and listeners see it.
        _authState.value = TelegramAuthState.Loading
        client?.send(TdApi.CheckAuthenticationCode(sanitizedCode)) { obj -> onResult(obj) }
    }

    /**
     * Authorizes using the 2FA cloud password.
     */
    fun sendPassword(password: String) {
        val trimmedPwd = password.trim()
        // No Loading state is set here, so the password screen stays shown while the check runs.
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
                // A failed password keeps the password state with the stored hint plus an error,
                // instead of switching to Error, so the user can retry in place.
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
        // Pages the main list in batches of 100, at most 25 requests (up to 2,500 chats), waiting
        // for each reply. Any non-Ok reply, including an error or a failed await, ends the loop; a
        // 120 ms pause separates pages.
        var loadedMainDone = false
        var requestCount = 0
        while (!loadedMainDone && requestCount < 25) {
            requestCount++
            val deferred = CompletableDeferred<TdApi.Object>()
            // With no client the elvis break leaves the loop at once instead of waiting on a
            // deferred that would never complete.
            client?.send(TdApi.LoadChats(TdApi.ChatListMain(), 100), { it ->
                deferred.complete(it)
            }) ?: break
            val res = try { deferred.await() } catch (e: Exception) { null }
            if (res is TdApi.Ok) {
                kotlinx.coroutines.delay(120)
            } else {
                loadedMainDone = true
            }
        }
        // Not awaited: archive paging starts right after this request is sent, and up to 500
        // main-list ids reach fetchChatDetails whenever the reply comes.
        client?.send(TdApi.GetChats(TdApi.ChatListMain(), 500), Client.ResultHandler { result ->
            if (result is TdApi.Chats) {
                val ids = result.chatIds
                fetchChatDetails(ids)
            }
        })

        var loadedArchiveDone = false
        var archiveRequestCount = 0
        // Same paging for the archive list, capped at 10 requests (up to 1,000 chats) with 100 ms
        // pauses.
        while (!loadedArchiveDone && archiveRequestCount < 10) {
            archiveRequestCount++
            val deferred = CompletableDeferred<TdApi.Object>()
            client?.send(TdApi.LoadChats(TdApi.ChatListArchive(), 100), { it ->
                deferred.complete(it)
            }) ?: break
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
        // Runs on the main-dispatcher scope, so callers return before the sizes are measured.
        scope.launch {
            val usedBytes = getCacheSizeBytes()
            val maxBytesDynamic = getDynamicMaxCacheBytes()
            val availableBytes = getAvailableDiskSpaceBytes()

            // Limpiamos si supera la cuota dinámica liberable o si el espacio libre del sistema cae por debajo de 700MB
            if (usedBytes > maxBytesDynamic || availableBytes < MIN_FREE_DISK_SPACE_BYTES) {
                // Either condition triggers a clear; e.g. a cache under its limit is still cleared
                // when free space is 600 MB. excludeFileId defaults to -1 and is passed through to
                // clearMediaCache.
                Log.d("TelegramClientManager", "autoCleanOldMediaCache: Caché ($usedBytes bytes) superó límite dinámico ($maxBytesDynamic bytes) o espacio libre ($availableBytes bytes) inferior a margen. Liberando...")
                clearMediaCache(excludeFileId)
            }
        }
    }

    /**
     * Cancels the download of the given file unless external playback is active.
     */
    fun cancelDownload(fileId: Int) {
        // While an external player is active the request is ignored, so the file keeps downloading
        // for that player.
        if (com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2.isExternalPlaybackActive() ||
            com.melritix.flipegramtv.MainActivity.isExternalPlayerActive
        ) {
            android.util.Log.i("TelegramClientManager", "cancelDownload($fileId) ignorado: reproducción externa (VLC) activa")
            return
        }
        // The second argument false asks TDLib to cancel even a download already in progress; with
        // a null handler the reply is dropped.
        client?.send(TdApi.CancelDownloadFile(fileId, false), null)
    }

    /**
     * Closes the TDLib client and resets the auth state.
     */
    fun closeClient() {
        // The reference is dropped and the state reset right away, without waiting for TDLib's
        // closing states.
        client?.send(TdApi.Close(), null)
        client = null
        _authState.value = TelegramAuthState.Uninitialized
    }

    /**
     * Returns null when the chat cannot be fetched, false for chats that are not supergroups or
     * where a message in the thread is seen, true when any probe fails with 400 and
     * THREAD_NOT_FOUND or TOPIC_DELETED, and false otherwise.
     */
    suspend fun checkForumTopicStatus(chatId: Long, threadId: Int): Boolean? {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Each TDLib call is turned into a suspension; when the client is null the
            // continuation resumes with null at once.
            val chat = kotlinx.coroutines.suspendCancellableCoroutine<TdApi.Chat?> { cont ->
                client?.send(TdApi.GetChat(chatId)) { obj -> cont.resume(obj as? TdApi.Chat) }
                    ?: cont.resume(null)
            } ?: return@withContext null

            // A non-supergroup chat cannot hold forum topics, so false is returned without further
            // requests.
            val supergroupId = (chat.type as? TdApi.ChatTypeSupergroup)?.supergroupId
                ?: return@withContext false // Not a supergroup, hence not a forum (valid delete)

            // VALIDATION PASS A (Multiple pages)
            var lastMessageId = 0L
            var totalFetched = 0

            // Pages of 50 from the newest message back, up to 150 messages; e.g. three full pages
            // reach 150 and stop, and a short page ends it earlier.
            while (totalFetched < 150) {
                val historyObject = kotlinx.coroutines.suspendCancellableCoroutine<TdApi.Object?> { cont ->
                    client?.send(TdApi.GetChatHistory(chatId, lastMessageId, 0, 50, false)) { obj ->
                        cont.resume(obj)
                    } ?: cont.resume(null)
                } ?: break

                if (historyObject is TdApi.Error) {
                    // Only code 400 with one of these two texts proves the topic gone; any other
                    // error just ends pass A.
                    if (historyObject.code == 400 && (historyObject.message.contains("THREAD_NOT_FOUND", true) || historyObject.message.contains("TOPIC_DELETED", true))) {
                        return@withContext true
                    }
                    break
                }

                val history = historyObject as? TdApi.Messages ?: break
                if (history.messages.isEmpty()) break

                totalFetched += history.messages.size
                // The last id of each page is the oldest fetched and becomes the starting point of
                // the next page.
                lastMessageId = history.messages.last().id

                // The thread id is compared after narrowing messageThreadId to Int; any match
                // means the topic still has messages.
                if (history.messages.any { it.messageThreadId.toInt() == threadId }) {
                    return@withContext false
                }

                // Fewer than 50 messages means history is exhausted.
                if (history.messages.size < 50) break
            }

            // VALIDATION PASS B (Direct pinpoint match)
            val matchObject = kotlinx.coroutines.suspendCancellableCoroutine<TdApi.Object?> { cont ->
                client?.send(TdApi.SearchChatMessages(chatId, null, null, 0L, 0, 1, TdApi.SearchMessagesFilterEmpty(), threadId.toLong())) { obj ->
                    cont.resume(obj)
                } ?: cont.resume(null)
            }
            // Only an error reply matters here; a successful search result, even an empty one,
            // falls through to the next probe.
            if (matchObject is TdApi.Error) {
                if (matchObject.code == 400 && (matchObject.message.contains("THREAD_NOT_FOUND", true) || matchObject.message.contains("TOPIC_DELETED", true))) {
                    return@withContext true
                }
            }

            // VALIDATION PASS C (Ghost topic / OpenForumTopic pinpoint fetch)
            val topicObj = kotlinx.coroutines.suspendCancellableCoroutine<TdApi.Object?> { cont ->
                client?.send(TdApi.GetForumTopic(chatId, threadId)) { obj ->
                    cont.resume(obj)
                } ?: cont.resume(null)
            }
            // Same 400 test on the direct topic lookup.
            if (topicObj is TdApi.Error) {
                if (topicObj.code == 400 && (topicObj.message.contains("THREAD_NOT_FOUND", true) || topicObj.message.contains("TOPIC_DELETED", true))) {
                    return@withContext true
                }
            }

            // VALIDATION PASS D (Actual root message fetch trigger)
            val rootMsgObj = kotlinx.coroutines.suspendCancellableCoroutine<TdApi.Object?> { cont ->
                client?.send(TdApi.GetMessageThreadHistory(chatId, threadId.toLong(), 0L, 0, 1)) { obj ->
                    cont.resume(obj)
                } ?: cont.resume(null)
            }
            // Same 400 test on the thread-history request.
            if (rootMsgObj is TdApi.Error) {
                if (rootMsgObj.code == 400 && (rootMsgObj.message.contains("THREAD_NOT_FOUND", true) || rootMsgObj.message.contains("TOPIC_DELETED", true))) {
                    return@withContext true
                }
            }

            // No probe reported the topic gone, so it is treated as still existing.
            return@withContext false
        }
    }

}
