package com.melritix.flipegramtv.data.telegram

/**
 * Un tema de un grupo foro de Telegram; en el catálogo cada tema es una serie.
 */
data class TelegramForumTopic(
    val topicId: Int,
    val chatId: Long,
    val name: String,
    val iconCustomEmojiId: Long = 0L,
    val iconColor: Int = 0,
    val isGeneral: Boolean = false
)
