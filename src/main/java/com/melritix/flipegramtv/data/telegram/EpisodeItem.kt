/*
 * Carries one episode's message ids, file details and duration; caption and streamUrl default to
 * empty strings, season, episode and multipartJson to null, and sources to an empty list.
 */
package com.melritix.flipegramtv.data.telegram

data class EpisodeItem(
    val id: String,
    val chatId: Long,
    val messageId: Long,
    val topicId: Int,
    val fileId: Int,
    val episodeNumber: Int,
    val title: String,
    val fileName: String,
    val fileSize: Long,
    val durationSeconds: Int,
    val durationText: String,
    val caption: String = "",
    val streamUrl: String = "",
    val season: Int? = null,
    val episode: Int? = null,
    val sources: List<VideoSource> = emptyList(),
    val multipartJson: String? = null
)
