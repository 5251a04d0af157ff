/*
 * Loads the first page of a catalog section from the local channel media cache, based on the
 * filter state held in MainViewModel: chip, letter and search query. It first records the section
 * type, resets that section's paging offset and has-more flag, and signals the load start on the
 * main thread. It then queries the DAO, maps the rows to section items and enriches them from the
 * local TMDB cache. Finally it hands them to either the latest view or the paged view. Any
 * exception is logged and reported through onSectionLoadFailed.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.ChannelMediaCacheEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ActiveFilterCatalogLoader(private val model: MainViewModel, private val section: String) {
    suspend fun load() {
        val sectionKey = section.lowercase()
        model.activeSectionType = sectionKey
        val active = model.getActiveChatIdsForSection(section)
        val chip = model.activeFilterChip
        val letter = model.activeFilterLetter
        val query = model.activeFilterQuery
        // isSeries only decides which search queries run; the letter and chip branches ignore it.
        val isSeries = sectionKey in listOf("series", "serie", "personal_collections", "colecciones")
        val isMovies = sectionKey in listOf("movies", "pelicula", "peliculas")
        // When this is null, every filter below falls back to all active chat ids.
        val chipChatId = model.resolveTargetChatIdFromChip(chip)

        // Recientes y Ultimas anadidas son ordenamientos globales.
        val isRecentAll = chip == "\uD83D\uDD52 \u00DAltimas a\u00F1adidas" || chip == "\uD83D\uDD52 Recientes"
        val noExplicitFilter = (chip == null && letter == null && query.isBlank())
        // Peliculas sin ningun filtro activo tambien se muestran por orden de llegada.
        val isLatest = isRecentAll || (noExplicitFilter && isMovies)

        model.sectionPagingOffset[sectionKey] = 0
        // A latest listing is one fixed batch, so has-more is false for it and true for paged
        // listings.
        model.sectionHasMore[sectionKey] = !isLatest

        withContext(Dispatchers.Main) {
            model.onSectionLoadStarted()
        }

        try {
            val dao = model.channelMediaCacheDao
            if (isLatest) {
                // Example: with 3 active channels, up to 30 rows come from each, so up to 90
                // mapped items go into computeBalancedLatestItems, which is asked for 30.
                val latest = if (active.size > 1) {
                    // Con varios canales se piden los mas recientes de cada uno y se reparten de forma equilibrada.
                    val all = mutableListOf<ChannelMediaCacheEntity>()
                    for (id in active) all.addAll(dao.getLatestPagedByChatIds(listOf(id), 30, 0))
                    val mapped = model.mapEntitiesToSectionItems(section, all)
                    computeBalancedLatestItems(30, mapped)
                } else {
                    // With one or no active id, a single query returns at most 30 rows.
                    model.mapEntitiesToSectionItems(section, dao.getLatestPagedByChatIds(active, 30, 0))
                }
                val latestEnriched = model.enrichListFromLocalTmdbCache(latest)
                withContext(Dispatchers.Main) {
                    model.showLatestSectionItems(latestEnriched, sectionKey)
                }
                // Returning here skips the paged queries below.
                return
            }

            // Each branch assigns total exactly once, which lets it stay a val.
            val total: Int
            // A non-blank query takes precedence over a letter, and a letter over a bare chip.
            // Each branch fetches 25 rows from offset 0 together with a matching count.
            val page = if (query.isNotBlank()) {
                val ids = if (chipChatId != null) listOf(chipChatId) else active
                if (!isSeries) {
                    total = dao.countSearchByChatIds(ids, query)
                    dao.searchPagedByChatIds(ids, query, 25, 0)
                } else {
                    total = dao.countSearchSeriesByChatIds(ids, query)
                    dao.searchSeriesPagedByChatIds(ids, query, 25, 0)
                }
            } else if (letter != null) {
                val letterText = letter.toString()
                val ids = if (chipChatId != null) listOf(chipChatId) else active
                total = dao.countByLetterAndChatIds(ids, letterText)
                dao.getPagedByLetterAndChatIds(ids, letterText, 25, 0)
            } else if (chipChatId != null) {
                total = dao.getCountByChatId(chipChatId)
                dao.getPagedByChatId(chipChatId, 25, 0)
            } else {
                total = dao.getCountByChatIds(active)
                dao.getPagedByChatIds(active, 25, 0)
            }
            val items = model.mapEntitiesToSectionItems(section, page)
            val pageEnriched = model.enrichListFromLocalTmdbCache(items)
            withContext(Dispatchers.Main) {
                model.showSectionPage(pageEnriched, total, sectionKey)
            }
        } catch (e: Exception) {
            // Only the message is logged, not the stack trace.
            Log.e("TEVEFLIPE_GRID", "Error en loadCatalogWithActiveFilter($section): ${e.message}")
            withContext(Dispatchers.Main) {
                model.onSectionLoadFailed()
            }
        }
    }

}
