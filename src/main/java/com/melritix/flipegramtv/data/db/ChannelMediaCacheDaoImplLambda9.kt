/*
 * Captures SQL, a value list, two ints, a string and another int. When invoked, it runs one of
 * three paged search bodies on ChannelMediaCacheDao_Impl, with the connection appended last.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda9(
    val sql: String,
    val category: List<*>,
    val name: Int,
    val text: String,
    val limit: Int,
    val summary: Int,
    // Selects which DAO body this instance runs.
    val variant: Int
) : Function1<SQLiteConnection, Any?> {
    override fun invoke(connection: SQLiteConnection): Any? {
        return when (variant) {
            // Variant 0 runs searchListPaged and 1 the series form; every other value runs the
            // movies form. All six captured values pass in constructor order.
            0 -> ChannelMediaCacheDao_Impl.searchListPaged( sql,category, name, text, limit, summary, connection)
            1 -> ChannelMediaCacheDao_Impl.searchListPagedSeries(sql, category, name, text, limit, summary, connection)
            else -> ChannelMediaCacheDao_Impl.searchListPagedMovies(sql, category, name, text, limit, summary, connection)
        }
    }
}
