/*
 * Defines a view model class whose only content is a fixed, shared table that pairs thirteen
 * negative Long ids with thirteen other negative Long ids. The class never reads or changes the
 * table. Callers look up an old id and get its paired id, or null if that id is not listed.
 */
package com.melritix.flipegramtv

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The class holds no instance state, so every instance sees the same companion table.
 */
class MainViewModel() {

    companion object {
        // ============================================================================
        // DIAGNÓSTICO: Mapa Bunker (-100ID) -> PRO (-100ID) para vincular IDs antiguos
        // ============================================================================
        @JvmField
        val BUNKER_TO_PROD_MAP = mapOf(
            -1001361560271L to -1004010069172L,
            -1002059028605L to -1004170022462L,
            -1001411931193L to -1004138274903L,
            -1001304242351L to -1004118174964L,
            -1001591078585L to -1004283382174L,
            -1002231680340L to -1004262700247L,
            -1001321517620L to -1004160781678L,
            -1002059028604L to -1004190342333L,
            -1003564224659L to -1004296746003L,
            -1001440024773L to -1004171203061L,
            -1002233139337L to -1004397934768L,
            -1002256354004L to -1004396523865L,
            -1001361554900L to -1004339995459L,
        )
    }
}
