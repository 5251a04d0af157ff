/*
 * Builds the full grid list for one catalog section from the local channel media cache. load picks
 * the channel list and the selected channel ids from the view model, with fallbacks.
 * loadForSection narrows those ids to the channels that fit the section, reads one page of cached
 * entries and maps them to MediaItems with labels and resolved channel names. Most sections then
 * enrich the items from the local TMDB cache and consolidate them, and load folds multipart items
 * for most keys before caching the result on the view model. Cancellation is checked between steps
 * so a superseded load stops early, and any other exception yields an empty list.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import com.melritix.flipegramtv.data.db.toMediaItem
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.stream.v3.catalog.TeVeMultipartGrouper
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Keeps no state of its own beyond the view model and the section name, so each load call rereads
 * the view model's current channels and selection.
 */
internal class FullCatalogSectionLoader(
    private val model: MainViewModel,
    private val section: String
) {
    suspend fun load(scope: CoroutineScope): List<MediaItem> {
        scope.ensureActive()
        // Lowercasing with Locale.ROOT makes "Series" and "SERIES" give the same cache key and
        // branch whatever the device locale is.
        val key = section.lowercase(Locale.ROOT)
        model.sectionItemsCache[key]?.isEmpty()

        try {
            // When no official channels are loaded, the fallback list still gives the section
            // filters categories and names to match against.
            val channels = model._officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
            // Selection falls back in order: the current selection, then the initial ids, then
            // every channel id. With nothing selected and no initial ids, every channel in the
            // list becomes a candidate.
            val selected = model._selectedChannelIds.value.toList()
                .ifEmpty { model.initialChannelIds.toList() }
                .ifEmpty { channels.map { it.id } }
            // Reached only when all three sources are empty.
            if (selected.isEmpty()) return emptyList()
            scope.ensureActive()

            val fullCatalog = loadForSection(scope, channels, selected)

            scope.ensureActive()
            // For these keys the list is returned as built. Every other key goes through
            // foldMultipartItems, including personal_videos, which already folded inside its
            // branch.
            val shouldFilterMultipart = key !in listOf("series", "serie", "personal_collections")
            val normalized = if (shouldFilterMultipart) {
                TeVeMultipartGrouper.foldMultipartItems(fullCatalog)
            } else {
                fullCatalog
            }
            scope.ensureActive()

            // An empty result leaves any existing cache entry untouched and skips the derived-data
            // call.
            if (normalized.isNotEmpty()) {
                model.sectionItemsCache[key] = normalized
                model.getDerivedDataForSection(section, normalized)
            }
            return normalized
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine actually cancels instead of reporting an
            // empty section as if the load had failed.
            if (e is CancellationException) throw e
            Log.e("MainViewModel", "Error en getFullCatalogForSection($section): ${e.message}")
            return emptyList()
        }
    }

    /**
     * Dispatches on the lowercased section name, and unknown names give an empty list. Each branch
     * makes a single getPagedByChatIds call with 25 and 0 as its page arguments.
     */
    private suspend fun loadForSection(
        scope: CoroutineScope,
        channels: List<ManagedChannel>,
        selected: List<Long>
    ): List<MediaItem> {
        val key = section.lowercase(Locale.ROOT)
        val dao = model.channelMediaCacheDao

        return when (key) {
            "conciertos", "musica", "concerts" -> {
                // A selected id counts as a concert source only if its channel resolves and it is
                // one fixed channel id, has a music or concert category, or has "Conciertos" in
                // its name.
                val concertIds = selected.filter { id ->
                    val channel = findChannel(channels, id) ?: return@filter false
                    channel.id == -1004296746003L ||
                        channel.category in listOf("musica", "conciertos") ||
                        channel.name.contains("Conciertos", ignoreCase = true)
                }
                scope.ensureActive()
                val entities = if (concertIds.isNotEmpty()) {
                    dao.getPagedByChatIds(concertIds, 25, 0)
                } else {
                    emptyList()
                }
                scope.ensureActive()
                val items = entities.map { entity ->
                    val item = entity.toMediaItem()
                    val channelName = model.resolveChannelName(item.chatId, item.channelName, channels)
                    // Only the "Serie" label is replaced, so a duration such as "1:32:00" stays
                    // and "Serie" becomes "Concierto". isSeries is forced false either way.
                    val durationText = item.durationText.takeIf { it != "Serie" } ?: "Concierto"
                    item.copy(durationText = durationText, isSeries = false, channelName = channelName)
                }.filter { !isPlaceholderTitle(it) }
                scope.ensureActive()
                val enriched = model.enrichListFromLocalTmdbCache(items)
                scope.ensureActive()
                Log.d(
                    "TEVEFLIPE_GRID",
                    "Cargados ${enriched.size} conciertos para la cuadrícula (canales seleccionados: $concertIds)"
                )
                enriched
            }
            "movies", "peliculas", "pelicula" -> {
                // Ids whose channel cannot be resolved are excluded. The accepted categories
                // include general and documentales, so those channels' files also appear as
                // movies.
                val movieIds = selected.filter { id ->
                    val channel = findChannel(channels, id)
                    channel != null && channel.category in listOf(
                        "pelicula", "peliculas", "clasicos", "cine8090", "general", "documentales"
                    )
                }
                scope.ensureActive()
                val entities = if (movieIds.isNotEmpty()) {
                    dao.getPagedByChatIds(movieIds, 25, 0)
                } else {
                    emptyList()
                }
                scope.ensureActive()
                // Movies and personal_videos are the only sections that drop subsumed multipart
                // entities before mapping.
                val files = model.filterSubsumedMultipartEntities(entities)
                scope.ensureActive()
                val items = files.map { entity ->
                    val item = entity.toMediaItem()
                    val channelName = model.resolveChannelName(item.chatId, item.channelName, channels)
                    val durationText = item.durationText.takeIf { it != "Serie" } ?: "Película"
                    item.copy(durationText = durationText, isSeries = false, channelName = channelName)
                }.filter { !isPlaceholderTitle(it) }
                scope.ensureActive()
                val enriched = model.enrichListFromLocalTmdbCache(items)
                scope.ensureActive()
                Log.d(
                    "TEVEFLIPE_GRID",
                    "Cargadas ${enriched.size} películas (incluye documentales) para la cuadrícula (canales seleccionados: $movieIds)"
                )
                enriched
            }
            "series", "serie" -> {
                // Forum channels count as series too, unless their category is kids, infantil,
                // anime, saga or sagas, or their name contains "Sagas".
                val seriesIds = selected.filter { id ->
                    val channel = findChannel(channels, id) ?: return@filter false
                    (channel.category in listOf("serie", "series") || channel.isForum) &&
                        channel.category != "kids" &&
                        channel.category != "infantil" &&
                        channel.category != "anime" &&
                        channel.category != "sagas" &&
                        channel.category != "saga" &&
                        !channel.name.contains("Sagas", ignoreCase = true)
                }
                scope.ensureActive()
                val entities = if (seriesIds.isNotEmpty()) {
                    dao.getPagedByChatIds(seriesIds, 25, 0)
                } else {
                    emptyList()
                }
                scope.ensureActive()
                // Every selected entry is labelled "Serie" with isSeries true, whatever duration
                // text it had.
                val items = selectTopicEntities(entities).map { entity ->
                    val item = entity.toMediaItem()
                    item.copy(
                        durationText = "Serie",
                        isSeries = true,
                        channelName = model.resolveChannelName(item.chatId, item.channelName, channels)
                    )
                }
                scope.ensureActive()
                val enriched = model.enrichListFromLocalTmdbCache(items)
                scope.ensureActive()
                // Consolidation runs after enrichment, so it sees the enriched items.
                val series = MainViewModel.consolidateSeriesItems(enriched)
                scope.ensureActive()
                Log.d(
                    "TEVEFLIPE_GRID",
                    "Cargadas ${series.size} series para la cuadrícula (canales seleccionados: $seriesIds)"
                )
                series
            }
            "kids", "infantil" -> {
                // These ids count as kids channels even when their channel cannot be resolved, and
                // they are tested before the exclusion set.
                val kidsChannelIds = setOf(-1004383923903L, -1004385066808L, -1004326583216L, -1004343712699L)
                // The exclusion set contains all four fixed anime ids, so those channels never
                // reach the kids grid even when their names contain "kids".
                val excludedChannelIds = setOf(
                    -1004316187715L, -1004467288762L, -1003886841797L, -1002146236969L,
                    -1003763464899L, -1002097175258L, -1004331019870L, -1004419790119L,
                    -1004433726485L, -1004415457188L, -1004488255668L, -1004341160346L,
                    -1004440781202L, -1004300040143L, -1004445501873L, -1004445508015L,
                    -1003971365582L, -1003865750796L
                )
                // The checks run in order: a fixed kids id passes, then an excluded id fails, then
                // category or name decides. An unresolved id that is in neither set fails.
                val kidsIds = selected.filter { id ->
                    if (id in kidsChannelIds) return@filter true
                    if (id in excludedChannelIds) return@filter false
                    val channel = findChannel(channels, id) ?: return@filter false
                    channel.category in listOf("kids", "infantil") ||
                        channel.name.contains("infantil", ignoreCase = true) ||
                        channel.name.contains("kids", ignoreCase = true)
                }
                scope.ensureActive()
                val entities = if (kidsIds.isNotEmpty()) {
                    dao.getPagedByChatIds(kidsIds, 25, 0)
                } else {
                    emptyList()
                }
                scope.ensureActive()
                val items = toTitleItems(entities, channels)
                scope.ensureActive()
                val enriched = model.enrichListFromLocalTmdbCache(items)
                scope.ensureActive()
                val titles = MainViewModel.consolidateSeriesItems(enriched)
                scope.ensureActive()
                Log.d(
                    "TEVEFLIPE_GRID",
                    "Cargadas ${titles.size} títulos infantiles para la cuadrícula (canales seleccionados: $kidsIds)"
                )
                titles
            }
            "saga", "sagas" -> {
                // Matches by saga category or a "Sagas" name, the same condition the series filter
                // uses to exclude channels.
                val sagaIds = selected.filter { id ->
                    val channel = findChannel(channels, id) ?: return@filter false
                    channel.category in listOf("sagas", "saga") ||
                        channel.name.contains("Sagas", ignoreCase = true)
                }
                scope.ensureActive()
                val entities = if (sagaIds.isNotEmpty()) {
                    dao.getPagedByChatIds(sagaIds, 25, 0)
                } else {
                    emptyList()
                }
                scope.ensureActive()
                // Topic entries are labelled "Saga" but not as series.
                val items = selectTopicEntities(entities).map { entity ->
                    val item = entity.toMediaItem()
                    item.copy(
                        durationText = "Saga",
                        isSeries = false,
                        channelName = model.resolveChannelName(item.chatId, item.channelName, channels)
                    )
                }
                scope.ensureActive()
                val enriched = model.enrichListFromLocalTmdbCache(items)
                scope.ensureActive()
                // "Saga" and isSeries false are reapplied after consolidation, so whatever labels
                // the consolidated entries carry, sagas show as non-series.
                val sagas = MainViewModel.consolidateSeriesItems(enriched).map { item ->
                    item.copy(durationText = "Saga", isSeries = false)
                }
                scope.ensureActive()
                Log.d(
                    "TEVEFLIPE_GRID",
                    "Cargadas ${sagas.size} sagas para la cuadrícula (canales seleccionados: $sagaIds)"
                )
                sagas
            }
            "anime" -> {
                val animeChannelIds = setOf(-1004440781202L, -1004445501873L, -1004300040143L, -1004445508015L)
                // A fixed anime id passes even when its channel cannot be resolved; any other id
                // needs a resolved channel with category "anime".
                val animeIds = selected.filter { id ->
                    id in animeChannelIds || findChannel(channels, id)?.category == "anime"
                }
                scope.ensureActive()
                val entities = if (animeIds.isNotEmpty()) {
                    dao.getPagedByChatIds(animeIds, 25, 0)
                } else {
                    emptyList()
                }
                scope.ensureActive()
                val items = toTitleItems(entities, channels)
                scope.ensureActive()
                val enriched = model.enrichListFromLocalTmdbCache(items)
                scope.ensureActive()
                val titles = MainViewModel.consolidateSeriesItems(enriched)
                scope.ensureActive()
                Log.d(
                    "TEVEFLIPE_GRID",
                    "Cargadas ${titles.size} títulos anime para la cuadrícula (canales seleccionados: $animeIds)"
                )
                titles
            }
            "personal_videos" -> {
                // Personal videos are the selected ids that are not official channels. Forum
                // topics are removed right after the read.
                val personalIds = selected.filter { id -> !model.isOfficialChannel(id) }
                scope.ensureActive()
                val entities = if (personalIds.isNotEmpty()) {
                    dao.getPagedByChatIds(personalIds, 25, 0).filter { !it.isForumTopic }
                } else {
                    emptyList()
                }
                scope.ensureActive()
                val files = model.filterSubsumedMultipartEntities(entities)
                scope.ensureActive()
                // This branch skips TMDB enrichment, consolidation and logging. isSeries is forced
                // false both before and after folding.
                val items = files.map { file -> file.toMediaItem().copy(isSeries = false) }
                TeVeMultipartGrouper.foldMultipartItems(items).map { item -> item.copy(isSeries = false) }
            }
            "personal_collections" -> {
                // Uses the view model's active ids for personal collections rather than the
                // selected list, so the selection does not affect this branch.
                val activeIds = model.getActiveChatIdsForSection("personal_collections")
                scope.ensureActive()
                val entities = if (activeIds.isNotEmpty()) {
                    dao.getPagedByChatIds(activeIds, 25, 0)
                } else {
                    emptyList()
                }
                scope.ensureActive()
                // Only real forum topics are kept, meaning entries whose id contains "_topic_",
                // minus General topics.
                val items = entities
                    .filter { it.isForumTopic && it.id.contains("_topic_") && !isGeneralTopic(it) }
                    .map { entity ->
                        val item = entity.toMediaItem()
                        item.copy(
                            durationText = "Colección",
                            isSeries = true,
                            channelName = model.resolveChannelName(item.chatId, item.channelName, channels)
                        )
                    }
                scope.ensureActive()
                val enriched = model.enrichListFromLocalTmdbCache(items)
                scope.ensureActive()
                val collections = MainViewModel.consolidateSeriesItems(enriched)
                scope.ensureActive()
                Log.d(
                    "TEVEFLIPE_GRID",
                    "Cargadas ${collections.size} colecciones personales para la cuadrícula (canales: $activeIds)"
                )
                collections
            }
            else -> emptyList()
        }
    }

    // Looks the channel up by id, falling back to the production channel mapped from a bunker id.
    private fun findChannel(channels: List<ManagedChannel>, chatId: Long): ManagedChannel? =
        channels.firstOrNull { it.id == chatId }
            ?: MainViewModel.BUNKER_TO_PROD_MAP[chatId]?.let { prodId -> channels.firstOrNull { it.id == prodId } }

    /**
     * A topic counts as General if its topicId is 1 or its trimmed title equals "General" or
     * "#General" in any letter case.
     */
    private fun isGeneralTopic(entity: ChannelMediaCacheEntity): Boolean =
        entity.topicId == 1 ||
            entity.title.trim().equals("General", ignoreCase = true) ||
            entity.title.trim().equals("#General", ignoreCase = true)

    // Prefers real forum topics when the page contains any; otherwise keeps topics and plain files.
    private fun selectTopicEntities(entities: List<ChannelMediaCacheEntity>): List<ChannelMediaCacheEntity> =
        if (entities.any { it.isForumTopic && it.id.contains("_topic_") }) {
            // For example, a page with one "_topic_" entry and three plain files keeps only the
            // topic.
            entities.filter { it.isForumTopic && it.id.contains("_topic_") && !isGeneralTopic(it) }
        } else {
            // With no real topics in the page, non-General topic entries and files with topicId 0
            // are both kept.
            entities.filter { (it.isForumTopic || it.topicId == 0) && !isGeneralTopic(it) }
        }

    /**
     * Forum topics become "Serie" items with isSeries true. Plain files with topicId 0 keep their
     * own duration text and series flag and only get the resolved channel name.
     */
    private fun toTitleItems(
        entities: List<ChannelMediaCacheEntity>,
        channels: List<ManagedChannel>
    ): List<MediaItem> =
        entities
            .filter { (it.isForumTopic || it.topicId == 0) && !isGeneralTopic(it) }
            .map { entity ->
                val item = entity.toMediaItem()
                val channelName = model.resolveChannelName(item.chatId, item.channelName, channels)
                if (entity.isForumTopic) {
                    item.copy(durationText = "Serie", isSeries = true, channelName = channelName)
                } else {
                    item.copy(channelName = channelName)
                }
            }

    /**
     * The match is a case-insensitive prefix test, so "video_0012.mp4" and "Video 3" are dropped
     * but "Videoclip" is kept.
     */
    private fun isPlaceholderTitle(item: MediaItem): Boolean =
        item.title.startsWith("Video ", ignoreCase = true) || item.title.startsWith("Video_", ignoreCase = true)
}
