package com.melritix.flipegramtv

import android.content.Context

/**
 * Device load checks used to pace background work.
 */
object CpuMonitor {
    fun isLowRamDevice(context: Context): Boolean = kotlin.isLowRamDevice(context)
}
