/*
 * Holds a user's role, status and expiry date and derives access flags from them on each read.
 * Role strings are compared without regard to case. hasUnlimitedChannels (any VIP or supporter
 * role) drives both isNormal and the channel cap in maxAllowedChannels. The date properties parse
 * fechaLimite as yyyy-MM-dd in the default locale and treat a blank or unreadable date as having
 * no limit.
 */
package com.melritix.flipegramtv.data.telemetry

import java.text.SimpleDateFormat
import java.util.Locale

data class UserProfile(
    val telegramId: Long = 0L,
    val rol: String = "normal",
    val estado: String = "activo",
    val fechaLimite: String = "",
    val notas: String = ""
) {
    val isVip: Boolean get() = rol.equals("vip", ignoreCase = true) || rol.equals("cliente", ignoreCase = true) || rol.equals("donador", ignoreCase = true) || rol.equals("admin", ignoreCase = true)
    val isSupporter: Boolean get() = rol.equals("donador", ignoreCase = true) || rol.equals("supporter", ignoreCase = true) || rol.equals("vip", ignoreCase = true) || rol.equals("admin", ignoreCase = true)
    val isAppOnly: Boolean get() = rol.equals("app", ignoreCase = true) || rol.equals("personal", ignoreCase = true) || rol.equals("licencia_app", ignoreCase = true)
    /**
     * True for any role outside both the VIP and supporter lists, so "app", "personal" and "demo"
     * roles count as normal.
     */
    val isNormal: Boolean get() = !hasUnlimitedChannels
    val isDemo: Boolean get() = rol.equals("demo", ignoreCase = true)
    val canAccessVipFeatures: Boolean get() = isVip || isSupporter
    /** Access ends when the day after fechaLimite begins; a blank or unreadable date never expires. */
    val isExpired: Boolean
        get() {
            if (fechaLimite.isBlank()) return false
            return try {
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(fechaLimite) ?: return false
                // The date parses to local midnight, so access lasts through that whole day and
                // ends at the following midnight.
                System.currentTimeMillis() >= date.time + 1000L * 60 * 60 * 24
            } catch (e: Exception) {
                false
            }
        }

    val daysRemaining: Int?
        get() {
            if (fechaLimite.isBlank()) return null
            return try {
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = formatter.parse(fechaLimite) ?: return null
                val diff = date.time - System.currentTimeMillis()
                // Integer division truncates, so 36 hours left gives 1. During the last allowed
                // day the difference is already negative and becomes 0, while isExpired still
                // reads false.
                val days = (diff / (1000 * 60 * 60 * 24)).toInt()
                if (days < 0) 0 else days
            } catch (e: Exception) {
                null
            }
        }

    /** True for VIP and supporter roles */
    val hasUnlimitedChannels: Boolean
        get() = isVip || isSupporter

    /** Helper to get max allowed channels based on role */
    val maxAllowedChannels: Int?
        get() = when {
            // Null means no cap, and every other role gets 3.
            hasUnlimitedChannels -> null // No limit
            else -> 3
        }
}
