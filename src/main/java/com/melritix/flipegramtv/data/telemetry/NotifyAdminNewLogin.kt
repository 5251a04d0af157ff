/*
 * Captures the login details at construction and forwards them on invoke to
 * notifyAdminNewLoginSync.
 */
package com.melritix.flipegramtv.data.telemetry

internal class NotifyAdminNewLogin(
    private val telegramId: Long,
    private val name: String,
    private val username: String,
    private val role: String
) {
    operator fun invoke() {
        FirebaseTelemetryManager.notifyAdminNewLoginSync(telegramId, name, username, role)
    }
}
