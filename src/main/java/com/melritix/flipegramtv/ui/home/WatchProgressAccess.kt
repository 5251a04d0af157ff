/*
 * Reads or deletes the progress stored for one media id. The result type is Any?, so callers must
 * cast it.
 */
package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.db.WatchProgressDao
import kotlinx.coroutines.CoroutineScope

// variant 0 deletes the stored progress, any other variant loads it
class WatchProgressAccess(
    private val dao: WatchProgressDao,
    private val mId: String,
    private val variant: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        if (variant == 0) {
            dao.deleteProgress(mId)
            // Returns Unit on the delete path rather than any DAO result.
            return Unit
        }
        return dao.getProgress(mId)
    }
}
