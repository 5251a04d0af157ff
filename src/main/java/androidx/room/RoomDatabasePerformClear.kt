/*
 * Clears the tables on a borrowed writable connection, passing its transactor to
 * performClearTransaction.
 */
package androidx.room

internal suspend fun RoomDatabase.performClear(
    hasForeignKeys: Boolean,
    tableNames: Array<String>
) = connectionManager.connectionPool.useConnection(isReadOnly = false) { transactor ->
    performClearTransaction(hasForeignKeys, tableNames, transactor)
}
