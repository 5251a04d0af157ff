/*
 * Captures a long and an int and, when invoked with a connection, forwards them unchanged to one
 * of three limited queries on ChannelMediaCacheDao_Impl, picked by variant.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda29(
    val truncatedLimit: Long,
    val isUserCorrected: Int,
    // Selects which DAO body this instance runs.
    val variant: Int
) : Function1<SQLiteConnection, Any?> {
    override fun invoke(connection: SQLiteConnection): Any? {
        return when (variant) {
            // Variant 0 runs the recent query and 1 the deleted query; every other value runs the
            // corrected query.
            0 -> ChannelMediaCacheDao_Impl.queryRecentWithLimit(truncatedLimit, isUserCorrected, connection)
            1 ->  ChannelMediaCacheDao_Impl.queryDeletedWithLimit(truncatedLimit, isUserCorrected, connection)
    else-> ChannelMediaCacheDao_Impl.queryCorrectedWithLimit(truncatedLimit, isUserCorrected, connection)
        }
    }
}
