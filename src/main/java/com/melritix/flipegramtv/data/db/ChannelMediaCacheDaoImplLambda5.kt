/*
 * Captures SQL, a list of values and three ints, then hands them with the connection to either
 * queryListFiltered or queryListFilteredDescending on ChannelMediaCacheDao_Impl.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda5(
    val sql: String,
    val category: List<*>,
    val videoStreamUrl: Int,
    val flag: Int,
    val itemCount: Int,
    // Selects which DAO body this instance runs.
    val variant: Int
) : Function1<SQLiteConnection, Any?> {
    override fun invoke(connection: SQLiteConnection): Any? {
        return when (variant) {
            // Only variant 0 selects queryListFiltered, and all other values pick the descending
            // form. The arguments keep their constructor order.
            0 -> ChannelMediaCacheDao_Impl.queryListFiltered(sql, category, videoStreamUrl, flag, itemCount, connection)
    else ->  ChannelMediaCacheDao_Impl.queryListFilteredDescending(sql, category, videoStreamUrl, flag, itemCount, connection)
        }
    }
}
