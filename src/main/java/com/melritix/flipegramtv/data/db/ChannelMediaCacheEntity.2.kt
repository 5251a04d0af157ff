package com.melritix.flipegramtv.data.db

import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.tmdb.TmdbRepository

/**
 * Blank year, sort key and file name fall back to releaseYear, computeSortKey(title) and the
 * item's own rawFileName. Poster and backdrop URLs are stored stripped and formatted again in
 * toMediaItem.
 */
fun MediaItem.toCacheEntity(
    parsedYear: String = "",
    sortKey: String = "",
    rawFileName: String = "",
    tmdbMatched: Boolean = false,
    tmdbId: Long? = null,
    userCorrected: Boolean = this.isUserCorrected
) = ChannelMediaCacheEntity(
    id = id,
    chatId = chatId,
    messageId = messageId,
    title = title,
    overview = overview,
    posterUrl = TmdbRepository.stripTmdbPrefix(posterUrl),
    backdropUrl = TmdbRepository.stripTmdbPrefix(backdropUrl),
    releaseYear = releaseYear,
    durationText = durationText,
    isSeries = isSeries,
    channelName = channelName,
    videoStreamUrl = videoStreamUrl,
    fileId = fileId,
    fileSize = fileSize,
    isForumTopic = isForumTopic,
    topicId = topicId,
    thumbnailFileId = thumbnailFileId,
    multipartJson = multipartJson,
    parsedYear = parsedYear.ifBlank { releaseYear },
    sortKey = sortKey.ifBlank { computeSortKey(title) },
    rawFileName = rawFileName.ifBlank { this.rawFileName },
    isUserCorrected = userCorrected
)

fun ChannelMediaCacheEntity.toMediaItem(): MediaItem {
    // Appends whatever the overview adds after the title, with a leading year removed. For
    // example, title "Dune" and overview "Dune (2021) Part One" give "Dune - Part One". A leftover
    // of one character is ignored.
    val finalTitle = if (overview.isNotBlank() && overview.startsWith(title, ignoreCase = true)) {
        val sub = overview.substring(title.length).trim()
        val cleanSub = sub.replace(Regex("^\\s*[\\(\\[]?\\s*(?:18\\d\\d|19\\d\\d|20\\d\\d)\\s*[\\)\\]]?\\s*"), "").trim()
        if (cleanSub.isNotBlank() && cleanSub.length > 1) {
            "$title - $cleanSub"
        } else {
            title
        }
    } else {
        title
    }
    return MediaItem(
        id = id,
        title = finalTitle,
        overview = overview,
        posterUrl = TmdbRepository.formatPosterUrl(posterUrl),
        backdropUrl = TmdbRepository.formatBackdropUrl(backdropUrl),
        releaseYear = releaseYear.ifBlank { parsedYear },
        durationText = durationText,
        isSeries = isSeries,
        channelName = channelName,
        videoStreamUrl = videoStreamUrl,
        chatId = chatId,
        messageId = messageId,
        fileId = fileId,
        fileSize = fileSize,
        isForumTopic = isForumTopic,
        topicId = topicId,
        thumbnailFileId = thumbnailFileId,
        multipartJson = multipartJson,
        rawFileName = rawFileName,
        isUserCorrected = isUserCorrected
    )
}
