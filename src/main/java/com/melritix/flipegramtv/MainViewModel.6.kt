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

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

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

    val app: TeveFlipeApp = application as TeveFlipeApp
    val telegramService = RealTelegramService(app)

    data class SectionDerivedData(
        val itemsSortedAZ: List<MediaItem>,
        val letterIndexMap: Map<Char, Int>,
        val latestItems: List<MediaItem>
    )

    /**
     * Keyed by the lowercased section name, matching the key used in getDerivedDataForSection.
     */
    private val derivedSectionCache = ConcurrentHashMap<String, SectionDerivedData>()

    val _officialChannels = MutableStateFlow<List<ManagedChannel>>(emptyList())
    
    private val _selectedChannelIds = MutableStateFlow<Set<Long>>(emptySet())

    // -------------------------------------------------------------------
    // SECTION FILTER ENGINE
    // -------------------------------------------------------------------

    fun getActiveChatIdsForSection(section: String): List<Long> {
        // If no official channels have been loaded yet, the fallback list is used so the filters
        // still resolve.
        val officials = _officialChannels.value.ifEmpty { FirebaseTelemetryManager.FALLBACK_OFFICIAL_CHANNELS }
        
        // STRATEGY: Start with user selection, fallback to app defaults, fallback to ALL official channels.
        var baseIds = _selectedChannelIds.value.toList()
        // Fallback order is the live selection, then the saved preference, then every official
        // channel. The first non-empty source wins.
        if (baseIds.isEmpty()) {
            baseIds = initialChannelIds.toList()
        }
        if (baseIds.isEmpty()) {
            baseIds = officials.map { it.id }
        }
        
        if (baseIds.isEmpty()) return emptyList()

        // Lowercased so callers may pass any case, e.g. "Series" matches "series".
        val normalizedSection = section.lowercase()

        // ==============================================================================
        // DIAGNÓSTICO: Función auxiliar de busqueda inteligente de canal (ID directo o vía Mapa)
        // ==============================================================================
        fun getCh(id: Long): ManagedChannel? {
            // A direct match on the id wins. The map is consulted only when the id itself is not
            // an official channel.
            val direct = officials.find { it.id == id }
            if (direct != null) return direct
            val mappedId = BUNKER_TO_PROD_MAP[id]
            if (mappedId != null) {
                return officials.find { it.id == mappedId }
            }
            return null
        }

        return when (normalizedSection) {
            "personal_videos", "personal_collections" -> {
                // Personal sections never include official ids. A channel missing from
                // userChannels counts as a video channel, because ch?.isForum != true holds for
                // null, and never as a collection.
                baseIds.filter { id ->
                    if (isOfficialChannel(id)) return@filter false
                    val ch = telegramService.userChannels.value.find { it.id == id }
                    if (normalizedSection == "personal_collections") {
                        ch?.isForum == true
                    } else {
                        ch?.isForum != true
                    }
                }
            }
            "peliculas", "movies", "pelicula" -> {
                baseIds.filter { id ->
                    val ch = getCh(id)
                    ch != null && (
                        ch.category in listOf("pelicula", "peliculas", "clasicos", "cine8090", "general", "documentales")
                    )
                }
            }
            "series", "serie" -> {
                baseIds.filter { id ->
                    val ch = getCh(id)
                    // Forum channels count as series whatever their category, unless the category
                    // is kids, infantil, anime or saga(s), or the name contains "Sagas".
                    ch != null && (
                        ch.category in listOf("serie", "series") || 
                        ch.isForum
                    ) && ch.category != "kids" && ch.category != "infantil" && ch.category != "anime" && ch.category != "sagas" && ch.category != "saga" && !ch.name.contains("Sagas", ignoreCase = true)
                }
            }
            "saga", "sagas" -> {
                baseIds.filter { id ->
                    val ch = getCh(id)
                    ch != null && (
                        ch.category in listOf("sagas", "saga") || 
                        ch.name.contains("Sagas", ignoreCase = true)
                    )
                }
            }
            "kids", "infantil" -> {
                val knownKidsIds = setOf(
                    -1004383923903L,
                    -1004385066808L,
                    -1004326583216L,
                    -1004343712699L
                )
                // Even an id in knownKidsIds must resolve to an official channel, since ch != null
                // is checked first.
                baseIds.filter { id ->
                    val ch = getCh(id)
                    ch != null && (
                        id in knownKidsIds ||
                        ch.category in listOf("kids", "infantil") || 
                        ch.name.contains("infantil", ignoreCase = true) ||
                        ch.name.contains("kids", ignoreCase = true)
                    )
                }
            }
            "anime" -> {
                val knownAnimeIds = setOf(
                    -1004440781202L,
                    -1004300040143L,
                    -1004445501873L,
                    -1004445508015L
                )
                baseIds.filter { id ->
                    val ch = getCh(id)
                    ch != null && (
                        id in knownAnimeIds ||
                        ch.category == "anime" || 
                        ch.name.contains("anime", ignoreCase = true)
                    )
                }
            }
            "conciertos", "concerts", "musica" -> {
                baseIds.filter { id ->
                    val ch = getCh(id)
                    ch != null && (
                        ch.id == -1004296746003L ||
                        ch.category in listOf("musica", "conciertos") || 
                        ch.name.contains("Conciertos", ignoreCase = true)
                    )
                }
            }
            else -> {
                // Unknown section names yield no channels.
                emptyList()
            }
        }
    }

    // IDs guardados en preferencias; si no hay, se usa la clave anterior "selected_channels".
    val initialChannelIds: Set<Long>
        get() {
            val sharedPreferences: SharedPreferences =
                app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            // The current key is read first and the older "selected_channels" key only when it is
            // absent. Entries that do not parse as Long are dropped.
            val stringSet = sharedPreferences.getStringSet("selected_channel_ids", null)
                ?: sharedPreferences.getStringSet("selected_channels", null)
            if (stringSet != null) {
                return stringSet.mapNotNull { it.toLongOrNull() }.toSet()
            }
            return emptySet()
        }

    // -------------------------------------------------------------------
    // PROGRESIVO DINÁMICO (CURSORES LOCALES)
    // -------------------------------------------------------------------
    fun getLastSyncedMsgId(channelId: Long): Long {
        // Returns 0 for a channel that has never been stored.
        return app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getLong("last_synced_msg_id_$channelId", 0L)
    }

    fun getChannelCursor(channelId: Long): Long {
        return app.getSharedPreferences("teveflipe_prefs", android.content.Context.MODE_PRIVATE)
            .getLong("last_scanned_message_id_$channelId", 0L)
    }

    // -------------------------------------------------------------------
    private val _sectionFilterStateMap = mutableStateMapOf<String, SectionFilterState>()

    val sectionFilterStateMap: SnapshotStateMap<String, SectionFilterState> get() = _sectionFilterStateMap

    // CAMPOS MEMORIZABLES PARA TV STATE

    var currentHomeTabName: String by mutableStateOf("INICIO")

    var globalSearchQuery: String by mutableStateOf("")

    var globalSearchFilterName: String by mutableStateOf("Todos")

    var hasRequestedInitialHomeFocus: Boolean by mutableStateOf(false)

    var lastConsumedHeroRestoreEvent: Int by mutableStateOf(0)

    var lastConsumedFeedScrollEvent: Int by mutableStateOf(0)

    var lastFocusedRowKey: String? by mutableStateOf(null)

    var lastFocusedIndex: Int? by mutableStateOf(null)

    // Lista A-Z, primera posición de cada letra y últimos elementos, cacheados por sección.
    fun getDerivedDataForSection(section: String, items: List<MediaItem>): SectionDerivedData {
        val normalized = section.lowercase()
        val cached = derivedSectionCache[normalized]
        // A cached entry is reused whenever its sorted list has the same size as items; titles are
        // not compared, so a different list of equal length returns the earlier result.
        if (cached != null && cached.itemsSortedAZ.size == items.size) {
            return cached
        }

        // Sorting ignores case, so "alien" and "Avatar" sort together under 'A'.
        val sortedAZ = items.sortedWith { a, b -> a.title.compareTo(b.title, ignoreCase = true) }
        val map = mutableMapOf<Char, Int>()
        sortedAZ.forEachIndexed { index, item ->
            val title = item.title
            // Leading spaces and symbols are skipped before choosing the letter, e.g. "  ¿Árbol?"
            // becomes "Árbol?" and is indexed under 'A'.
            val cleanTitle = title.trimStart().dropWhile { !it.isLetterOrDigit() }
            val firstChar = when {
                cleanTitle.isEmpty() -> '#'
                cleanTitle[0].uppercaseChar().isDigit() -> '#'
                cleanTitle[0].uppercaseChar() == 'Á' || cleanTitle[0].uppercaseChar() == 'À' || cleanTitle[0].uppercaseChar() == 'Â' || cleanTitle[0].uppercaseChar() == 'Ä' -> 'A'
                cleanTitle[0].uppercaseChar() == 'É' || cleanTitle[0].uppercaseChar() == 'È' || cleanTitle[0].uppercaseChar() == 'Ê' || cleanTitle[0].uppercaseChar() == 'Ë' -> 'E'
                cleanTitle[0].uppercaseChar() == 'Í' || cleanTitle[0].uppercaseChar() == 'Ì' || cleanTitle[0].uppercaseChar() == 'Î' || cleanTitle[0].uppercaseChar() == 'Ï' -> 'I'
                cleanTitle[0].uppercaseChar() == 'Ó' || cleanTitle[0].uppercaseChar() == 'Ò' || cleanTitle[0].uppercaseChar() == 'Ô' || cleanTitle[0].uppercaseChar() == 'Ö' -> 'O'
                cleanTitle[0].uppercaseChar() == 'Ú' || cleanTitle[0].uppercaseChar() == 'Ù' || cleanTitle[0].uppercaseChar() == 'Û' || cleanTitle[0].uppercaseChar() == 'Ü' -> 'U'
                cleanTitle[0].uppercaseChar() == 'Ñ' -> 'N'
                // Letters outside A..Z that are not listed above, such as other scripts, fall into
                // '#'.
                cleanTitle[0].uppercaseChar() in 'A'..'Z' -> cleanTitle[0].uppercaseChar()
                else -> '#'
            }
            // Only the first index per letter is kept, which is where that letter's block starts
            // in sortedAZ. Accented capitals compare above 'Z' here, so an accented title never
            // replaces the index of an earlier unaccented one.
            if (!map.containsKey(firstChar)) map[firstChar] = index
        }

        val latest = computeBalancedLatestItems(100, items)
        val data = SectionDerivedData(sortedAZ, map, latest)

        // No se cachean listas vacías.
        if (items.isNotEmpty()) {
            derivedSectionCache[normalized] = data
        }
        return data
    }
}
