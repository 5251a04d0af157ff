package com.melritix.flipegramtv.data.stream.v2.multipart

import java.io.IOException

/**
 * Lee un rango de una parte de Telegram: [length] bytes desde [localOffset] del archivo de la
 * parte, o null si no llegan.
 */
interface TelegramPartRangeFetcher {
    @Throws(IOException::class)
    suspend fun fetchRange(fileId: Int, localOffset: Long, length: Long, priority: Int): ByteArray?
}
