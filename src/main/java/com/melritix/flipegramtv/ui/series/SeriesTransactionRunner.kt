package com.melritix.flipegramtv.ui.series

import androidx.room.RoomDatabase
import androidx.room.Transactor
import androidx.room.coroutines.RawConnectionAccessor
import androidx.sqlite.SQLiteConnection

/**
 * Runs [body] on the transactor's raw connection. When [skipTmdbForSeries] is
 * false, [body] is called directly; otherwise it runs inside a transaction.
 * For non-[isSaga] runs, the invalidation tracker is synced before and
 * refreshed after an outermost transaction.
 */
internal suspend fun runSeriesTransaction(
    database: RoomDatabase,
    transactor: Transactor,
    body: (SQLiteConnection) -> Any?,
    skipTmdbForSeries: Boolean,
    isSaga: Boolean,
): Any? =
    if (!skipTmdbForSeries) {
        // Here body runs with no transaction, and the invalidation tracker is neither synced nor
        // refreshed.
        body((transactor as RawConnectionAccessor).rawConnection)
    } else {
        // Saga runs use a DEFERRED transaction, all others IMMEDIATE.
        val txType =
            if (isSaga) {
                Transactor.SQLiteTransactionType.DEFERRED
            } else {
                Transactor.SQLiteTransactionType.IMMEDIATE
            }
        // Sync pending invalidations before starting an outermost transaction.
        if (!isSaga && !transactor.inTransaction()) {
            database.invalidationTracker.sync()
        }
        // The result of body is returned as is; an exception from body propagates and skips the
        // refresh below.
        val txResult = transactor.withTransaction(txType) {
            body((transactor as RawConnectionAccessor).rawConnection)
        }
        // inTransaction is checked again so a nested call leaves the refresh to the outermost one.
        if (!isSaga && !transactor.inTransaction()) {
            val tracker = database.invalidationTracker
            // Refresh invalidation asynchronously once no transaction is open.
            tracker.implementation.refreshInvalidationAsync(
                tracker.onRefreshScheduled,
                tracker.onRefreshCompleted,
            )
        }
        txResult
    }
