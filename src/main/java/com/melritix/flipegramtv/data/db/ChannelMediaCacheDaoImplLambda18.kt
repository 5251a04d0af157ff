/*
 * Holds a DAO and a list of entities. When invoked with a connection, it passes them to the insert
 * or the update body of ChannelMediaCacheDao_Impl, chosen by variant.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda18(
    val dao: ChannelMediaCacheDao_Impl,
    val entities: List<ChannelMediaCacheEntity>,
    // Selects which DAO body this instance runs.
    val variant: Int
) : Function1<SQLiteConnection, Any?> {
    override fun invoke(connection: SQLiteConnection): Any? {
        return when (variant) {
            // Only variant 0 inserts; any other value, not just 1, runs updateEntities.
            0 -> ChannelMediaCacheDao_Impl.insertEntities(dao, entities, connection)
    else -> ChannelMediaCacheDao_Impl.updateEntities(dao, entities, connection)
        }
    }
}
