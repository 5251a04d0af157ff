/*
 * Stores two long values and, given a connection, runs one of three message-keyed bodies of
 * ChannelMediaCacheDao_Impl: find, mark deleted or delete.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda24(
    val excludedChannelId: Long,
    val messageId: Long,
    // Selects which DAO body this instance runs.
    val variant: Int
) : Function1<SQLiteConnection, Any?> {
    override fun invoke(connection: SQLiteConnection): Any? {
        return when (variant) {
            // Both values pass in constructor order. Variant 0 finds, 1 marks deleted, and any
            // other value deletes, so an unexpected variant deletes rather than failing.
            0 -> ChannelMediaCacheDao_Impl.findByMessage(excludedChannelId, messageId, connection)
            1 -> ChannelMediaCacheDao_Impl.markDeletedByMessage(excludedChannelId, messageId, connection)
    else ->  ChannelMediaCacheDao_Impl.deleteByMessage(excludedChannelId, messageId, connection)
        }
    }
}
