/*
 * Returns a fixed value per classId. Id 0 gives false, id 1 the FirebaseTelemetryManager object
 * and id 9 a new int state at 0. Ids 8 and 11 count root and sidebar recompositions, and every
 * other id returns Unit.
 */
package com.melritix.flipegramtv.ui.home

import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.util.PerfDiagnostics

class XuperTvHomeScreenKtExternalSyntheticLambda16(val classId: Int) : Function0<Any?> {

    override fun invoke(): Any? {
        return when (classId) {
            0 -> false
            1 -> FirebaseTelemetryManager
            2 -> Unit
            3 -> Unit
            4 -> Unit
            5 -> Unit
            6 -> Unit
            7 -> Unit
            8 -> {
                if (PerfDiagnostics.isEnabled) {
                    // The shared counter advances only while diagnostics are enabled, and each log
                    // line shows the running total.
                    Log.i("PERF_RECOMP", "Root recomposed: total=" + PerfDiagnostics.rootRecompCount.incrementAndGet())
                }
                Unit
            }
            // Each call builds a new holder, and nothing here keeps it.
            9 -> mutableIntStateOf(0)
            10 -> Unit
            11 -> {
                if (PerfDiagnostics.isEnabled) {
                    Log.i("PERF_RECOMP", "Sidebar recomposed: total=" + PerfDiagnostics.sidebarRecompCount.incrementAndGet())
                }
                Unit
            }
            12 -> Unit
            else -> Unit
        }
    }
}
