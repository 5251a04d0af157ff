/*
 * Deletes every row of the given tables in one immediate transaction, then compacts the file and
 * refreshes invalidation once no transaction is open.
 */
package androidx.room

internal suspend fun RoomDatabase.performClearTransaction(
    hasForeignKeys: Boolean,
    tableNames: Array<String>,
    transactor: Transactor
) {
    // Outside any transaction, invalidation state is synced before the deletes start.
    if (!transactor.inTransaction()) {
        invalidationTracker.sync()
    }
    transactor.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
        // Defer foreign key checks so tables can be emptied in any order
        if (hasForeignKeys) {
            execSQL("PRAGMA defer_foreign_keys = TRUE")
        }
        for (tableName in tableNames) {
            execSQL("DELETE FROM `$tableName`")
        }
    }
    // Checkpoint, vacuum and refresh only once the outermost transaction has ended
    if (!transactor.inTransaction()) {
        // SQLite cannot run VACUUM inside a transaction, hence the check above.
        transactor.execSQL("PRAGMA wal_checkpoint(FULL)")
        transactor.execSQL("VACUUM")
        invalidationTracker.implementation.refreshInvalidationAsync(
            invalidationTracker.onRefreshScheduled,
            invalidationTracker.onRefreshCompleted
        )
    }
}
