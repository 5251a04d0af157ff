/*
 * Verdict on whether a topic exists: alive, explicitly deleted, or doubtful with a reason.
 */
package com.melritix.flipegramtv.data.telegram

sealed class TopicAliveStatus {
    object ALIVE : TopicAliveStatus()
    object EXPLICITLY_DELETED : TopicAliveStatus()
    data class DOUBT(val reason: String) : TopicAliveStatus()
}
