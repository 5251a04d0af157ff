/*
 * Gives the rest of the app one process-wide entry point to Telegram, with every call passed on to
 * the shared TelegramClientManager. It is a lazily created singleton bound to the application
 * context. Its properties re-read the manager's state on each access, so callers see the manager's
 * current client, auth state and channel data. Joining chats is the one path that goes through its
 * own TelegramJoinCoordinator rather than straight to the manager.
 */
package com.melritix.flipegramtv.data.telegram

import android.content.Context
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi
import java.util.concurrent.ConcurrentHashMap

class RealTelegramService private constructor(private val context: Context) {
    
    /**
     * Fetched once at construction; since the manager is obtained through its own getInstance,
     * this facade and other callers of that method can share the same manager state.
     */
    private val manager = TelegramClientManager.getInstance(context)

    companion object {
        // @Volatile makes a reference written inside the lock visible to threads that read it on
        // the unlocked fast path.
        @Volatile
        private var INSTANCE: RealTelegramService? = null

        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two racing first calls from building two instances. Only the first
        // caller's context is used, reduced to applicationContext so the singleton never keeps an
        // Activity alive.
        fun getInstance(context: Context): RealTelegramService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RealTelegramService(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * These are getters, not stored copies, so each read reflects the manager at that moment;
     * client can be null.
     */
    val apiId: Int get() = TelegramClientManager.API_ID
    val apiHash: String get() = TelegramClientManager.API_HASH
    val client: Client? get() = manager.client
    val authState get() = manager.authState
    val userChannels get() = manager.userChannels
    val fileDownloadMap: ConcurrentHashMap<Int, TdApi.File> get() = manager.fileDownloadMap
    val newMessagesFlow get() = manager.newMessagesFlow

    /**
     * Built on first use; the join client is handed this facade, so its calls come back through
     * the methods below.
     */
    val joinCoordinator: TelegramJoinCoordinator by lazy {
        TelegramJoinCoordinator(RealTelegramJoinClient(this))
    }

    suspend fun ensureJoined(
        chatId: Long,
        inviteLink: String,
        isOfficial: Boolean = true
    ) = joinCoordinator.ensureJoined(chatId, inviteLink, isOfficial)

    suspend fun getChannelVideos(channelId: Long, limit: Int = 5) = manager.getChannelVideos(channelId, limit)

    /**
     * With no callbacks given, the results are only the return value; limit defaults to 50000
     * messages read in chunks of 100.
     */
    suspend fun getChannelVideosFast(channelId: Long, limit: Int = 50000, fromMessageId: Long = 0L, batchDelayMs: Long = 0L, chunkSize: Int = 100, onBatchReceived: (suspend (List<TelegramVideoFile>) -> Unit)? = null, onCursorConfirmed: (suspend (Long, Boolean) -> Unit)? = null) = manager.getChannelVideosFast(channelId, limit, fromMessageId, batchDelayMs, chunkSize, onBatchReceived, onCursorConfirmed)

    suspend fun getChannelVideosDelta(targetChatId: Long, sinceMsgId: Long, targetCount: Int = 2000) = manager.getChannelVideosDelta(targetChatId, sinceMsgId, targetCount)

    /**
     * The manager's parameter order differs (ids, channel, pauseCheck, delay), so this line maps
     * the arguments by position and must be kept in step if either signature changes.
     */
    suspend fun getDeletedMessageIds(channelId: Long, sourceMessageIds: List<Long>, batchDelayMs: Long = 10L, pauseCheck: (suspend () -> Unit)? = null) = manager.getDeletedMessageIds(sourceMessageIds, channelId, pauseCheck, batchDelayMs)

    fun setDynamicOfficialChannels(list: List<ManagedChannel>) = manager.setDynamicOfficialChannels(list)

    fun isOfficialChatId(chatId: Long, channelCatalog: List<ManagedChannel> = emptyList()) = manager.isOfficialChatId(chatId, channelCatalog)

    fun isChatLoaded(chatId: Long) = manager.isChatLoaded(chatId)

    fun refreshChats() = manager.refreshChats()

    fun fetchChatsByIds(ids: LongArray) = manager.fetchChatsByIds(ids)

    fun resetAuth() = manager.resetAuth()

    fun sendPhoneNumber(phone: String) = manager.sendPhoneNumber(phone)

    fun checkAuthenticationCode(code: String) = manager.checkAuthenticationCode(code)

    fun sendPassword(password: String) = manager.sendPassword(password)

    /**
     * This is the same call as prioritizeDownload with its default offset of 0: the whole file at
     * the top priority.
     */
    fun startFileDownload(fileId: Int) = manager.downloadChunk(fileId, 0L, 0L, 32)

    fun startStorageWatchdog(fileId: Int) = manager.startStorageWatchdog(fileId)

    fun stopStorageWatchdog() = manager.stopStorageWatchdog()

    fun cleanTempStorage() = manager.cleanTempStorage()

    fun getLocalFilePath(fileId: Int): String? = manager.getLocalFilePath(fileId)

    fun isChatMuted(chatId: Long): Boolean = manager.isChatMuted(chatId)

    fun isChatArchived(chatId: Long): Boolean = manager.isChatArchived(chatId)

    suspend fun muteAndArchiveChat(chatId: Long) = manager.muteAndArchiveChat(chatId)

    suspend fun isForumTopicAlive(chatId: Long, topicId: Int): Boolean = manager.isForumTopicAlive(chatId, topicId)

    suspend fun leaveChat(chatId: Long) = manager.leaveChat(chatId)

    suspend fun isUserMemberOfChat(chatId: Long): Boolean = manager.isUserMemberOfChat(chatId)

    suspend fun joinChatByInviteLink(inviteLink: String): Boolean = manager.joinChatByInviteLink(inviteLink)

    suspend fun getForumTopics(chatId: Long, limit: Int = 5000, batchDelayMs: Long = 0L, onBatchReceived: (suspend (List<TelegramForumTopic>) -> Unit)? = null) = manager.getForumTopics(chatId, limit, batchDelayMs, onBatchReceived)

    suspend fun getForumTopicsWithStatus(chatId: Long, limit: Int = 5000, delayMs: Long = 0L, onBatchReceived: (suspend (List<TelegramForumTopic>) -> Unit)? = null) = manager.getForumTopicsWithStatus(chatId, limit, delayMs, onBatchReceived)

    suspend fun getTopicEpisodes(chatId: Long, topicId: Int, limit: Int = 3000, onProgress: ((Int) -> Unit)? = null) = manager.getTopicEpisodes(chatId, topicId, limit, onProgress)

    suspend fun checkForumTopicStatus(chatId: Long, forumTopicId: Int) = manager.checkForumTopicStatus(chatId, forumTopicId)

    /**
     * The fourth argument, 32, is the top of TDLib's 1 to 32 download priority range; a non-zero
     * offset starts the download partway into the file.
     */
    fun prioritizeDownload(fileId: Int, offset: Long = 0L) = manager.downloadChunk(fileId, offset, 0L, 32)

    suspend fun getChatMessageCount(chatId: Long) = manager.getChatMessageCount(chatId)

    fun addUpdateListener(listener: (TdApi.Object) -> Unit) = manager.addUpdateListener(listener)

    fun removeUpdateListener(listener: (TdApi.Object) -> Unit) = manager.removeUpdateListener(listener)

    suspend fun ensureChannelsLoaded(channels: List<ManagedChannel>) {
        manager.ensureChannelsLoaded(channels)
    }

    /**
     * A plain map lookup: it returns null when no avatar has been stored for the chat and does not
     * trigger a fetch.
     */
    fun getOfficialAvatar(chatId: Long): String? = manager.officialAvatarsMap[chatId]

    fun preloadOfficialAvatars(channels: List<ManagedChannel>) = manager.preloadOfficialAvatars(channels)

    /**
     * Default chunkSize is 8 × 1024 × 1024 = 8,388,608 bytes, and the default timeout is 45
     * seconds.
     */
    suspend fun preloadVideo(fileId: Int, chunkSize: Long = 8L * 1024 * 1024, timeoutMs: Long = 45_000, onProgress: (Long, Long) -> Unit = { _, _ -> }) = manager.preloadVideo(fileId, chunkSize, timeoutMs, onProgress)

    suspend fun logout() = manager.logout()
}
