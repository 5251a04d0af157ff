/*
 * Builds the episode list of one forum topic by paging its message history through the TDLib
 * client on the IO dispatcher. Video messages, and documents the multipart grouper accepts as
 * video, each become an EpisodeItem with a local stream URL. After paging, `load` passes the items
 * through `MultipartGrouper.groupEpisodeItems` and `TitleParser`, merges items that share a season
 * and episode number, sorts them, then numbers and titles them. The extension function only
 * creates a loader and calls `load` once, and all paging state is local to `load`, so every call
 * starts from scratch.
 */
package com.melritix.flipegramtv.data.telegram

import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Obtiene los videos (episodios) de un tópico de foro.
 */
suspend fun TelegramClientManager.getTopicEpisodes(
    chatId: Long,
    topicId: Int,
    limit: Int,
    onProgress: ((Int) -> Unit)?
): List<EpisodeItem> = withContext(Dispatchers.IO) {
    // The receiver manager supplies both the TDLib client and the title formatter used at the end
    // of loading.
    TopicEpisodesLoader(limit, this@getTopicEpisodes, chatId, topicId, onProgress).load()
}

/**
 * Carga y agrupa los episodios de un tema (topic) de un foro: pagina GetForumTopicHistory
 * hasta `limit` mensajes y re-agrupa los resultados por (temporada, episodio).
 *
 * onProgress se invoca tras cada lote con el número acumulado de items crudos.
 */
class TopicEpisodesLoader(
    private val limit: Int,
    private val manager: TelegramClientManager,
    private val chatId: Long,
    private val topicId: Int,
    private val onProgress: ((Int) -> Unit)?,
) {
    /**
     * Pages the topic history until an empty page or `limit`, skips repeated message ids, and
     * returns the videos merged per season and episode, sorted.
     */
    suspend fun load(): List<EpisodeItem> {
        val episodes = mutableListOf<EpisodeItem>()
        // Cursor sent as the starting message id of each request; it is 0 on the first request and
        // afterwards is the id of the last message in the previous page.
        var lastMessageId = 0L
        // Counts raw messages of any kind, including duplicates, so `limit` caps messages examined
        // rather than episodes; it is checked only before each request, so with limit 150 two
        // pages of 100 give fetched = 200.
        var fetched = 0
        // Ids already processed, kept across pages so a message returned twice yields only one
        // item.
        val seenMessageIds = mutableSetOf<Long>()

        var hasMore = true
        while (hasMore && fetched < limit) {
            val deferred = CompletableDeferred<List<org.drinkless.tdlib.TdApi.Message>>()
            // Requests up to 100 messages; an error object, a non-Messages reply or an empty page
            // completes with an empty list, and a null client completes it the same way through
            // the elvis branch, since `send` returns a non-null Unit otherwise.
            manager.client?.send(org.drinkless.tdlib.TdApi.GetForumTopicHistory(chatId, topicId, lastMessageId, 0, 100)) { object_ ->
                if (object_ is org.drinkless.tdlib.TdApi.Messages && object_.messages.isNotEmpty()) {
                    deferred.complete(object_.messages.toList())
                } else {
                    deferred.complete(emptyList())
                }
            } ?: deferred.complete(emptyList())
            // Any exception while waiting is treated as an empty page, which ends paging.
            val messages = try { deferred.await() } catch (e: Exception) { emptyList() }
            if (messages.isEmpty()) {
                hasMore = false; break
            }

            fetched += messages.size

            for (message in messages) {
                // `add` returns false for an id already in the set, so the duplicate is skipped.
                if (!seenMessageIds.add(message.id)) continue
                when (val content = message.content) {
                    is org.drinkless.tdlib.TdApi.MessageVideo -> {
                        val video = content.video
                        val durationSecs = video.duration
                        // Splits the duration for display, for example 125 seconds gives m = 2, s
                        // = 5 and "2m 5s", while 45 seconds gives "45s".
                        val m = durationSecs / 60
                        val s = durationSecs % 60
                        val formatted = if (m > 0) "${m}m ${s}s" else "${s}s"
                        // The "video.mp4" fallback only feeds the stream URL; the stored file name
                        // falls back to "Video_<messageId>.mp4" instead.
                        val nativeFileName = video.fileName.ifEmpty { "video.mp4" }
                        // URL-encoded as UTF-8 so spaces and symbols in the name survive as a
                        // query parameter.
                        val encodedName = nativeFileName.let { java.net.URLEncoder.encode(it, "UTF-8") }
                        val streamUrl = "http://127.0.0.1:8080/stream?file_id=${video.video.id}&size=${video.video.size}&name=$encodedName"
                        val source = VideoSource(
                            fileId = video.video.id,
                            fileName = video.fileName.ifEmpty { "Video_${message.id}.mp4" },
                            fileSize = video.video.size,
                            mimeType = "video/mp4",
                            messageId = message.id,
                            streamUrl = streamUrl
                        )
                        // The id joins chat and message ids; episodeNumber 0 is a placeholder that
                        // the regrouping below replaces.
                        episodes.add(EpisodeItem(
                            id = "${message.chatId}_${message.id}",
                            chatId = message.chatId,
                            messageId = message.id,
                            topicId = topicId,
                            fileId = video.video.id,
                            fileName = video.fileName.ifEmpty { "Video_${message.id}.mp4" },
                            title = video.fileName.ifEmpty { "Capítulo ${message.id}" },
                            fileSize = video.video.size,
                            durationSeconds = video.duration,
                            durationText = formatted,
                            caption = content.caption.text,
                            streamUrl = source.streamUrl,
                            episodeNumber = 0,
                            sources = listOf(source)
                        ))
                    }
                    is org.drinkless.tdlib.TdApi.MessageDocument -> {
                        val doc = content.document
                        // Lower-cased copy used only for the extension checks; the original name
                        // is kept for display and the URL.
                        val name = doc.fileName.lowercase()
                        // Sólo documentos que el agrupador reconoce como vídeo (por nombre o mime).
                        val isSupported = com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
                            .isSupportedDocument(doc.fileName, doc.mimeType)
                        if (isSupported) {
                            val nativeFileName = doc.fileName.ifEmpty { "video.mp4" }
                            val encodedName = nativeFileName.let { java.net.URLEncoder.encode(it, "UTF-8") }
                            // The MIME type comes from the file extension, not from
                            // `doc.mimeType`, so "Show.S01E02.MKV" gives "video/x-matroska" and a
                            // document accepted only by its MIME type falls back to "video/mp4".
                            val mimeType = when {
                                name.endsWith(".mkv") -> "video/x-matroska"
                                name.endsWith(".avi") -> "video/x-msvideo"
                                name.endsWith(".webm") -> "video/webm"
                                name.endsWith(".ts") || name.endsWith(".m2ts") -> "video/mp2t"
                                name.endsWith(".mov") -> "video/quicktime"
                                name.endsWith(".flv") -> "video/x-flv"
                                name.endsWith(".wmv") -> "video/x-ms-wmv"
                                else -> "video/mp4"
                            }
                            
                            val streamUrl = "http://127.0.0.1:8080/stream?file_id=${doc.document.id}&size=${doc.document.size}&name=$encodedName"
                            val source = VideoSource(
                                fileId = doc.document.id,
                                fileName = doc.fileName,
                                fileSize = doc.document.size,
                                mimeType = mimeType,
                                messageId = message.id,
                                streamUrl = streamUrl
                            )
                            
                            // Document items have no duration, so durationSeconds is 0 and the
                            // text is "Episodio"; the file name is stored without a fallback.
                            episodes.add(EpisodeItem(
                                id = "${message.chatId}_${message.id}",
                                chatId = message.chatId,
                                messageId = message.id,
                                topicId = topicId,
                                fileId = doc.document.id,
                                fileName = doc.fileName,
                                title = doc.fileName,
                                fileSize = doc.document.size,
                                durationSeconds = 0,
                                durationText = "Episodio",
                                caption = content.caption.text,
                                streamUrl = source.streamUrl,
                                episodeNumber = 0,
                                sources = listOf(source)
                            ))
                        }
                    }
                    else -> {}
                }
            }

            // Paging continues from the last message of this page; `last()` cannot throw because
            // empty pages have already left the loop.
            val lastMsgIdInResponse = messages.last().id
            // Paging stops on an empty page, on an id that did not move, or on an id of
            // 1 or less.
            if (lastMsgIdInResponse != lastMessageId && lastMsgIdInResponse > 1) {
                lastMessageId = lastMsgIdInResponse
            } else {
                hasMore = false
            }
            
            // Reportar progreso tras cada lote (total crudo acumulado)
            onProgress?.invoke(episodes.size)
        }

        // --- RE-AGRUPADO POR (S,E) ---
        // 1. Enriquecer todos los episodios crudos con S y E para poder fusionar fragmentos.
        val rawEnriched = MultipartGrouper.groupEpisodeItems(episodes).map { item ->
            val cleanName = item.fileName.ifEmpty { item.title }
            // Season and episode are parsed from the file name, or the title when the name is
            // empty, together with the caption; season defaults to 1 and episode falls back to the
            // item's episodeNumber.
            val parsed = com.melritix.flipegramtv.data.parser.TitleParser.parse(cleanName, item.caption)
            val season = parsed.season ?: 1
            val episode = parsed.episode ?: item.episodeNumber
            item.copy(
                season = season,
                episode = episode,
                episodeNumber = if (episode > 0) episode else item.episodeNumber
            )
        }

        // 2. Agrupar por (S, E) para fusionar fragmentos
        val mergedEpisodes = mutableListOf<EpisodeItem>()
        // Items share a key when season and episode match, so fragments of one episode end up in
        // one group.
        val groupedByExactEpisode = rawEnriched.groupBy { Pair(it.season ?: 1, it.episode ?: 0) }
        
        for ((key, group) in groupedByExactEpisode) {
            val (s, e) = key
            if (e > 0) {
                // Sources of every fragment are concatenated in group order, giving the merged
                // item all its parts.
                val allSources = group.flatMap { ep -> ep.sources }
                // Every item in a group has the same season and episode, so the comparator ties
                // and the first item of the group becomes the representative.
                val representative = group.maxWithOrNull(
                    compareBy<EpisodeItem> { it.season ?: 1 }.thenBy { it.episode ?: 1 }
                ) ?: group.first()
                
                mergedEpisodes.add(
                    representative.copy(
                        episodeNumber = e,
                        season = s,
                        episode = e,
                        sources = allSources
                    )
                )
            } else {
                // Items without an episode number are not merged; each stays a separate entry.
                mergedEpisodes.addAll(group)
            }
        }

        // 3. Ordenar por S, E y mensaje, y asignar numeración y título
        val finalEpisodes = mergedEpisodes
            .sortedWith(compareBy({ it.season ?: 1 }, { it.episode ?: 1 }, { it.messageId }))
            .mapIndexed { index, item ->
                val finalEpisodeNumber = item.episode?.takeIf { it > 0 } ?: (index + 1)
                // Sorted by season, episode and message id; an item still lacking an episode
                // number takes its position plus one, so the fourth item in the sorted list
                // becomes episode 4.
                item.copy(
                    episodeNumber = finalEpisodeNumber,
                    title = manager.formatEpisodeTitle(item.fileName, finalEpisodeNumber, item.caption)
                )
            }

        // Titles come from `formatEpisodeTitle` with the final number, replacing the file-name
        // titles set during paging.
        return finalEpisodes
    }
}
