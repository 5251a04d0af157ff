/*
 * Holds one history batch's results: videos found, the last message id, messages received, and
 * error or timeout details.
 */
package com.melritix.flipegramtv.data.telegram

internal data class HistoryBatchOutcome(
    val videos: List<TelegramVideoFile>,
    val lastId: Long,
    val totalMessagesReceived: Int,
    val isError: Boolean = false,
    val isTimeout: Boolean = false,
    val errorCode: Int = 0,
    val errorMessage: String? = null,
)
