/*
 * Captures four values for ChannelMediaCacheDao_Impl.queryByChatPaged and runs it on the given
 * connection.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda51(
    val categoryMax: Long,
    val avatarUrl: Int,
    val category: String,
    val resolution: Int
) : Function1<SQLiteConnection, Any?> {
    /**
     * The string goes first, ahead of categoryMax, avatarUrl and resolution, unlike the
     * constructor order, so positions must match the target signature.
     */
    override fun invoke(connection: SQLiteConnection): Any? =
            ChannelMediaCacheDao_Impl.queryByChatPaged(category, categoryMax, avatarUrl, resolution, connection)
}
