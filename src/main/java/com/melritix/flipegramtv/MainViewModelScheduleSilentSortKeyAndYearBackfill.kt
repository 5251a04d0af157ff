/*
 * Runs a background loop on the given scope that pulls cache rows the DAO reports as needing
 * backfill, rewrites each one with a computed sort key and a year, and saves them back until a
 * batch comes up short or empty.
 */
package com.melritix.flipegramtv

import android.util.Log
import com.melritix.flipegramtv.data.db.computeSortKey
import com.melritix.flipegramtv.data.parser.TitleParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Fills in missing sort keys and parsed years, 500 cached entries at a time.
fun MainViewModel.scheduleSilentSortKeyAndYearBackfill(scope: CoroutineScope) {
    val dao = channelMediaCacheDao
    scope.launch {
        var totalUpdated = 0
        try {
            while (isActive) {
                // The query takes no offset, so each pass asks again for the first 500 matching
                // rows.
                val batch = dao.getEntitiesNeedingSortKeyBackfill(500)
                if (batch.isEmpty()) break

                val updated = batch.map { entity ->
                    val year = entity.parsedYear.ifBlank {
                        val parsed = TitleParser.parse(entity.title)
                        parsed.year ?: entity.releaseYear.ifEmpty { "0" }
                    }
                    entity.copy(
                        sortKey = computeSortKey(entity.title).ifEmpty { "#" },
                        parsedYear = year
                    )
                }
                dao.updateItems(updated)
                totalUpdated += updated.size

                // A batch under 500 means nothing is left, so the loop stops without another
                // query; a full batch waits 100 ms first.
                if (batch.size < 500) break
                delay(100)
            }
            if (totalUpdated > 0) {
                Log.i("MainViewModel", "SilentBackfill: $totalUpdated registros actualizados con sortKey.")
            }
        } catch (e: Exception) {
            // Any failure ends the whole backfill, but batches already saved stay updated.
            Log.e("MainViewModel", "Error en scheduleSilentSortKeyAndYearBackfill: ${e.message}")
        }
    }
}
