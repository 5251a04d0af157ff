/*
 * Pairs the number of purged items with the forum topics kept as valid.
 */
package com.melritix.flipegramtv.data.telegram

data class ForumReconciliationResult(
    val purgedCount: Int,
    val validTopics: List<TelegramForumTopic>
)
