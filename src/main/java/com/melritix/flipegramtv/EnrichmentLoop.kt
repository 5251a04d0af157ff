package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.tmdb.TmdbConfidenceValidator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.enrichAll(toEnrich: List<MediaItem>) {
    try {
        // Failure to lower the priority does not stop enrichment.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
    } catch (e: Exception) {}

    val lowRam = isLowRamDevice(getApplication())

    // Throttling using Android system CPU time
    // Low RAM: 120ms per item; otherwise 40ms per item
    val delayPerItem = if (lowRam) 120L else 40L

    val batchBuffer = mutableListOf<MediaItem>()

    try {
        for (item in toEnrich) {
            if (!kotlinx.coroutines.currentCoroutineContext().isActive) break

            // Pause enrichment while playback is active, or while navigating on low-RAM devices.
            while (kotlinx.coroutines.currentCoroutineContext().isActive && 
                (isPlaybackActive() || (lowRam && isNavigating()))) {
                kotlinx.coroutines.delay(1200L)
            }

            // Track CPU before work
            val cpuBefore = android.os.Process.getElapsedCpuTime()

            val enriched = enrichSingleItem(item)

            if (enriched != null) {
                batchBuffer.add(enriched)
            }
            // A finished item leaves the queue; one whose search a newer request cut short stays
            // there for the next job.
            if (enriched != null || kotlinx.coroutines.currentCoroutineContext().isActive) pendingEnrichmentItems.remove(item)

            // Adaptive rest after work using CPU time
            // Compute elapsed CPU time for this item and ensure total wait time >= delayPerItem
            val cpuAfter = android.os.Process.getElapsedCpuTime()
            val cpuUsed = cpuAfter - cpuBefore
        
            // If the work was extremely fast, sleep matches delayPerItem.
            // If the work took longer than delayPerItem, sleep matches the CPU time used.
            val sleepTime = if (cpuUsed > 0) Math.max(cpuUsed, delayPerItem) else delayPerItem
            kotlinx.coroutines.delay(sleepTime)

            // Delayed grid release
            if (batchBuffer.size >= 4) {
                // A snapshot goes to the main thread; the buffer is cleared once it is applied, so a
                // stop on the way leaves it to the final flush.
                val batchToSync = batchBuffer.toList()
                withContext(Dispatchers.Main) {
                    openVerticalGridBatch(batchToSync)
                }
                batchBuffer.clear()
            }
        }
    } finally {
        // Flush remaining, also when a newer request stops this job: what was found is kept.
        if (batchBuffer.isNotEmpty()) {
            withContext(NonCancellable + Dispatchers.Main) {
                openVerticalGridBatch(batchBuffer)
            }
        }
    }
}
private suspend fun MainViewModel.enrichSingleItem(item: MediaItem): MediaItem? {
    // Acquired outside try, so release runs only after a successful acquire. Finally returns the
    // permit on every exit.
    tmdbSemaphore.acquire()
    try {
        return enrichMatch(item)
    } catch (e: Exception) {
        Log.w("MainViewModel", "Error enriqueciendo '${item.title}': ${e.message}")
        // Every null result removes the id from activeEnrichmentIds. Only accepted matches keep
        // it.
        activeEnrichmentIds.remove(item.id)
        return null
    } finally {
        tmdbSemaphore.release()
    }
}

private suspend fun MainViewModel.enrichMatch(item: MediaItem): MediaItem? {
    val mediaInfo = withContext(Dispatchers.Default) {
        TitleParser.parse(item.title)
    }

    // Cleaned titles of two characters or fewer fall back to the raw-title cleaner.
    val queryTitle = mediaInfo.cleanTitle.takeIf { it.length > 2 } ?: TitleParser.cleanMovieTitle(item.title)
    val isSeries = item.isForumTopic || item.topicId != 0 ||
        isSeriesChannel(item.chatId, item.channelName)
    // Year precedence is parsed year, then the stored releaseYear, then the first standalone
    // 1900–2099 number in the raw title. For example, "Film 2019 1080p" gives "2019".
    val queryYear = mediaInfo.year?.takeIf { it.isNotEmpty() }
        ?: item.releaseYear.takeIf { it.isNotEmpty() }
        ?: Regex("\\b(19\\d\\d|20\\d\\d)\\b").find(item.title)?.value

    val tmdbResult = tmdbRepo.searchMovieOrSeries(queryTitle, isSeries, queryYear, mediaInfo.secondaryTitle)
    // A result without a poster is handled like no result.
    if (tmdbResult != null && !tmdbResult.posterFullUrl.isNullOrEmpty()) {
        val returnedTitle = tmdbResult.displayTitle
        val returnedOriginalTitle = tmdbResult.originalTitle ?: tmdbResult.originalName

        val confidence = TmdbConfidenceValidator.evaluateMatch(
            originalTitle = queryTitle,
            parsedYear = queryYear,
            selectedTmdbTitle = returnedTitle,
            selectedTmdbOriginalTitle = returnedOriginalTitle,
            selectedTmdbYear = tmdbResult.releaseYear
        )

        if (confidence.isAccepted) {
            Log.i("MainViewModel", "TMDb enriquecido: '${item.title}' -> poster: ${tmdbResult.posterFullUrl}")

            val nextTitle = returnedTitle.ifEmpty { item.title }
            val nextOverview = tmdbResult.overview?.takeIf { it.isNotEmpty() } ?: item.overview
            val nextPoster = tmdbResult.posterFullUrl
            val nextBackdrop = tmdbResult.backdropFullUrl
            val nextYear = tmdbResult.releaseYear.takeIf { it.isNotEmpty() } ?: item.releaseYear
            val nextRating = tmdbResult.voteAverage ?: item.rating
            val nextGenres = tmdbResult.genres.takeIf { it.isNotEmpty() } ?: item.genres
            val nextDuration = if (isSeries) {
                "Serie"
            } else {
                // A movie keeps its existing duration text, but a stale "Serie" label is replaced.
                item.durationText.takeIf { it != "Serie" } ?: "Película"
            }
            val nextCast = tmdbResult.cast.takeIf { it.isNotEmpty() } ?: item.cast
            val nextDirector = tmdbResult.director ?: item.director

            return item.copy(
                title = nextTitle,
                isSeries = isSeries,
                overview = nextOverview,
                releaseYear = nextYear,
                rating = nextRating,
                genres = nextGenres,
                durationText = nextDuration,
                posterUrl = nextPoster,
                backdropUrl = nextBackdrop,
                cast = nextCast,
                director = nextDirector
            )
        } else {
            Log.w(
                "MainViewModel",
                "TMDb match descartado por validador de confianza para '${item.title}': ${confidence.reason}. Conservando miniatura de Telegram."
            )
            activeEnrichmentIds.remove(item.id)
            return null
        }
    }

    activeEnrichmentIds.remove(item.id)
    return null
}
