/*
 * Defines the Room row for cached channel media, along with conversions to and from MediaItem and
 * a title-derived sort key. toCacheEntity stores image URLs through TmdbRepository.stripTmdbPrefix
 * and fills parsedYear, sortKey and rawFileName from the item when callers pass blanks, computing
 * the sort key with computeSortKey. toMediaItem reverses the trip, re-formatting image URLs and
 * possibly extending the title from the overview.
 */
package com.melritix.flipegramtv.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import java.text.Normalizer
import java.util.regex.Pattern

/**
 * Rows are keyed by the item's id string, so an item with the same id addresses the same row.
 */
@Entity(
    tableName = "channel_media_cache"
)
data class ChannelMediaCacheEntity(
    @PrimaryKey val id: String,
    val chatId: Long,
    val messageId: Long,
    val title: String,
    val overview: String,
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val releaseYear: String = "",
    val durationText: String = "",
    val isSeries: Boolean = false,
    val channelName: String = "",
    val videoStreamUrl: String = "",
    val fileId: Int = 0,
    val fileSize: Long = 0L,
    val isForumTopic: Boolean = false,
    val topicId: Int = 0,
    val thumbnailFileId: Int = 0,
    val cachedAtTimestamp: Long = System.currentTimeMillis(),
    val multipartJson: String? = null,
    val parsedYear: String = "",
    val sortKey: String = "",
    val rawFileName: String = "",
    val isDeleted: Boolean = false,
    val deletedAt: Long? = null,
    val isUserCorrected: Boolean = false
)

/**
 * Builds an uppercase, accent-free key for ordering, e.g. "[HD] (2020) Élite" loses "[HD]", then
 * "(2020)", leaving "Élite", which becomes "ELITE".
 */
fun computeSortKey(title: String): String {
    /**
     * A blank title gives an empty key instead of going through the fallback below.
     */
    if (title.isBlank()) return ""

    var work = title.trim()

    // Step 1: remove leading tag brackets [] or () closing within the first 40 chars, repeatedly
    while (work.startsWith("[") || work.startsWith("(")) {
        // Only the matching closer is looked up; one beyond 40 chars, or missing (-1), ends the
        // loop so a long bracketed title is kept.
        val closeIdx = if (work.startsWith("[")) work.indexOf(']') else work.indexOf(')')
        if (closeIdx in 1..40) {
            work = work.substring(closeIdx + 1).trim()
        } else {
            break
        }
    }

    // Step 2: remove leading quality/codec tags like "1080p ", "x265 ", "4K ", etc.
    work = work.replace(Regex("^(?i)(1080p|720p|4k|2160p|uhd|bluray|bdrip|dvdrip|web-dl|webrip|hdtv|x264|x265|hevc)\\b\\s*"), "")

    // Step 3: remove special characters from the start
    work = work.replace(Regex("^[\\s\\p{P}\\p{S}\\p{M}¡¿\"'`\\(\\[\\{<\\-_.:#+*►]+"), "")

    // Step 4: if empty, fall back to TitleParser.cleanMovieTitle
    if (work.isBlank()) {
        // Reached when stripping removed everything, e.g. "[1080p]"; if the parser also yields
        // blank, the raw trimmed title keeps the key non-empty.
        work = TitleParser.cleanMovieTitle(title)
        if (work.isBlank()) work = title.trim()
    }

    // Step 5: normalize — NFD decomposition, remove diacritics, uppercase
    val normalized = Normalizer.normalize(work.trim(), Normalizer.Form.NFD)
    /**
     * NFD splits "É" into "E" plus a combining mark, which \p{M} then removes.
     */
    val pattern = Pattern.compile("\\p{M}")
    val withoutAccents = pattern.matcher(normalized).replaceAll("")
    return withoutAccents.uppercase()
}

/**
 * Blank parsedYear, sortKey and rawFileName fall back to releaseYear, computeSortKey(title) and
 * the item's own rawFileName; userCorrected defaults to the item's flag.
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
    // When the overview begins with the title, its remainder may extend it: title "Dune", overview
    // "Dune (2021) Part Two" gives sub "(2021) Part Two", the leading year is stripped, and the
    // result is "Dune - Part Two".
    val finalTitle = if (overview.isNotBlank() && overview.startsWith(title, ignoreCase = true)) {
        val sub = overview.substring(title.length).trim()
        val cleanSub = sub.replace(Regex("^\\s*[\\(\\[]?\\s*(?:18\\d\\d|19\\d\\d|20\\d\\d)\\s*[\\)\\]]?\\s*"), "").trim()
        // A remainder of one character, such as ".", is ignored.
        if (cleanSub.isNotBlank() && cleanSub.length > 1) {
            "$title - $cleanSub"
        } else {
            title
        }
    } else {
        title
    }
    // cachedAtTimestamp, parsedYear, sortKey and isDeleted are not carried over; releaseYear falls
    // back to parsedYear when blank.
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
