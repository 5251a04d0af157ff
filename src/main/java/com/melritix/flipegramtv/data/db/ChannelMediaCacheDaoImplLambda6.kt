/*
 * Holds SQL, a value list, an int and a string. When invoked with a connection, it forwards them
 * in that order to one of three list bodies of ChannelMediaCacheDao_Impl: two text updates and one
 * delete.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda6(
    val sql: String,
    val category: List<*>,
    val thumbnailFileId: Int,
    val subtitle: String,
    // Selects which DAO body this instance runs.
    val variant: Int
) : Function1<SQLiteConnection, Any?> {
    override fun invoke(connection: SQLiteConnection): Any? {
        return when (variant) {
            // Variant 0 runs updateListText and 1 runs updateListTextSeries; any other value runs
            // deleteListText, so a mistyped variant deletes.
            0 -> ChannelMediaCacheDao_Impl.updateListText(sql, category, thumbnailFileId, subtitle, connection)
            1 ->  ChannelMediaCacheDao_Impl.updateListTextSeries(sql, category, thumbnailFileId, subtitle, connection)
    else ->  ChannelMediaCacheDao_Impl.deleteListText(sql, category, thumbnailFileId, subtitle, connection)
        }
    }
}
