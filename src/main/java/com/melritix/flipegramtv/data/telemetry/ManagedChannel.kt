/*
 * Holds a channel's id and name; other fields default to active, official, non-forum and general.
 */
package com.melritix.flipegramtv.data.telemetry

data class ManagedChannel(
    val id: Long,
    val name: String,
    val inviteLink: String = "",
    val isForum: Boolean = false,
    val category: String = "general",
    val active: Boolean = true,
    val isOfficial: Boolean = true
)
