package com.melritix.flipegramtv.data.telegram

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.data.storage.StorageUtils
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

class TelegramClientManager(
    private val context: Context,
    private val scope: CoroutineScope
) : Client.ResultHandler {

    private var client: Client? = null

    // Flujo de estado de autorización
    private val _authState = MutableStateFlow<TelegramAuthState>(TelegramAuthState.Initial)

    // Flujo del enlace de código QR para iniciar sesión
    private val _qrCodeLink = MutableStateFlow<String?>(null)

    // Archivos de TDLib conocidos, indexados por id
    private val fileDownloadMap = ConcurrentHashMap<Int, TdApi.File>()

    private var lastPhoneNumber: String? = null
    private var lastPasswordHint: String? = null
    private var pendingPhoneNumber: String? = null
    private var currentAuthState: TdApi.AuthorizationState? = null
    internal var currentUserId: Long = 0

    companion object {
        @Volatile
        private var INSTANCE: TelegramClientManager? = null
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
            }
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
                    apiId = 0
                    apiHash = "YOUR_TELEGRAM_API_HASH"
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

                    val settings = TdApi.PhoneNumberAuthenticationSettings().apply {
                        allowFlashCall = false
                        allowMissedCall = false
                        isCurrentPhoneNumber = false
                        hasUnknownPhoneNumber = false
                    }

                    client?.send(TdApi.SetAuthenticationPhoneNumber(pending, settings), this)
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
                // a new one.
                client = null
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

}
