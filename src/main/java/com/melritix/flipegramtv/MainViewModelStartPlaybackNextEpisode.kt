package com.melritix.flipegramtv

/**
 * Passes all arguments unchanged to resolveNextEpisode.
 */
private suspend fun MainViewModel.resolveNextEpisodeForPlayback(
    chatId: Long,
    topicId: Int,
    messageId: Long,
    mediaId: String
) = resolveNextEpisode(chatId, topicId, messageId, mediaId)
