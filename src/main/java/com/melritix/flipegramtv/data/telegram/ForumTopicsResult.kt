package com.melritix.flipegramtv.data.telegram

/**
 * Resultado de carga de topics de un forum.
 */
data class ForumTopicsResult(
    val topics: List<TelegramForumTopic>,
    val completedCleanly: Boolean,
    val errorReason: String? = null
)
