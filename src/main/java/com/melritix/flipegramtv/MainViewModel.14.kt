package com.melritix.flipegramtv

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.melritix.flipegramtv.data.model.MediaCategory
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.poster.PosterManager
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramChatInfo
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.telemetry.ManagedChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Holds the tab visibility flags, sync bookkeeping and the item currently shown, for the
 * Telegram-backed catalogue.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    // Capa de Clasificación 5W
    fun resolveTargetCategory(channel: ManagedChannel): CategoryDestination {
        val isOfficial = channel.isOfficial
        // 2) WHAT - LEER ÍNTEGRAMENTE LA ENTIDAD MUTADA
        val targetUi = channel.targetUiCategory

        // Official channels are checked before the forum flag, so an official forum still goes by
        // its label. Labels must match exactly, accents included, and any other label falls to
        // OTROS_OFICIALES.
        if (isOfficial) { // 1) WHO - SOLO CANALES OFICIALES
            return when (targetUi) {
                "Películas Oficiales" -> CategoryDestination.PELICULAS_OFICIALES  // B) PELICULAS OFICIALES
                "Series Oficiales" -> CategoryDestination.SERIES_OFICIALES       // C) SERIES OFICIALES
                "Sagas Oficiales" -> CategoryDestination.SAGAS_OFICIALES         // D) SAGAS OFICIALES
                "Conciertos Oficiales" -> CategoryDestination.CONCIERTOS_CONDICIONAL // E) CONCIERTOS CONDICIONAL
                "Peliculas Infantiles" -> CategoryDestination.INFANTIL_CONDICIONAL    // F) INFANTIL CONDICIONAL
                "Animes" -> CategoryDestination.ANIME_CONDICIONAL                 // G) ANIME CONDICIONAL
                else -> CategoryDestination.OTROS_OFICIALES                         // OTROS OFICIALES
            }
        }

        // 3) WHEN - ESTRICTO A NIVEL BASE DE DATOS
        if (channel.isForum) { // H) COLECCION PERSONAL (FORO)
            return CategoryDestination.COLECCION_PERSONAL
        }
        
        return CategoryDestination.VIDEOS_PERSONAL // I) VIDEOS PERSONAL (DIRECTO)
    }

    // Verifica en segundo plano los pilotos de las series indicadas
    fun verifySeriesPilots(itemsToCheck: ArrayList<MediaItem>) {
        viewModelScope.launch(Dispatchers.IO) {
            val activeFlags = ArrayList<String>()
            // Read once at launch, so later flag changes do not reach this run.
            if (_hasSeries.value) activeFlags.add("Series Oficiales") 
            
            // Only items whose description contains "<resumenS>" are checked; null descriptions
            // are skipped.
            val pilotsWithAutoClear = itemsToCheck
                .filter { it.htmlDescription?.contains("<resumenS>") == true }
                .map { item ->
                    async {
                        try {
                            // A one-element awaitAll, so repsArr[0] is the only result; the 10000
                            // ms limit throws a timeout exception that the catch below turns into
                            // a verified pilot.
                            val repsArr = kotlinx.coroutines.awaitAll(
                                async { withTimeout(10000) { telegramService.verifyAndCleanProbePilot(item, activeFlags) } }
                            )
                            // The item passed in is changed in place, and no StateFlow is written
                            // here.
                            item.apply { pilotVerified = repsArr[0] }
                        } catch (e: Exception) {
                            item.apply { 
                                // Ante error o timeout se asume verificado para no bloquear la interfaz.
                                pilotVerified = true
                            }
                        }
                    }
                }.toTypedArray()

            // Skipped when no item qualifies.
            if (pilotsWithAutoClear.isNotEmpty()) {
                kotlinx.coroutines.awaitAll(*pilotsWithAutoClear)
            }
        }
    }

    companion object {
        /**
         * MAPA DE MAGIA: Conecta los IDs del búnker (Prueba) con los IDs oficiales (Producción).
         */
        @JvmField
        val BUNKER_TO_PROD_MAP = mapOf(
            1011267333L to 1011267333L,
            1310867598L to 1310867598L,
            1059874776L to 1059874776L,
            1301112126L to 1301112126L,
            1002199695949L to 1011267333L
        )
    }
}
