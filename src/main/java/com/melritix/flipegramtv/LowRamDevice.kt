package com.melritix.flipegramtv

import android.app.ActivityManager
import android.content.Context

/**
 * The "Modo de poca memoria" setting (pref_low_ram_mode) once the user has chosen it; until then
 * true on devices that the system marks as low-RAM or whose app heap (memory class) is below
 * 192 MB, the same rule the players use to size their buffers.
 */
fun isLowRamDevice(context: Context): Boolean {
    val prefs = context.getSharedPreferences("teveflipe_prefs", Context.MODE_PRIVATE)
    if (prefs.contains("pref_low_ram_mode")) return prefs.getBoolean("pref_low_ram_mode", false)
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return false
    return activityManager.isLowRamDevice || activityManager.memoryClass < 192
}
