package com.melritix.flipegramtv.data.telegram

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.data.stream.v3.StreamWarmup
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

class TelegramClientManager(val context: Context) : Client.ResultHandler {

    companion object {
        @Volatile
        private var instance: com.melritix.flipegramtv.data.telegram.TelegramClientManager? = null
    }

    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private lateinit var PREFS_NAME: kotlin.String
    var client: Client? = null
        private set

    var currentUserId: Long = 0L
        private set

    lateinit var _authState: MutableStateFlow<TelegramAuthState>

    lateinit var qrCodeLink: StateFlow<String?>
        private set

    lateinit var userChannels: StateFlow<List<TelegramChatInfo>>
        private set

    val newMessagesFlow = kotlinx.coroutines.flow.MutableSharedFlow<TdApi.Message>()

    val loadedChatsMap = ConcurrentHashMap<Long, TelegramChatInfo>()

    val officialAvatarsMap = ConcurrentHashMap<Long, String>()

    val mutedChatIds = mutableSetOf<Long>()

    val archivedChatIds = mutableSetOf<Long>()

    val fileDownloadMap = ConcurrentHashMap<Int, TdApi.File>()

    var onMessagesDeletedListener: ((Long, LongArray) -> Unit)? = null

    @Volatile
    private var dynamicOfficialChannels: List<ManagedChannel> = emptyList()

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

    // ─── Obtener videos de un canal ───────────────────────────────────────────

    suspend fun getChannelVideos(chatId: Long, maxBatches: Int): List<TdApi.Message> =
        withContext(Dispatchers.IO) {
            // Cada lote equivale a 100 mensajes
            getChannelVideosFast(chatId, maxBatches * 100)
        }

    suspend fun getChannelVideosDelta(chatId: Long, sinceMessageId: Long, limit: Int): List<TdApi.Message> =
        withContext(Dispatchers.IO) {
            getChannelVideosFast(chatId, limit, minMessageId = sinceMessageId)
        }

    suspend fun getChannelVideosFast(
        chatId: Long,
        limit: Int,
        fromMessageId: Long = 0L,
        minMessageId: Long = 0L,
        alreadyScanned: Int = 0,
        onProgress: ((Int, Int) -> Unit)? = null,
        onBatch: ((List<TdApi.Message>, Int, Int) -> Unit)? = null
    ): List<TdApi.Message> = withContext(Dispatchers.IO) {
        val videos = mutableListOf<TdApi.Message>()
        var fromId = fromMessageId
        var scanned = alreadyScanned
        while (scanned < limit) {
            val batch = awaitResult(
                TdApi.GetChatHistory(chatId, fromId, 0, minOf(100, limit - scanned), false)
            ) as? TdApi.Messages ?: break
            val messages = batch.messages.filterNotNull()
            // An empty batch means history is exhausted. A limit not above alreadyScanned returns
            // an empty list without any request.
            if (messages.isEmpty()) break
            // Sólo se conservan los mensajes posteriores al mínimo pedido
            val inRange = messages.filter { it.id > minMessageId }
            val batchVideos = inRange.filter { it.content is TdApi.MessageVideo }
            videos.addAll(batchVideos)
            // scanned counts every message read, not only videos, so limit bounds messages scanned
            // rather than videos returned.
            scanned += messages.size
            onBatch?.invoke(batchVideos, videos.size, scanned)
            onProgress?.invoke(scanned, limit)
            // A batch containing ids at or below minMessageId means older history has been
            // reached, so no further page is requested.
            if (inRange.size < messages.size) break
            // The next request continues from the oldest id of this batch, walking history
            // backwards.
            fromId = messages.last().id
        }
        videos
    }

    // ─── Obtener total de mensajes en un chat (para progreso de IDs) ──────────

    suspend fun getChatMessageCount(chatId: Long): Long = withContext(Dispatchers.IO) {
        (awaitResult(TdApi.GetChat(chatId)) as? TdApi.Chat)?.lastMessage?.id ?: 0L
    }

    /**
     * Devuelve los IDs de la lista que ya no existen en el chat.
     */
    suspend fun getDeletedMessageIds(
        chatId: Long,
        messageIds: List<Long>?,
        timeoutMs: Long,
        onProgress: ((Int) -> Unit)?
    ): List<Long> = withContext(Dispatchers.IO) {
        if (messageIds.isNullOrEmpty()) return@withContext emptyList<Long>()
        val result = withTimeoutOrNull(timeoutMs) {
            awaitResult(TdApi.GetMessages(chatId, messageIds.toLongArray()))
        } as? TdApi.Messages ?: return@withContext emptyList<Long>()
        // TDLib devuelve null en la posición de cada mensaje borrado
        val deleted = messageIds.filterIndexed { index, _ -> result.messages.getOrNull(index) == null }
        onProgress?.invoke(messageIds.size)
        deleted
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

        val unusedHeadroomBytes = 734003200L
        val minimumCacheBytes = 419430400L
        val maximumCacheBytes = 12884901888L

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
        offsetMessageId: Long,
        onProgress: ((Int, Int) -> Unit)?
    ) = getForumTopicsWithStatus(chatId, limit, offsetMessageId, onProgress).topics

    suspend fun getForumTopicsWithStatus(
        chatId: Long,
        limit: Int,
        offsetMessageId: Long,
        onProgress: ((Int, Int) -> Unit)?
    ): ForumTopicsResult = withContext(Dispatchers.IO) {
        val result = awaitResult(
            TdApi.GetForumTopics(chatId, "", 0, offsetMessageId, 0, limit)
        ) as? TdApi.ForumTopics
        val topics = result?.topics?.filterNotNull().orEmpty()
        // Progress is reported per topic only after the whole page has arrived, so it runs from 1
        // to topics.size in one burst.
        topics.forEachIndexed { index, _ -> onProgress?.invoke(index + 1, topics.size) }
        // The status map is always empty here.
        ForumTopicsResult(topics, emptyMap())
    }

    /**
     * Vuelve a pedir el mensaje a TDLib para obtener el ID de archivo vigente del video.
     */
    suspend fun getFreshVideoFileId(chatId: Long, messageId: Long): Int = withContext(Dispatchers.IO) {
        val message = awaitResult(TdApi.GetMessage(chatId, messageId)) as? TdApi.Message
        (message?.content as? TdApi.MessageVideo)?.video?.video?.id ?: 0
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

        var delivered = false
        var listenerRef: ((TdApi.Object) -> Unit)? = null
        // The listener is registered before GetFile is sent, so a completion update that arrives
        // in between is still seen. The delivered flag ensures onPath runs at most once, whichever
        // path finishes first.
        val updateListener: (TdApi.Object) -> Unit = { update ->
            if (update is TdApi.UpdateFile && update.file.id == fileId &&
                update.file.local.isDownloadingCompleted && !delivered
            ) {
                delivered = true
                fileDownloadMap[fileId] = update.file
                listenerRef?.let { removeUpdateListener(it) }
                deliver(update.file.local.path)
            }
        }
        listenerRef = updateListener
        addUpdateListener(updateListener)

        client?.send(TdApi.GetFile(fileId)) { result ->
            if (result is TdApi.File) {
                fileDownloadMap[fileId] = result
                val path = result.local.path
                if (result.local.isDownloadingCompleted && path.isNotEmpty() && File(path).exists()) {
                    if (!delivered) {
                        delivered = true
                        listenerRef?.let { removeUpdateListener(it) }
                        deliver(path)
                    }
                } else {
                    // The path arrives later through updateListener once the download completes.
                    downloadThumbnail(fileId)
                }
            }
        }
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
     * Obtiene los videos (episodios) de un tópico de foro.
     */
    suspend fun getTopicEpisodes(
        chatId: Long,
        topicId: Int,
        limit: Int,
        onProgress: ((Int) -> Unit)?
    ): List<TdApi.Message> = withContext(Dispatchers.IO) {
        val result = awaitResult(
            TdApi.GetMessageThreadHistory(chatId, topicId.toLong(), 0L, 0, limit)
        ) as? TdApi.Messages
        // limit applies to the messages fetched, and videos are filtered afterwards, so fewer than
        // limit episodes can come back.
        val episodes = result?.messages?.filterNotNull()?.filter { it.content is TdApi.MessageVideo }.orEmpty()
        onProgress?.invoke(episodes.size)
        episodes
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
            StreamWarmup.setClientProvider { client }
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
    fun isOfficialChatId(chatId: kotlin.Long, channels: List<ManagedChannel>): kotlin.Boolean {
        if (chatId == 0L) return false
        val chatIdSuffix = abs(chatId).toString().removePrefix("100")

        fun matches(ch: ManagedChannel): kotlin.Boolean {
            return (ch.chatId != null && ch.chatId == chatId) ||
                   (ch.url?.contains(chatIdSuffix) == true)
        }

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

    suspend fun joinChatByInviteLink(inviteLink: String?): Long? = withContext(Dispatchers.IO) {
        val link = inviteLink ?: return@withContext null
        (awaitResult(TdApi.JoinChatByInviteLink(link)) as? TdApi.Chat)?.id
    }

    suspend fun leaveChat(chatId: Long): Boolean = withContext(Dispatchers.IO) {
        awaitResult(TdApi.LeaveChat(chatId)) is TdApi.Ok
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
        awaitResult(TdApi.LogOut()) is TdApi.Ok
    }

    /**
     * Archiva el chat en TDLib y lo guarda como silenciado y archivado para el usuario actual.
     */
    suspend fun muteAndArchiveChat(chatId: Long): Boolean = withContext(Dispatchers.IO) {
        val archived = awaitResult(TdApi.AddChatToList(chatId, TdApi.ChatListArchive())) is TdApi.Ok
        // The chat is stored locally as muted and archived even when AddChatToList fails. The
        // return value reflects only the TDLib result.
        mutedChatIds.add(chatId)
        archivedChatIds.add(chatId)
        // The saved sets are keyed by currentUserId, and the full in-memory sets overwrite the
        // stored ones.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putStringSet(getMutedPrefKey(currentUserId), mutedChatIds.map { it.toString() }.toSet())
            .putStringSet(getArchivedPrefKey(currentUserId), archivedChatIds.map { it.toString() }.toSet())
            .apply()
        archived
    }

}
