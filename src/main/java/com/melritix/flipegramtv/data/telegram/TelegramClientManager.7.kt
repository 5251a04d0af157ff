package com.melritix.flipegramtv.data.telegram

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

class TelegramClientManager private constructor(private val context: Context) : Client.ResultHandler {

    private val TAG = "TelegramClientManager"

    private var client: Client? = null
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var currentAuthState: TdApi.AuthorizationState? = null
    private var lastPhoneNumber: String? = null
    private var pendingPhoneNumber: String? = null
    private var onMessagesDeletedListener: ((Long, LongArray) -> Unit)? = null

    private val _authState = MutableStateFlow<TelegramAuthState>(TelegramAuthState.Loading)
    private val _qrCodeLink = MutableStateFlow<String?>(null)
    /**
     * Copy-on-write lets listeners be added or removed while updates are being iterated.
     */
    private val updateListeners = CopyOnWriteArrayList<(TdApi.Update) -> Unit>()

    // ─── Watchdog de almacenamiento ──────────────────────────────────────────
    private var storageWatchdogJob: Job? = null

    companion object {
        /**
         * 450 × 1024 × 1024 = 471,859,200 bytes.
         */
        private const val MIN_FREE_SPACE_BYTES = 450L * 1024 * 1024

        @Volatile private var INSTANCE: TelegramClientManager? = null

        fun getInstance(context: Context): TelegramClientManager {
            return INSTANCE ?: synchronized(this) {
                // Double-checked under the lock, so only one instance is created. The application
                // context is stored rather than the caller's context.
                INSTANCE ?: TelegramClientManager(context.applicationContext).also { instance ->
                    INSTANCE = instance
                }
            }
        }
    }

    // Canales oficiales dinámicos
    @Volatile private var dynamicOfficialChannels: List<ManagedChannel>? = null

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
    // PRELOAD: pre-carga en disco, en segundo plano, el tramo [offset, offset+limit)
    // del vídeo indicado.
    // ───────────────────────────────────────────────────────────────────────────
    suspend fun preloadVideo(
        fileId: Int, 
        offset: Long, 
        limit: Long,
        onProgress: (downloadedSize: Long, totalSize: Long) -> Unit,
    ): Result<Unit> {
        return withContext(Dispatchers.IO) {
            preloadVideoBlock(fileId, onProgress, offset, limit)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // readFilePart: lectura directa de bytes desde TDLib.
    // Bloquea hasta completar o timeout.
    //
    // @param fileId     ID TDLib del archivo
    // @param offset     posición en el archivo (bytes)
    // @param limit      bytes a leer (máx 1 MB por llamada)
    // @param timeoutMs  timeout máximo de la operación
    // @return           ByteArray con los bytes leídos, o null si error/timeout
    // ─────────────────────────────────────────────────────────────────────────
    fun readFilePart(fileId: Int, offset: Long, limit: Long, timeoutMs: Long): ByteArray? {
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
        try { latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS) } catch (_: Exception) { }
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

    // ───────────────────────────────────────────────────────────────────────────
    // refreshChats: re-lanza la carga de chats sin reinicializar el cliente TDLib.
    // Solo relanza las peticiones de carga.
    // ───────────────────────────────────────────────────────────────────────────
    fun refreshChats() {
        scope.launch(Dispatchers.IO) {
            loadAllChats()
        }
    }

    fun removeUpdateListener(listener: (TdApi.Update) -> Unit) {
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
        currentClient.send(TdApi.RequestQrCodeAuthentication(), this)
    }

    fun sendAuthCode(code: String) {
        checkAuthenticationCode(code)
    }

    fun sendPassword(password: String) {
        _authState.value = TelegramAuthState.Loading
        client?.send(TdApi.CheckAuthenticationPassword(password)) { result -> onResult(result) }
    }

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
        
        currentClient.send(TdApi.SetAuthenticationPhoneNumber(cleanPhone, settings)) { result -> onResult(result) }
    }

    fun setOnMessagesDeletedListener(listener: ((Long, LongArray) -> Unit)?) {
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
