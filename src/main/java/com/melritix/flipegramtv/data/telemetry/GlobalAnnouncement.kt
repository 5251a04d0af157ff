/*
 * Holds one announcement's fields, with empty or false defaults and a preset button label.
 */
package com.melritix.flipegramtv.data.telemetry

data class GlobalAnnouncement(
    val id: String = "",
    val active: Boolean = false,
    val title: String = "",
    val message: String = "",
    val imageUrl: String = "",
    val buttonText: String = "Entendido"
)
