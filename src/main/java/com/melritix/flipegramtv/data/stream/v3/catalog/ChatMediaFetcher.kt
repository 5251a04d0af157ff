/*
 * Fetches one page of video and document messages from a chat, or from a single forum topic,
 * through TDLib and turns each into a MediaItem that points at a local stream URL.
 * fetchChatMediaPage runs two SearchChatMessages requests at once on the IO dispatcher, maps every
 * message through parseMessageToMediaItem, then merges the results highest id first and derives
 * one cursor for the next call. parseMessageToMediaItem keeps no state and can be called alone.
 * Callers continue paging by passing the returned nextFromMessageId back as fromMessageId.
 */
package com.melritix.flipegramtv.data.stream.v3.catalog

import android.util.Log
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.stream.v3.sendSuspending
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.drinkless.tdlib.Client
import org.drinkless.tdlib.TdApi

/**
 * Cursor-based media fetcher using the SearchChatMessages API.
 *
 * Pagination uses the message id of the oldest returned item as the cursor,
 * together with next_from_message_id of the video and document searches.
 */
object ChatMediaFetcher {
    private const val TAG = "ChatMediaFetcher"

    suspend fun fetchChatMediaPage(
        client: Client,
        chatId: Long,
        topicId: Int = 0,
        fromMessageId: Long = 0L,
        limit: Int = 40,
        channelName: String = "",
        isForumTopic: Boolean = false
    ): ChatMediaPage = withContext(Dispatchers.IO) {
        val startTime = System.currentTimeMillis()
        // A topicId of 0 means no topic filter, so the search gets a null topic and covers the
        // whole chat.
        val topicObj = if (topicId != 0) TdApi.MessageTopicForum(topicId) else null

        // Parallel queries for video AND document
        val videoDeferred = async {
            // A thrown error or a reply that is not FoundChatMessages both become null, which is
            // later read as an empty result, so one failing filter still lets the other filter's
            // items through.
            try {
                val found = client.sendSuspending(TdApi.SearchChatMessages(
                    chatId, topicObj, "",
                    null,
                    fromMessageId, 0, limit,
                    TdApi.SearchMessagesFilterVideo()
                )) as? TdApi.FoundChatMessages
                found
            } catch (e: Throwable) { null }
        }
        val docDeferred = async {
            try {
                val found = client.sendSuspending(TdApi.SearchChatMessages(
                    chatId, topicObj, "",
                    null,
                    fromMessageId, 0, limit,
                    TdApi.SearchMessagesFilterDocument()
                )) as? TdApi.FoundChatMessages
                found
            } catch (e: Throwable) { null }
        }

        val videoResult = videoDeferred.await()
        val docResult = docDeferred.await()

        val videoItems = (videoResult?.messages ?: emptyArray()).mapNotNull {
            parseMessageToMediaItem(it, channelName, topicId, isForumTopic)
        }
        val docItems = (docResult?.messages ?: emptyArray()).mapNotNull {
            parseMessageToMediaItem(it, channelName, topicId, isForumTopic)
        }

        // distinctBy keeps the first copy it sees, and videoItems come first, so a message
        // returned by both searches keeps its video-side entry.
        val merged = (videoItems + docItems)
            .distinctBy { it.messageId }
            .sortedByDescending { it.messageId }

        // Each search can return up to limit messages, so merged can hold up to twice that. For
        // example, limit 40 with 30 videos and 25 documents gives 55 merged items, of which the 40
        // with the highest ids are kept and 15 are cut.
        val items = merged.take(limit)

        val videoNext = videoResult?.nextFromMessageId ?: 0L
        val docNext = docResult?.nextFromMessageId ?: 0L

        // Cursor: the messageId of the oldest item in this page, only when either query has more
        // results or the merged list was cut to the limit
        val nextCursor = if (items.isNotEmpty() && (videoNext != 0L || docNext != 0L || merged.size > limit)) {
            // The cursor is the oldest kept item rather than either search's own
            // nextFromMessageId, so the items cut at the limit can still come back on the next
            // call instead of being skipped.
            items.last().messageId
        } else {
            0L
        }

        val hasMore = nextCursor != 0L

        // This total is an estimate: a failed search adds 0, and a message counted by both filters
        // would be counted twice.
        val totalCount = (videoResult?.totalCount ?: 0) + (docResult?.totalCount ?: 0)
        val elapsed = System.currentTimeMillis() - startTime

        // Log cursor info for debugging pagination
        Log.i(TAG, "⚡ fetchChatMediaPage chatId=$chatId topic=$topicId fromMsg=$fromMessageId -> ${items.size} items (videos=${videoItems.size}, docs=${docItems.size}, nextCursor=$nextCursor, hasMore=$hasMore) in ${elapsed}ms")

        ChatMediaPage(
            items = items,
            nextFromMessageId = nextCursor,
            hasMore = hasMore,
            totalCountEstimated = totalCount
        )
    }

    /**
     * Returns null for any content other than a video or a document that MultipartGrouper accepts,
     * so callers can use mapNotNull to drop those messages.
     */
    fun parseMessageToMediaItem(message: TdApi.Message, channelName: String = "", topicId: Int = 0, isForumTopic: Boolean = false): MediaItem? {
        val videoFile: Int
        val videoFileName: String
        val fileSize: Long
        val video: TdApi.Video?
        
        when (val content = message.content) {
            is TdApi.MessageVideo -> {
                video = content.video
                videoFile = video.video.id
                // Only videos get this id-based fallback name. A document keeps whatever name it
                // has, even an empty one, which later steps handle.
                videoFileName = video.fileName.ifEmpty { "Video_${message.id}.mp4" }
                fileSize = video.video.size
            }
            is TdApi.MessageDocument -> {
                val doc = content.document
                if (!MultipartGrouper.isSupportedDocument(doc.fileName, doc.mimeType)) {
                    return null
                }
                video = null
                videoFile = doc.document.id
                videoFileName = doc.fileName
                fileSize = doc.document.size
            }
            else -> return null
        }

        // Combining the chat id and the message id keeps the id unique across chats, because
        // message ids alone can repeat between chats.
        val localId = "${message.chatId}_${message.id}"

        val parsed = TitleParser.parse(videoFileName)
        val rawCaption = when (val c = message.content) {
            is TdApi.MessageVideo -> c.caption.text
            is TdApi.MessageDocument -> c.caption.text
            else -> ""
        }
        val caption = rawCaption
        val duration = video?.duration ?: 0
        val minutes = duration / 60
        // The duration is in seconds. For example, 5400 gives 90 and the label "90m". Anything
        // under 60 seconds, and every document (duration 0), gets the fallback label instead.
        val categoria = if (minutes > 0) "${minutes}m" else "Película"

        // The thumbnail comes from the video if there is one, otherwise from the document, and 0
        // means there is no thumbnail.
        val thumbFileId = video?.thumbnail?.file?.id
            ?: (message.content as? TdApi.MessageDocument)?.document?.thumbnail?.file?.id
            ?: 0

        var encodedName = "video.mp4"
        try {
            // The name is URL-encoded so that spaces or symbols in the file name cannot break the
            // query string. If encoding throws, the plain default name is kept.
            encodedName = URLEncoder.encode(videoFileName.ifEmpty { "video.mp4" }, "UTF-8")
        } catch (e: Exception) {
            // Keep the default name
        }
        // The local stream endpoint gets the TDLib file id, the byte size and the name, which is
        // all it is handed to serve the file.
        val streamUrl = "http://127.0.0.1:8081/stream?file_id=$videoFile&size=$fileSize&name=$encodedName"

        return MediaItem(
            id = localId,
            title = parsed.cleanTitle.ifEmpty { videoFileName },
            overview = caption.ifEmpty { "Vídeo desde Telegram." },
            videoStreamUrl = streamUrl,
            backdropUrl = "",
            posterUrl = "",
            releaseYear = parsed.year ?: "",
            rating = 0.0,
            genres = emptyList(),
            durationText = categoria,
            channelName = channelName,
            chatId = message.chatId,
            messageId = message.id,
            fileId = videoFile,
            fileSize = fileSize,
            topicId = topicId,
            durationMs = duration * 1000L,
            thumbnailFileId = thumbFileId,
            rawFileName = videoFileName
        )
    }
}
