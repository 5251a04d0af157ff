/*
 * Holds one chat's display data; fields left unset default to null, zero or false.
 */
package com.melritix.flipegramtv.data.telegram

data class TelegramChatInfo(
    val id: Long,
    val title: String,
    val type: String,
    val photoUrl: String? = null,
    val videoCount: Int = 0,
    val isForum: Boolean = false,
    val photoFileId: Int = 0
)
