/*
 * Captures a SQL string, bound values, a limit and an offset. On invoke it forwards them, with the
 * connection last, to one of three paged list queries on ChannelMediaCacheDao_Impl.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda22(
    val sql: String,
    val values: List<*>,
    val limit: Int,
    val offset: Int,
    // Selects which DAO body this instance runs.
    val variant: Int
) : Function1<SQLiteConnection, Any?> {
    override fun invoke(connection: SQLiteConnection): Any? {
        return when (variant) {
            // Variant 0 selects the sortKey query and 1 the cachedAt query; every other value
            // falls through to the year query.
            0 -> ChannelMediaCacheDao_Impl.queryListPagedBySortKey(sql, values, limit, offset, connection)
            1 -> ChannelMediaCacheDao_Impl.queryListPagedByCachedAt(sql, values, limit, offset, connection)
    else -> ChannelMediaCacheDao_Impl.queryListPagedByYear( sql,values, limit, offset, connection)
        }
    }
}
