package com.melritix.flipegramtv.data.telegram

import android.content.Context
import android.util.Log
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.computeSortKey
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.stream.v3.TdCoroutinesAdapter
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Singleton TDLib result handler: every object TDLib returns arrives in onResult and is fanned out
 * to the coroutine adapter, the external listeners and the cached chat and auth state held here.
 */
class TelegramClientManager private constructor(private val context: Context) : Client.ResultHandler {

    /**
     * Called with the chat id and the permanently deleted message ids as soon as the deletion
     * arrives, without waiting for the Room clean-up launched just before it.
     */
    private var onMessagesDeletedListener: ((Long, List<Long>) -> Unit)? = null

    private val scope = CoroutineScope(Dispatchers.Default)

    private val _authState = MutableStateFlow<TelegramAuthState>(TelegramAuthState.Initial)
    /**
     * Every republish is a fresh snapshot of loadedChatsMap sorted by title.
     */
    private val _userChannels = MutableStateFlow<List<TelegramChatInfo>>(emptyList())

    // Flujo de mensajes nuevos recibidos de TDLib
    private val newMessagesFlow = kotlinx.coroutines.flow.MutableSharedFlow<org.drinkless.tdlib.TdApi.Message>(extraBufferCapacity = 1024)

    // Cache of loaded chats to joining metadata updates. - Caché de chats cargados para unir actualizaciones de metadatos.
    private val loadedChatsMap = ConcurrentHashMap<Long, TelegramChatInfo>()
    
    // Cache de archivos descargados para recuperar el estado de fileId
    private val fileDownloadMap = ConcurrentHashMap<Int, org.drinkless.tdlib.TdApi.File>()

    // Oyentes externos que reciben cada objeto devuelto por TDLib
    private val updateListeners = CopyOnWriteArrayList<(TdApi.Object) -> Unit>()

    companion object {
        @Volatile
        private var INSTANCE: TelegramClientManager? = null

        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads from each building one. Only the
        // application context is kept, so the singleton does not pin an Activity.
        fun getInstance(context: Context): TelegramClientManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TelegramClientManager(context.applicationContext).also { INSTANCE = it }
            }
        }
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
                // With extraBufferCapacity 1024, tryEmit never suspends; it returns false and the
                // message is lost if 1024 messages are already waiting for a slow collector.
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
}
