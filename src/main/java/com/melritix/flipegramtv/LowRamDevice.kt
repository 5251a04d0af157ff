package com.melritix.flipegramtv

import android.app.ActivityManager
import android.content.Context

/**
 * True on devices that the system marks as low-RAM or whose app heap (memory class) is below
 * 192 MB, the same rule the players use to size their buffers.
 */
fun isLowRamDevice(context: Context): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        ?: return false
    return activityManager.isLowRamDevice || activityManager.memoryClass < 192
}
