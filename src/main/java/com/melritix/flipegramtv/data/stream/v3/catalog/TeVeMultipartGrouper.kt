/*
 * Recognises multipart file names (RAR volumes, 7z and raw split pieces, CD or disc numbers,
 * bracketed part markers) and folds the media items of one set into a single card.
 * extractPartCandidate turns a name into a part number, a family and an identity built by
 * normalizeIdentity. foldMultipartItems runs it over each item's file name, title or overview and
 * groups items by chat, topic, family and identity. Each group of two or more distinct items
 * becomes its lowest-numbered part, which carries a part list serialized by MultipartGrouper and
 * the summed size, and the other parts are dropped. Items that already hold a part list are kept,
 * the messages listed inside them are hidden, and the output keeps the input order.
 */
package com.melritix.flipegramtv.data.stream.v3.catalog

import android.util.Log

import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartPartDescriptor

import java.net.URLDecoder

object TeVeMultipartGrouper {
    private const val TAG = "TeVeMultipartGrouper"

    // Familias de patrones
    private val SEVEN_ZIP_REGEX = "(?i)\\.7z\\.0*(\\d{1,4})$".toRegex()
    /**
     * Needs a separator before "part" and allows an optional "e" or space after it, so
     * "Movie.part03.rar" gives 3 and "Movie part 7" gives 7. The leading zeros go to 0*, and the
     * trailing .rar is optional.
     */
    private val RAR_REGEX = "(?i)[._\\s\\-\\(\\[]part(?:e|\\s)?0*(\\d+)[._\\s\\-\\)\\]]*(?:\\.rar)?$".toRegex()
    /**
     * Takes two or three digits after ".r". The caller adds two, so .r00 becomes part 2 behind the
     * plain .rar volume.
     */
    private val RAR_OLD_REGEX = "(?i)\\.r(\\d{2,3})$".toRegex()
    private val VIDEO_SPLIT_REGEX = "(?i)\\.(?:mkv|mp4|avi|ts|m4v|mov|webm)\\.0*(\\d{1,4})$".toRegex()
    /**
     * Matches any two to four trailing digits. It is checked last because it would also take
     * .7z.0NN endings and label them RAW_SPLIT. For ".001" the greedy 0* backs off to leave "01",
     * which gives part 1.
     */
    private val PURE_SPLIT_REGEX = "(?i)\\.0*(\\d{2,4})$".toRegex()
    private val CD_DISC_REGEX = "(?i)[._\\s\\-\\(\\[](?:cd|disc|disco|dvd)\\s*0*(\\d+)[._\\s\\-\\)\\]]*(?:\\.(?:mkv|mp4|avi|ts|mov))?$".toRegex()
    /**
     * Accepts "/", "de" or "-" between part and total, so "(1 de 10)" gives part 1 of 10. This is
     * the only family that fills totalParts.
     */
    private val BRACKET_FRACTION_REGEX = "(?i)[\\[\\(]\\s*0*(\\d+)\\s*(?:/|de|-)\\s*0*(\\d+)\\s*[\\]\\)]".toRegex()
    private val BRACKET_PART_REGEX = "(?i)[\\[\\(]\\s*part(?:e|\\s)?0*(\\d+)\\s*[\\]\\)]".toRegex()

    /**
     * Only whole-word years from 1900 to 2099 match, and normalizeIdentity uses the first match.
     */
    private val YEAR_REGEX = "\\b(19\\d\\d|20\\d\\d)\\b".toRegex()
    private val EXT_CLEAN_REGEX = "(?i)\\.(mkv|mp4|avi|mov|webm|ts|m4v|rar|7z)$".toRegex()
    private val QUALITY_REGEX = "(?i)\\b(1080p|720p|2160p|4k|uhd|bluray|blu-ray|web-dl|webrip|dvdrip|h264|x264|h265|x265|hevc)\\b".toRegex()

    enum class MultipartFamily {
        RAR,           // .partNN.rar, .partNNN.rar, .rXX
        SEVEN_ZIP,     // .7z.0XX
        RAW_SPLIT,     // .mkv.0XX, .0XX
        CD_DISC,       // - cd1.mkv, (cd1), [cd1], cd 1
        BRACKET        // [08/14], (1 de 10), (part1)
    }

    /**
     * Representa un candidato de parte extraído de un nombre de archivo.
     */
    data class PartCandidate(
        val cleanBaseName: String,
        val normalizedIdentity: String,
        val partNumber: Int,
        val totalParts: Int?,
        val family: MultipartFamily
    )

    /**
     * Clave compuesta para agrupar.
     */
    data class CompositeGroupKey(
        val chatId: Long,
        val topicId: Long,
        val family: MultipartFamily,
        val normalizedIdentity: String
    )

    /**
     * Limpia el nombre base.
     */
    private fun cleanBaseTitle(name: String): String {
        /**
         * Drops one trailing extension, then any trailing dots, underscores, spaces or dashes. For
         * example, "Movie - .mkv" ends as "Movie".
         */
        return name.replace(Regex("(?i)\\.(mkv|mp4|avi|mov|webm|ts|m4v|rar|7z)$"), "")
            .replace(Regex("[._\\s\\-]+$"), "")
            .trim()
    }

    /**
     * Analiza un nombre de archivo y extrae la información de multiparte.
     */
    fun extractPartCandidate(filenameOrTitle: String): PartCandidate? {
        val cleanTitle = filenameOrTitle.trim()
        // Blank input has no part, so the caller falls through to its next source.
        if (cleanTitle.isBlank()) return null

        // 1. .7z.0XX
        SEVEN_ZIP_REGEX.find(cleanTitle)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            // The base is everything before the matched suffix, so "Show.7z.003" gives base "Show"
            // and part 3.
            val base = cleanBaseTitle(cleanTitle.substring(0, match.range.first).trim())
            return PartCandidate(base, normalizeIdentity(base), part, null, MultipartFamily.SEVEN_ZIP)
        }

        // 2. RAR por partes (.partNN.rar)
        RAR_REGEX.find(cleanTitle)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            // For "Movie.2020.part03.rar" the prefix is "Movie.2020", the identity is "movie 2020"
            // and the part is 3. EXT_CLEAN_REGEX removes an extension left before the marker, as
            // in "Movie.mkv.part2.rar".
            val prefix = cleanTitle.substring(0, match.range.first).trim()
            val base = cleanBaseTitle(prefix.replace(EXT_CLEAN_REGEX, ""))
            return PartCandidate(base, normalizeIdentity(base), part, null, MultipartFamily.RAR)
        }

        // 3. RAR clásico .rXX
        RAR_OLD_REGEX.find(cleanTitle)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            val base = cleanBaseTitle(cleanTitle.substring(0, match.range.first).trim())
            // .rNN corresponde a la parte NN + 2
            return PartCandidate(base, normalizeIdentity(base), part + 2, null, MultipartFamily.RAR)
        }

        // 3b. Primer volumen .rar del RAR clásico (parte 1)
        if (cleanTitle.endsWith(".rar", ignoreCase = true)) {
            // This check must follow the .partNN.rar check, or every volume of such a set would be
            // read as part 1. Any other name ending in .rar is taken as the first volume of a .rNN
            // set.
            val base = cleanBaseTitle(cleanTitle)
            return PartCandidate(base, normalizeIdentity(base), 1, null, MultipartFamily.RAR)
        }

        // 4. Video partido .mkv.0XX
        VIDEO_SPLIT_REGEX.find(cleanTitle)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            // The matched range includes the video extension, so "Movie.mkv.004" leaves base
            // "Movie" and part 4.
            val base = cleanBaseTitle(cleanTitle.substring(0, match.range.first).trim())
            return PartCandidate(base, normalizeIdentity(base), part, null, MultipartFamily.RAW_SPLIT)
        }

        // 5. Discos de CD/DVD
        CD_DISC_REGEX.find(cleanTitle)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            // In "Movie - cd2.mkv" the match starts at the space before "cd". That leaves "Movie
            // -", which cleanBaseTitle trims to "Movie", with part 2.
            val base = cleanBaseTitle(cleanTitle.substring(0, match.range.first).trim())
            return PartCandidate(base, normalizeIdentity(base), part, null, MultipartFamily.CD_DISC)
        }

        // 6. Fracciones entre corchetes (08/14)
        BRACKET_FRACTION_REGEX.find(cleanTitle)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            val total = match.groupValues[2].toIntOrNull()
            // The marker can sit in the middle of the name, so it is cut out instead of split at.
            // "Movie [08/14].mkv" becomes "Movie .mkv", then "Movie", part 8 of 14.
            val clean = cleanTitle.replaceRange(match.range, "").trim()
            val base = cleanBaseTitle(clean)
            return PartCandidate(base, normalizeIdentity(base), part, total, MultipartFamily.BRACKET)
        }

        // 7. (part1) o (part 1)
        BRACKET_PART_REGEX.find(cleanTitle)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            val clean = cleanTitle.replaceRange(match.range, "").trim()
            val base = cleanBaseTitle(clean)
            return PartCandidate(base, normalizeIdentity(base), part, null, MultipartFamily.BRACKET)
        }

        // 8. split puro sufijos al final (.001, .002)
        PURE_SPLIT_REGEX.find(cleanTitle)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            val base = cleanBaseTitle(cleanTitle.substring(0, match.range.first).trim())
            return PartCandidate(base, normalizeIdentity(base), part, null, MultipartFamily.RAW_SPLIT)
        }

        // No family matched, so the caller treats the name as a single file.
        return null
    }

    /**
     * Normaliza la identidad de un título para comparar de forma segura.
     * Extrae el año, elimina extensiones, etiquetas de calidad y separadores, y añade el año al final si no estaba.
     */
    fun normalizeIdentity(title: String): String {
        // The year is read from the raw title before bracketed text is blanked. So "Movie (2020)
        // 1080p" still yields 2020 and normalizes to "movie 2020".
        val yearMatch = YEAR_REGEX.find(title)
        val year = yearMatch?.groupValues?.get(1) ?: ""
        
        var clean = title
            .replace(EXT_CLEAN_REGEX, "")
            .replace(QUALITY_REGEX, "")
            .replace(Regex("[._\\s\\-]+|\\[.*?\\]|\\(.*?\\)|[\\{\\}]"), " ")
            .trim()
            .lowercase()
            
        // The year is added back only when cleaning removed it, so "Movie.2020" and "Movie (2020)"
        // share the identity "movie 2020".
        if (year.isNotEmpty() && !clean.contains(year)) {
            clean = "$clean $year"
        }
        
        // Collapses runs of spaces left by the removals, so identities match regardless of
        // separator style.
        return clean.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Pliega los MediaItem multiparte en una sola tarjeta por conjunto, agrupando por la clave compuesta
     * (chatId, topicId, family, normalizedIdentity).
     */
    fun foldMultipartItems(items: List<MediaItem>): List<MediaItem> {
        // Zero or one item cannot form a set, so the list is returned as given, even without the
        // hiding step.
        if (items.size <= 1) return items

        // 1. Identificar qué mensajes están ya encapsulados en un multipart_json
        val hiddenMessageIds = mutableSetOf<Pair<Long, Long>>()
        // This pass collects the (chatId, messageId) of every message listed in an existing part
        // list, keyed by the container's chat. The container's own message is left out when it is
        // listed as part 1. Both later passes skip the collected messages.
        for (item in items) {
            if (!item.multipartJson.isNullOrBlank()) {
                val parts = MultipartGrouper.deserializeParts(item.multipartJson)
                for (p in parts) {
                    if (p.partNumber > 1 || p.messageId != item.messageId) {
                        hiddenMessageIds.add(item.chatId to p.messageId)
                    }
                }
            }
        }

        data class CandidateWithFile(
            val item: MediaItem,
            val candidate: PartCandidate
        )

        val compositeGroups = mutableMapOf<CompositeGroupKey, MutableList<CandidateWithFile>>()
        val passthroughIds = mutableSetOf<String>()

        for (item in items) {
            if (hiddenMessageIds.contains(item.chatId to item.messageId)) {
                continue // Oculto / absorbido en un contenedor multipart_json
            }
            /**
             * Items that already hold a part list are not regrouped here. The output pass still
             * emits them unchanged.
             */
            if (!item.multipartJson.isNullOrBlank()) {
                continue // Ya ha sido parseado en forma multiparte, lo mantenemos intacto
            }

            // Los temas de foro no se pliegan
            if (item.isForumTopic || item.id.contains("_topic_")) {
                passthroughIds.add(item.id)
                continue
            }

            val parsed = TitleParser.parse(item.title)
            /**
             * A title counts as a series or episode by its item flags, a parsed season or episode,
             * or episode markers in the text. This only matters for the BRACKET and CD_DISC
             * families below.
             */
            val isSeriesOrEpisode = item.isSeries || item.durationText == "Serie" ||
                parsed.season != null || parsed.episode != null ||
                item.title.contains(Regex("(?i)\\b(?:cap(?:itulo)?|ep(?:isodio)?|s\\d+e\\d+|\\d+x\\d+)\\b"))

            // Extraer nombre de archivo
            var fileName = ""
            try {
                if (item.videoStreamUrl.contains("name=")) {
                    val encoded = item.videoStreamUrl.substringAfter("name=").substringBefore("&")
                    fileName = URLDecoder.decode(encoded, "UTF-8")
                }
            } catch (_: Exception) {}
            /**
             * A non-blank rawFileName wins over the decoded name= parameter of the stream URL. A
             * failed decode leaves the name empty.
             */
            if (item.rawFileName.isNotBlank()) fileName = item.rawFileName

            /**
             * Sources are tried in the order file name, title, overview, and the first one that
             * yields a candidate is used.
             */
            val candidate = (if (fileName.isNotBlank()) {
                extractPartCandidate(fileName)
            } else null) ?: extractPartCandidate(item.title)
                ?: extractPartCandidate(item.overview)

            // Protección para series: evitamos que episodios con el mismo número (08/14 o cd 1) se fusionen
            val finalCandidate = if (candidate != null && (isSeriesOrEpisode && (candidate.family == MultipartFamily.BRACKET || candidate.family == MultipartFamily.CD_DISC))) {
                // Episodes carry numbers such as "[08/14]" or "cd 1", so these two families are
                // not grouped for series. Archive and split families still are.
                null
            } else {
                candidate
            }

            if (finalCandidate != null) {
                // Sets with the same identity in another chat, topic or family stay apart.
                val key = CompositeGroupKey(
                    chatId = item.chatId,
                    topicId = item.topicId.toLong(),
                    family = finalCandidate.family,
                    normalizedIdentity = finalCandidate.normalizedIdentity
                )
                compositeGroups.getOrPut(key) { mutableListOf() }.add(CandidateWithFile(item, finalCandidate))
            } else {
                passthroughIds.add(item.id)
            }
        }

        val resultMap = mutableMapOf<String, MediaItem>()
        val absorbedIds = mutableSetOf<String>()

        for ((key, groupCandidates) in compositeGroups) {
            // The same message listed twice is one part, not two.
            val candidates = groupCandidates.distinctBy { it.item.id }
            // A group still needs two distinct items after duplicates are removed, or it is left
            // ungrouped.
            if (candidates.size < 2) {
                continue
            }

            // Ordenar de forma estable y determinista
            val sortedParts = candidates.sortedWith(
                compareBy<CandidateWithFile> { it.candidate.partNumber }
                    .thenBy { it.item.messageId }
            )

            // Parts sort by part number, with ties broken by message id. For a .rar (part 1) and a
            // .r00 (part 2), the .rar item becomes the main card.
            val mainPart = sortedParts.first().item
            val totalSize = sortedParts.sumOf { it.item.fileSize }
            
            // Descriptors are renumbered 1..n by sorted position, so parts 1, 3, 4 are stored as
            // 1, 2, 3. Each source name falls back from rawFileName to the URL name to the title.
            val partsList = sortedParts.mapIndexed { index, wrapper ->
                val i = wrapper.item
                var rawSourceName = ""
                try {
                    if (i.videoStreamUrl.contains("name=")) {
                        rawSourceName = URLDecoder.decode(i.videoStreamUrl.substringAfter("name=").substringBefore("&"), "UTF-8")
                    }
                } catch (e: Exception) {}
                if (i.rawFileName.isNotBlank()) rawSourceName = i.rawFileName
                if (rawSourceName.isEmpty()) rawSourceName = i.title

                MultipartPartDescriptor(
                    index + 1,
                    i.fileId,
                    i.messageId,
                    rawSourceName,
                    i.fileSize
                )
            }

            val multipartJson = MultipartGrouper.serializeParts(partsList)
            val partsCount = partsList.size

            // Actualizar el item representativo
            val updatedMainItem = mainPart.copy(
                title = extractPartCandidate(mainPart.title)?.cleanBaseName ?: mainPart.title, // Limpiamos el título matriz
                durationText = "HQ \u2022 $partsCount partes",
                fileSize = totalSize,
                multipartJson = multipartJson
            )

            // The card is stored under the main item's id. Its title is cleaned from the title
            // text, not the file name, and stays as it is when that text has no part marker.
            resultMap[mainPart.id] = updatedMainItem

            // Every part except the main one is absorbed and left out of the output.
            for (j in 1 until sortedParts.size) {
                absorbedIds.add(sortedParts[j].item.id)
            }

            Log.i(TAG, "⚡ foldMultipartItems: Plegado conjunto '${key.normalizedIdentity}' (${key.family}) -> $partsCount partes en tarjeta '${updatedMainItem.title}' (size=$totalSize bytes)")
        }

        val finalOutput = mutableListOf<MediaItem>()
        val addedIds = mutableSetOf<String>()

        // This pass walks the input again, so each card keeps the position of its main part.
        // Hidden, absorbed and already-emitted ids are skipped, so a repeated id appears only
        // once.
        for (item in items) {
            if (hiddenMessageIds.contains(item.chatId to item.messageId)) {
                continue
            }
            if (absorbedIds.contains(item.id)) {
                continue
            }
            if (addedIds.contains(item.id)) {
                continue
            }

            val consolidated = resultMap[item.id]
            if (consolidated != null) {
                finalOutput.add(consolidated)
                addedIds.add(consolidated.id)
            } else {
                finalOutput.add(item)
                addedIds.add(item.id)
            }
        }

        return finalOutput
    }
}
