/*
 * Runs as a suspend block that changes the stored watch progress for one entry through the DAO,
 * choosing the change by variant.
 */
package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import kotlinx.coroutines.CoroutineScope

// variant 0: resets the saved position, 1: removes the entry and its series progress, otherwise: removes the entry
class RemoveWatchProgressAction(
    private val dao: WatchProgressDao,
    private val entity: WatchProgressEntity,
    private val variant: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (variant) {
            // Copies the entry with all its other fields kept and writes it back with the position
            // at zero, so 125000 ms becomes 0.
            0 -> dao.saveProgress(entity.copy(lastPositionMs = 0L))
            1 -> {
                dao.deleteProgress(entity.mediaId)
                // Series progress is cleared only for series entries whose topicId is nonzero.
                if (entity.isSeries && entity.topicId != 0) {
                    dao.deleteSeriesProgress(entity.topicId)
                }
            }
            else -> dao.deleteProgress(entity.mediaId)
        }
    }
}
