/*
 * Resolves media items by id and fills in list items with metadata from a local database cache.
 * findMediaItemById checks the loaded categories first. If that fails, it reads the id as a chat
 * number and a message number and rebuilds the item from a cached row on the IO dispatcher.
 * enrichListFromLocalTmdbCache loads all cached rows for a list in one query and copies their
 * metadata onto an item only when the titles agree and the video references do not conflict. Both
 * methods use channelMediaCacheDao, and the lookup also reads the _categories state.
 */
package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.db.ChannelMediaCacheDao
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.db.FavoriteDao
import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import com.melritix.flipegramtv.data.telemetry.UserProfile
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Returns null for a blank id. For an id such as "-1001234_57", it tries chatId -1001234 and
     * message 57 against the cache. Any underscore parts after the second are ignored.
     */
    suspend fun findMediaItemById(id_in: String): MediaItem? {
        if (id_in.isBlank()) return null
        // Searches the items of every loaded category and takes the first one with an equal id, so
        // already loaded items need no database call.
        val cached = _categories.value.flatMap { it.items }.find { it.id == id_in }
        if (cached != null) return cached
        return withContext(Dispatchers.IO) {
            try {
                val splits = id_in.split("_")
                // Ids with fewer than two parts, or with parts that are not numbers, skip the
                // lookup and end up as null.
                if (splits.size >= 2) {
                    val chatId = splits[0].toLongOrNull()
                    val msgId = splits[1].toIntOrNull()
                    if (chatId != null && msgId != null) {
                        val rawEnty = channelMediaCacheDao.getMediaByMessage(chatId, msgId)
                        if (rawEnty != null) {
                            // Reads mediaType from the row's stored JSON as a generic map. Any
                            // parse exception is caught below and logged.
                            val typStatus = com.google.gson.Gson().fromJson(rawEnty.playerItemJson, Map::class.java)["mediaType"]
                            // A missing or unknown mediaType makes valueOf throw, and runCatching
                            // then falls back to VIDEO. A null videoReferenceId becomes an empty
                            // string.
                            return@withContext MediaItem(
                                id = rawEnty.localId,
                                title = rawEnty.title,
                                posterUrl = rawEnty.localPosterUri,
                                category = rawEnty.category,
                                duration = rawEnty.duration,
                                mediaType = runCatching{com.melritix.flipegramtv.data.model.MediaType.valueOf(typStatus?.toString()?: "")}.getOrElse{com.melritix.flipegramtv.data.model.MediaType.VIDEO},
                                year = rawEnty.year,
                                overview = rawEnty.overview,
                                genre = rawEnty.genre,
                                originalTitle = rawEnty.originalTitle,
                                voteAverage= rawEnty.voteAverage,
                                director= rawEnty.director,
                                totalSeasons= rawEnty.totalSeasons,
                                releaseDate= rawEnty.releaseDate,
                                videoReferenceId=rawEnty.videoReferenceId?:""
                            )
                        }
                    }
                }
            } catch (e: Exception) { Log.e("MainViewModel", "Error: ", e) }
            // Reached when the id cannot be parsed, when no cached row matches, or after a logged
            // exception.
            null
        }
    }

    /**
     * Returns the input unchanged when no item has a non-empty id or when no cached rows exist.
     * Otherwise the output keeps the input's order and length.
     */
    suspend fun enrichListFromLocalTmdbCache(input: List<MediaItem>): List<MediaItem> = withContext(Dispatchers.IO) {
        val listIds = input.map { it.id }.filter { it.isNotEmpty() }
        if (listIds.isEmpty()) return@withContext input
        // Fetches all rows in one query, keyed by localId. If two rows share a localId,
        // associateBy keeps the last one.
        val mapDb = channelMediaCacheDao.getByIds(listIds).associateBy { it.localId }
        if (mapDb.isEmpty()) input else input.map {
            // Items with no cached row pass through untouched.
            val matchData = mapDb[it.id] ?: return@map it
            // Match estricto de Título
            val titleMatch = it.title.isNotEmpty() && matchData.title.isNotEmpty() &&
                    (it.title.equals(matchData.title, ignoreCase = true) ||
                     matchData.title.contains(it.title, ignoreCase = true) ||
                     it.title.contains(matchData.title, ignoreCase = true))
            // Solo bloqueamos el cruce si ambos tienen un video_reference válido Y son distintos
            val hasDifferentVideoRef = !it.videoReferenceId.isNullOrEmpty() &&
                    !matchData.videoReferenceId.isNullOrEmpty() &&
                    it.videoReferenceId != matchData.videoReferenceId

            // For example, the title "Dune" matches a cached "Dune Part Two" through containment.
            // The match is still refused when both video references are non-empty and differ. An
            // empty reference on either side never blocks it.
            val safeMatch = titleMatch && !hasDifferentVideoRef

            // Cached values replace the item's own values, with these exceptions: a null cached
            // value, a blank overview or release date, a zero duration, a blank or "0000" year,
            // and an empty reference or deep link all keep the item's value.
            if (!safeMatch) it else it.copy(
                posterUrl = matchData.localPosterUri ?: it.posterUrl,
                backdropUrl = matchData.localBackdropUri ?: it.backdropUrl,
                duration = matchData.duration.takeIf { it != 0L } ?: it.duration,
                overview = matchData.overview.ifBlank { it.overview },
                voteAverage = matchData.voteAverage ?: it.voteAverage,
                voteCount = matchData.voteCount ?: it.voteCount,
                releaseDate = matchData.releaseDate.ifBlank { it.releaseDate },
                year = matchData.year?.takeIf { it.isNotBlank() && it != "0000" } ?: it.year,
                genre = matchData.genre ?: it.genre,
                language = matchData.language ?: it.language,
                director = matchData.director ?: it.director,
                authors = matchData.authors ?: it.authors,
                cast = matchData.cast ?: it.cast,
                runtime = matchData.runtime ?: it.runtime,
                status = matchData.status ?: it.status,
                country = matchData.country ?: it.country,
                budget = matchData.budget ?: it.budget,
                revenue = matchData.revenue ?: it.revenue,
                originalTitle = matchData.originalTitle ?: it.originalTitle,
                totalSeasons = matchData.totalSeasons ?: it.totalSeasons,
                mediaType = matchData.mediaType ?: it.mediaType,
                videoReferenceId = matchData.videoReferenceId.ifEmpty { it.videoReferenceId },
                telegramDeepLink = matchData.telegramDeepLink.ifEmpty { it.telegramDeepLink }
            )
        }
    }
}
