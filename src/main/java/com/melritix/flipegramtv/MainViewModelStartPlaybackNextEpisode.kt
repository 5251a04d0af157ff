/*
 * Passes its arguments unchanged to resolveNextEpisode and returns that result.
 */
package com.melritix.flipegramtv

internal suspend fun MainViewModel.resolveNextEpisodeForPlayback(
    chatId: Long,
    topicId: Int,
    messageId: Long,
    mediaId: String
) = resolveNextEpisode(chatId, topicId, messageId, mediaId)
