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

    private val _categories = MutableStateFlow<List<MediaCategory>>(emptyList())

    private val app = application as TeveFlipeApp
    private val telegramService = RealTelegramService.getInstance(application)

    private val _activeSeriesItem = MutableStateFlow<MediaItem?>(null)

    private val _selectedMovieItem = MutableStateFlow<MediaItem?>(null)
    val selectedMovieItem = _selectedMovieItem.asStateFlow()

    private val _officialChannels = MutableStateFlow<List<ManagedChannel>>(emptyList())

    /**
     * Used by updateVisibilityFlags as a name source for channels missing from the session list.
     */
    var lastTargetChannels: List<TelegramChatInfo> = emptyList()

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

    private val _hasMovies = MutableStateFlow(true)
    private val _hasSeries = MutableStateFlow(true)

    private val _hasKids = MutableStateFlow(false)
    private val _hasAnime = MutableStateFlow(false)
    private val _hasConcerts = MutableStateFlow(false)
    private val _hasSagas = MutableStateFlow(false)
    private val _hasPersonalVideos = MutableStateFlow(false)
    private val _hasPersonalCollections = MutableStateFlow(false)

    fun updateLastSyncedMsgId(chatId: Long, newMaxId: Long) {
        // Zero and negative ids are ignored.
        if (newMaxId <= 0) return
        
        val prefs = app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
        val prefKey = "last_synced_msg_id_$chatId"
        
        val currentMaxId = prefs.getLong(prefKey, 0L)
        
        // The stored id only grows, so an older or equal id never moves it back; apply writes
        // asynchronously.
        if (newMaxId > currentMaxId) {
            prefs.edit().putLong(prefKey, newMaxId).apply()
            Log.d("MainViewModel", "Canal $chatId last_synced_msg_id actualizado a $newMaxId")
        }
    }

    // SOLO LÓGICA CLIENTE VISUAL: OCULTAR TAB SI EL ID NO EXISTE EN LAS SELECCIONES, ESTRICTO
    fun updateVisibilityFlags(selectedIds: Set<Long>) {
        // The fallback list is used only while the official list is empty.
        val officialList = _officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        val userChannels = telegramService.userChannels.value
        val officialMap = officialList.associateBy { it.id }
        val lastTargets = lastTargetChannels
        
        // 0) PREPARAR LISTA (Solo trabajamos con lo elegido en las preferencias)
        val combinedSeeds = if (selectedIds.isEmpty()) {
            emptyList()
        } else {
            selectedIds.map { selectedLong ->
                // 1. INTENTAR MATCH POR ID EXACTO EN COLECCIÓN OFICIAL (FIREBASE/FALLBACK)
                // Permitimos IDs de grupo (negativos) y IDs planos sin prefijo (raw IDs)
                var bestMatch = officialMap[selectedLong]
                
                // 1.1 INTENTAR MATCH POR SUFIJO
                if (bestMatch == null) {
                    // Drops the sign and one leading "100" from the digits, so -1001234 and 1234
                    // both reduce to "1234"; only the first official channel in list order with
                    // the same suffix is taken.
                    val rawSuffix = Math.abs(selectedLong).toString().removePrefix("100")
                    bestMatch = officialList.firstOrNull { 
                        Math.abs(it.id).toString().removePrefix("100") == rawSuffix 
                    }
                }

                // 1.2 INTENTAR MATCH POR MAPA DE MAGIA (BUNKER -> PROD)
                if (bestMatch == null) {
                    // Consulted only after the exact and suffix matches both fail.
                    val prodId = BUNKER_TO_PROD_MAP[selectedLong]
                    if (prodId != null) {
                        bestMatch = officialMap[prodId] ?: officialList.firstOrNull { it.id == prodId }
                    }
                }

                // 2. SI NO ES OFICIAL, RECUPERAR NOMBRE DE SESIONES (userChannels) O TARGETS (lastTargetChannels) Y LIMPIAR
                if (bestMatch == null) {
                    // The name comes from the session channels, then the last targets, then
                    // resolveChannelName. isForum is known only from session channels and is false
                    // otherwise.
                    val info = userChannels.find { it.id == selectedLong }
                    val realName = info?.title 
                        ?: lastTargets.find { it.id == selectedLong }?.title 
                        ?: resolveChannelName(selectedLong, "", officialList)
                    
                    // El id se propaga siempre como el seleccionado
                    val isForum = info?.isForum ?: false
                    // Non-official entries keep the selected id, and the flags below sort them by
                    // isForum alone.
                    ManagedChannel(
                        id = selectedLong,
                        alias = realName,
                        uniqueIhandle = "",
                        isForum = isForum,
                        targetUiCategory = if (isForum) "personal_collection" else "personal_video",
                        isOfficial = false,
                        isSelected = true
                    )
                } else {
                    // A match by suffix or by the map is forced to count as official, whatever
                    // flag the stored entry carries.
                    bestMatch.copy(isOfficial = true)
                }
            }
        }

        // 1) & 2) Misma combinación estricta para chequeo de flags
        _hasMovies.value = combinedSeeds.isEmpty() || combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.PELICULAS_OFICIALES
        }
        
        // With nothing selected, movies and series stay visible while every other tab, personal
        // ones included, is hidden.
        _hasSeries.value = combinedSeeds.isEmpty() || combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.SERIES_OFICIALES
        }

        _hasSagas.value = combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.SAGAS_OFICIALES
        }

        _hasConcerts.value = combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.CONCIERTOS_CONDICIONAL
        }

        _hasKids.value = combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.INFANTIL_CONDICIONAL
        }

        _hasAnime.value = combinedSeeds.any {
            it.isOfficial && resolveTargetCategory(it) == CategoryDestination.ANIME_CONDICIONAL
        }

        // 3) Canales Personales
        _hasPersonalVideos.value = combinedSeeds.any { !it.isOfficial && !it.isForum }
        _hasPersonalCollections.value = combinedSeeds.any { !it.isOfficial && it.isForum }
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

    /**
     * Actualiza manualmente el póster de un MediaItem y propaga el cambio
     * a todos los StateFlows observables y al PosterManager global.
     */
    fun updateItemPoster(item: MediaItem, newPosterUrl: String) {
        // 1. Crear copia con nuevo póster
        val updatedItem = item.copy(poster = newPosterUrl)
        
        // 2. Actualizar StateFlows específicos
        if (_selectedMovieItem.value?.id == item.id) {
            // Compared by id, so a copy that differs in other fields is still replaced.
            _selectedMovieItem.value = updatedItem
        }
        if (_activeSeriesItem.value?.id == item.id) {
            _activeSeriesItem.value = updatedItem
        }
        
        // 3. Actualizar en _categories solo las categorías que contienen el item
        _categories.value = _categories.value.map { category ->
            if (category.items.any { it.id == item.id }) {
                // Only categories holding the item are rebuilt; the others keep the same instance.
                category.copy(items = category.items.map { catItem ->
                    if (catItem.id == item.id) catItem.copy(poster = newPosterUrl) else catItem
                })
            } else {
                category
            }
        }
        
        // 4. Sincronizar con PosterManager para propagación global
        PosterManager.getInstance(app).updatePosterManually(item, newPosterUrl)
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
