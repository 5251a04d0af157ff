package com.melritix.flipegramtv.ui.home

import com.melritix.flipegramtv.data.db.WatchProgressDao
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Writes watch progress on the IO dispatcher.
 * With [kind] 0 the value is a [WatchProgressEntity]; otherwise it is a content id.
 */
class WatchProgressAction(
    private val scope: CoroutineScope,
    private val dao: WatchProgressDao,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // A value of the wrong type throws ClassCastException here, on the caller's
                // thread, before any coroutine starts.
                val entity = value as WatchProgressEntity
                // launch returns at once, so the write is not awaited. A failure surfaces in the
                // scope's exception handling, not to the caller.
                scope.launch(Dispatchers.IO) {
                    dao.saveProgress(entity)
                }
            }
            else -> {
                // A non-String value throws here before the delete is launched.
                val id = value as String
                scope.launch(Dispatchers.IO) {
                    dao.deleteProgress(id)
                }
            }
        }
    }
}
