/*
 * Captures a text and a long so that a connection-taking call can later run
 * ChannelMediaCacheDao_Impl.queryByLongKey, passing text first and the long second.
 */
package com.melritix.flipegramtv.data.db

import androidx.sqlite.SQLiteConnection

class ChannelMediaCacheDaoImplLambda10(val longValue: Long, val text: String) :
        Function1<SQLiteConnection, Any?> {
    override fun invoke(connection: SQLiteConnection): Any? =
            ChannelMediaCacheDao_Impl.queryByLongKey(text, longValue, connection)
}
