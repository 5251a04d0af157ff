/*
 * Turns raw release and file names into clean search titles and structured media metadata.
 * cleanMovieTitle, extractCleanSeriesTitle and parse each start with stripExtensionAndMultipart.
 * They then remove prefixes, separators, bracketed groups and tag words using the shared regexes
 * below. generateSearchCandidates runs cleanMovieTitle over several variants of one title to build
 * an ordered list without duplicates. parse also detects season, episode, year, audio flags and
 * quality, and returns them in a ParsedMedia. The object holds only immutable precompiled
 * patterns, so every call shares them.
 */
package com.melritix.flipegramtv.data.parser

import java.util.regex.Pattern

object TitleParser {
    /**
     * Groups 1 and 2 hold season and episode for the SxxEyy form, and groups 3 and 4 hold them for
     * the NxM form. The unused pair stays empty, so "2x10" gives group 3 = 2 and group 4 = 10.
     */
    private val seriesRegex = Regex("""(?i)\b(?:[sS](\d{1,2})[eE](\d{1,3})|(\d{1,2})x(\d{1,3}))\b""")
    private val yearRegex = Regex("""\b(19\d\d|20\d\d)\b""")
    /**
     * Group 1 catches a year in parentheses or brackets, such as " (1979)" in "Alien (1979)
     * Remastered". Group 2 catches a bare year set off by spaces or dashes, such as " - 1979".
     * Unlike yearRegex, this pattern also accepts 18xx.
     */
    private val delimiterYearRegex = Regex("""[\s\-–—]*[\(\[]\s*(\b(?:18\d\d|19\d\d|20\d\d)\b)\s*[\)\]]|[\s\-–—]+(\b(?:18\d\d|19\d\d|20\d\d)\b)(?:[\s\-–—]+|$)""")
    /**
     * The lookahead stops the match when x or another digit follows the number, so "1x05 - Title"
     * keeps its episode marker while "012 - Title" loses "012 - ".
     */
    private val catalogPrefixRegex = Regex("""^\s*\d{1,6}(?![xX\d])\s*[-_.:)]+\s*""")
    /**
     * For "1999 - Matrix", group 1 is "1999" and group 2 is "Matrix". A separator after the year
     * is required.
     */
    private val leadingYearPrefixRegex = Regex("""^\s*(\b(?:19\d\d|20\d\d)\b)\s*[-_.:)]+\s*(.+)$""")
    /**
     * Removes only dots between two letters, so "S.H.I.E.L.D Agents" becomes "SHIELD Agents" while
     * "Mr. Robot" keeps its dot.
     */
    private val dotBetweenLettersRegex = Regex("""(?<=\p{L})\.(?=\p{L})""")

    private val bracketSecondaryTitleRegex = Regex("""\[([^\]]+)\]""")
    private val audioLanguageRegex = Regex("""(?i)\b(Spanish\s*English|English|Spanish|Castellano|Latino|Dual(-S)?|VOSE|Subt(itulad[ao]s?)?)\b""")
    private val formatQualityRegex = Regex("""(?i)\b(MicroHD(\s*1080p?)?|HDTV|BDRip|DVDRip|1080p|720p|4K|x264|x265|HEVC)\b""")
    private val channelMentionRegex = Regex("""(?i)@\w+""")
    private val uploaderSignatureRegex = Regex("(?i)\\+completos|\\bsampleuploader\\b|\\bby\\s+\\w+|\\brepack\\b|\\bline\\b|\\bcast\\b")
    /**
     * Shared by all three cleaners. It includes short words such as hd, sub and rip, so any whole
     * word with those spellings is erased as well.
     */
    private val cleanRegex = Regex("(?i)\\b(1080p|720p|4k|2160p|uhd|bluray|bdrip|dvdrip|web-dl|webrip|hdtv|x264|x265|h264|h265|hevc|av1|10bit|dual|latino|castellano|dts|ac3|aac|5\\.1|sub|subtitulado|repack|remux|bdremux|4kx265|proper|unrated|extended|directors cut|rip|hd|multi|vose)\\b")
    private val releaseGroupRegex = Regex("""(?<!\p{L})-[a-zA-Z0-9]+$""")
    /**
     * Matches only when the whole string is a number of one to three digits, such as a secondary
     * title of "12".
     */
    private val standaloneEpisodeRegex = Regex("""^\s*(\d{1,3})\s*$""")
    /**
     * "Capítulo 7" gives "7" and "ep.03" gives "03", which parses to 3.
     */
    private val chapterPrefixRegex = Regex("""(?i)\b(?:cap|cap[ií]tulo|ep|episodio)\s*[.:-]?\s*(\d{1,3})\b""")
    /**
     * "Temporada 2" gives 2. A lone t followed by digits, as in "T3", also counts.
     */
    private val topicSeasonRegex = Regex("""(?i)\b(?:temporada|season|temp|t)\s*[.:-]?\s*(\d{1,2})\b""")
    /**
     * Finds a number after a dash, underscore or e/ep, with an optional version tag such as v2,
     * followed by a bracket, parenthesis or the end. "Naruto - 045 [1080p]" yields "045".
     */
    private val animeEpisodeRegex = Regex("""(?i)(?:[-_–—]\s*|\b(?:e|ep)\s*)(\d{1,4})(?:\s*v\d+)?(?:\s*\[|\s*\(|\s*$)""")
    /**
     * Matches from the first season or episode marker, including any standalone number of up to
     * three digits, to the end of the string. Replacing the match with "" therefore cuts off
     * everything after the show name.
     */
    private val seriesEpisodeMarkersRegex = Regex("""(?i)\s*(?:[-–—:]\s*)?(?:temporada\s*\d+|temp\s*\d+|season\s*\d+|s\d+|cap[íi]tulo\s*\d+|cap\s*\d+|episodio\s*\d+|ep\s*\d+|\d+x\d+|e\d+|\b\d{1,3}\b).*""")
    /**
     * Anchored at the end, so each call removes one split-archive suffix, such as ".part1.rar",
     * ".7z.001", ".mkv.001" or ".r00".
     */
    private val multipartSuffixRegex = Regex("(?i)(?:\\.7z\\.\\d{3,4}|[._\\s]part\\s*\\d+(?:\\.rar)?|\\.r\\d{2,3}|\\.(?:mkv|mp4|avi|ts|m4v)\\.\\d{3,4}|\\.\\d{3,4}|[._\\s]part\\s*\\d+|\\.7z|\\.rar)$")

    /**
     * The cleaned title comes first and the trimmed raw title second. Each later variant is added
     * only if it is not already in the list. An empty title with no secondary title yields an
     * empty list.
     */
    fun generateSearchCandidates(originalTitle: String, secondaryTitle: String? = null): List<String> {
        val candidates = mutableListOf<String>()
        val trimmed = originalTitle.trim()
        
        // Candidato 1: Limpieza estándar
        val cleaned1 = cleanMovieTitle(trimmed)
        if (cleaned1.isNotEmpty()) candidates.add(cleaned1)
        
        // Candidato 2: Título original recortado
        val raw = trimmed
        if (raw.isNotEmpty() && !candidates.contains(raw)) candidates.add(raw)

        // Candidato 3: Título secundario (si existe)
        if (!secondaryTitle.isNullOrBlank()) {
            val cleanedSec = cleanMovieTitle(secondaryTitle)
            if (cleanedSec.isNotEmpty() && !candidates.contains(cleanedSec)) candidates.add(cleanedSec)
        }
        
        // Candidato 4: Quitar lo que está después de una coma
        if (trimmed.contains(",")) {
            // Only the text before the first comma is kept, so "Matrix, The" gives "Matrix".
            val beforeComma = trimmed.substringBefore(",").trim()
            val cleanedBefCla = cleanMovieTitle(beforeComma)
            if (cleanedBefCla.length > 2 && !candidates.contains(cleanedBefCla)) {
                candidates.add(cleanedBefCla)
            }
        }
        
        // Candidato 5: Quitar lo que está después de un guion con espacios
        if (trimmed.contains(" - ")) {
            val beforeDash = trimmed.substringBefore(" - ").trim()
            val cleanedBefDash = cleanMovieTitle(beforeDash)
            if (cleanedBefDash.length > 2 && !candidates.contains(cleanedBefDash)) {
                candidates.add(cleanedBefDash)
            }
        }

        // Candidato 6: Quitar números sueltos al final (ej. "Thinner 3" -> "Thinner")
        val noNumberEnd = trimmed.replace(Regex("\\s+\\d+\\s*$"), "").trim()
        // This variant and the next are built from the trimmed raw title, not the cleaned one, so
        // any tags in it stay.
        if (noNumberEnd.length > 2 && !candidates.contains(noNumberEnd)) {
            candidates.add(noNumberEnd)
        }

        // Candidato 7: Quitar números sueltos al principio (ej. "3 Feet Under" -> "Feet Under")
        val noNumberStart = trimmed.replace(Regex("^\\s*\\d+\\s+"), "").trim()
        if (noNumberStart.length > 2 && !candidates.contains(noNumberStart)) {
            candidates.add(noNumberStart)
        }
        
        return candidates
    }

    /**
     * Verifica si el nombre del canal es de Series o Películas y devuelve su tipo (series/peliculas/null).
     */
    fun classifyChannelTab(channelName: String): String? {
        // Matches substrings of the lowercased name. Series markers are checked first, so a name
        // that holds both kinds counts as series.
        val nombre = channelName.lowercase()
        if (nombre.contains("series hd/4k") || nombre.contains("series 4k") || nombre.contains("series hd")) {
            return "series"
        } else if (nombre.contains("películas hd/4k") || nombre.contains("peliculas hd/4k") ||
            nombre.contains("películas 4k") || nombre.contains("peliculas 4k")
        ) {
            return "peliculas"
        }
        return null
    }
    
    /**
     * Traced: "1999 - The.Matrix.1080p.mkv" loses ".mkv" and then the year prefix. Having no
     * spaces, it becomes "The Matrix 1080p", and formatQualityRegex then drops "1080p". If the
     * result is one character or shorter, the trimmed raw input is returned unchanged.
     */
    fun cleanMovieTitle(rawTitle: String): String {
        var title = stripExtensionAndMultipart(rawTitle)
        val leadingYearMatch = leadingYearPrefixRegex.find(title)
        if (leadingYearMatch != null) {
            // Only one prefix is stripped: a leading year wins over a catalog number.
            title = leadingYearMatch.groupValues[2]
        } else {
            title = title.replace(catalogPrefixRegex, "")
        }
        // Sin espacios ni guiones bajos, los puntos actúan como separadores de palabras
        val isDottedFilename = !title.contains("_") && !title.contains(" ")
        if (isDottedFilename) {
            title = title.replace(".", " ")
        } else {
            title = title.replace("_", " ")
            title = title.replace(dotBetweenLettersRegex, "")
        }
        // Drops everything from a delimited year onward, but only if more than one character
        // remains. This keeps "1984 (1984)" as "1984" rather than leaving it empty.
        val delimiterYearMatch = delimiterYearRegex.find(title)
        if (delimiterYearMatch != null) {
            val base = title.substring(0, delimiterYearMatch.range.first).trim()
            if (base.length > 1) {
                title = base
            }
        }
        title = title.replace(Regex("\\[.*?\\]"), " ")
        title = title.replace(Regex("\\(.*?\\)"), " ")
        title = title.replace(channelMentionRegex, " ")
        title = title.replace(uploaderSignatureRegex, " ")
        title = title.replace(audioLanguageRegex, " ")
        title = title.replace(formatQualityRegex, " ")
        title = title.replace(cleanRegex, " ")
        // The trim comes first so the end-anchored release group pattern can match "Title -RARBG"
        // once the tags before it are gone. A hyphen right after a letter is part of a word, so
        // "Spider-Man" stays whole.
        title = title.trim().replace(releaseGroupRegex, "")
        // Drops a leading number of up to three digits when a separator follows it, or a space and
        // then a letter, so "01 Inception" becomes "Inception".
        title = title.replace(Regex("""^\s*(?:007|\d{1,3})\s*[-_.:)]\s*"""), "")
        title = title.replace(Regex("""^\s*(?:007|\d{1,3})\s+(?=[a-zA-ZáéíóúÁÉÍÓÚñÑ])"""), "")
        title = title.replace(Regex("""^[\s\-–—:]+|[\s\-–—:]+$"""), "")
        title = title.replace(Regex("\\s+"), " ").trim()
        return if (title.length > 1) title else rawTitle.trim()
    }

    /**
     * Unlike cleanMovieTitle, this always turns dots and underscores into spaces. Traced:
     * "Breaking.Bad.S02E03.720p.mkv" becomes "Breaking Bad S02E03 720p", then the marker regex
     * cuts from " S02E03", leaving "Breaking Bad".
     */
    fun extractCleanSeriesTitle(rawTitle: String): String {
        var s = stripExtensionAndMultipart(rawTitle).replace(".", " ").replace("_", " ")
        s = s.replace(Regex("\\[.*?\\]"), " ")
        s = s.replace(Regex("\\(.*?\\)"), " ")
        // A marker at the very start is removed first. Otherwise seriesEpisodeMarkersRegex would
        // match there and erase the whole title. With this step, "S01E02 - Pilot" keeps "Pilot".
        s = s.replace(Regex("^\\s*(?:[sS]\\d{1,2}[eE]\\d{1,3}|\\d{1,2}x\\d{1,3}|cap[íi]tulo\\s*\\d+|cap\\s*\\d+|episodio\\s*\\d+|ep\\s*\\d+)\\s*[-–—:]*\\s*", RegexOption.IGNORE_CASE), "")
        s = s.replace(seriesEpisodeMarkersRegex, "")
        s = s.replace(cleanRegex, " ")
        s = s.trim().replace(releaseGroupRegex, "")
        s = s.replace(Regex("""^\s*(?:007|\d{1,3})\s*[-_.:)]\s*"""), "")
        s = s.replace(Regex("""^\s*(?:007|\d{1,3})\s+(?=[a-zA-ZáéíóúÁÉÍÓÚñÑ])"""), "")
        s = s.replace(Regex("""[-–—:]+$"""), "")
        s = s.replace(Regex("\\s+"), " ").trim()
        return if (s.length > 1) s else rawTitle.trim()
    }

    /**
     * Follows cleanMovieTitle's first steps but keeps the values it finds. ParsedMedia receives,
     * in order: cleaned title, series flag, season, episode, year, dual-audio flag, subtitle flag,
     * quality label and bracketed secondary title.
     */
    fun parse(rawTitle: String, secondaryTitle: String = "", topicName: String = ""): ParsedMedia {
        var title = stripExtensionAndMultipart(rawTitle)
        var year: String? = null
        val leadingYearMatch = leadingYearPrefixRegex.find(title)
        if (leadingYearMatch != null) {
            // A year prefix fixes the year, and a delimited year found below cannot overwrite it.
            year = leadingYearMatch.groupValues[1]
            title = leadingYearMatch.groupValues[2]
        } else {
            title = title.replace(catalogPrefixRegex, "")
        }
        // Sin espacios ni guiones bajos, los puntos actúan como separadores de palabras
        val isDottedFilename = !title.contains("_") && !title.contains(" ")
        if (isDottedFilename) {
            title = title.replace(".", " ")
        } else {
            title = title.replace("_", " ")
            title = title.replace(dotBetweenLettersRegex, "")
        }
        val delimiterYearMatch = delimiterYearRegex.find(title)
        if (delimiterYearMatch != null) {
            val base = title.substring(0, delimiterYearMatch.range.first).trim()
            if (base.length > 1) {
                if (year == null) {
                    // Groups that took no part in the match are empty strings, so takeIf keeps
                    // whichever alternative matched.
                    val groupWithBrackets = delimiterYearMatch.groupValues[1].takeIf { it.isNotEmpty() }
                    val groupWithoutBrackets = delimiterYearMatch.groupValues[2].takeIf { it.isNotEmpty() }
                    year = groupWithBrackets ?: groupWithoutBrackets
                }
                title = base
            }
        }
        
        // 0. Verificar si hay un título secundario entre corchetes [Título secundario]
        var secTitle: String? = null
        // Only the first bracket pair left after the year cut is checked. "[Le fabuleux destin]"
        // becomes the secondary title, while "[1080p]" or content of two characters or fewer is
        // rejected. The block is removed either way.
        val bracketMatcher = bracketSecondaryTitleRegex.find(title)
        if (bracketMatcher != null) {
            val inner = bracketMatcher.groupValues[1].trim()
            // Si el contenido entre corchetes no contiene indicadores de calidad ni es demasiado corto, lo tomamos como título secundario
            val isQualityInfo = Pattern.compile("(?i)\\b(1080p|720p|4k|bluray|x264|x265|hevc|dvdrip|latino|castellano|dual|vose|sub)\\b").matcher(inner).find()
            if (!isQualityInfo && inner.length > 2) {
                secTitle = inner
            }
            // Eliminamos el bloque entre corchetes
            title = title.removeRange(bracketMatcher.range).toString()
        }

        // 1. Eliminación previa de grupos técnicos
        var cleanT = Pattern.compile("\\[.*?\\]").matcher(title).replaceAll(" ")
        // Parentheses that start with a 19xx or 20xx year survive, so yearRegex can still read the
        // year. "(Extended)" is removed.
        cleanT = cleanT.replace(Regex("\\((?!19\\d\\d|20\\d\\d).*?\\)"), " ")
        cleanT = cleanT.trim().replace(releaseGroupRegex, "")
        
        // Flags and quality are read from the raw title plus the secondary title, so tags already
        // stripped from cleanT still count.
        val contextoVisual = "$rawTitle $secondaryTitle"
        val isDual = Pattern.compile("(?i)\\b(dual|latino|castellano|multi|dts|ac3)\\b").matcher(cleanT).find() ||
                     Pattern.compile("(?i)\\b(dual|latino|castellano|multi|dts|ac3)\\b").matcher(contextoVisual).find()
                     
        val isSubtitled = Pattern.compile("(?i)\\b(subtitulado|sub|subs|vose)\\b").matcher(cleanT).find() ||
                          Pattern.compile("(?i)\\b(subtitulado|sub|subs|vose)\\b").matcher(contextoVisual).find()

        // The first match wins, checked from 4K down. A bare "hd" word gives "720p", and no match
        // gives an empty string.
        val qualityTag = when {
            Pattern.compile("(?i)\\b(4k|2160p|uhd)\\b").matcher(contextoVisual).find() -> "4K UHD"
            Pattern.compile("(?i)\\b(1080p|fhd)\\b").matcher(contextoVisual).find() -> "1080p"
            Pattern.compile("(?i)\\b(720p|hd)\\b").matcher(contextoVisual).find() -> "720p"
            else -> ""
        }
        
        var isSeries = false
        var seasonNumber: Int? = null
        var episodeNumber: Int? = null
        
        var matcher = seriesRegex.find(cleanT)
        var isFromSecondary = false
        
        if (matcher == null && secondaryTitle.isNotBlank()) {
            matcher = seriesRegex.find(secondaryTitle)
            if (matcher != null) {
                isFromSecondary = true
            }
        }
        
        if (matcher != null) {
            isSeries = true
            val groups = matcher.groupValues
            if (groups[1].isNotEmpty() && groups[2].isNotEmpty()) {
                seasonNumber = groups[1].toIntOrNull()
                episodeNumber = groups[2].toIntOrNull()
            } else if (groups[3].isNotEmpty() && groups[4].isNotEmpty()) {
                seasonNumber = groups[3].toIntOrNull()
                episodeNumber = groups[4].toIntOrNull()
            }
            // When the marker came from cleanT, the text before it is kept, or the text after it
            // if the marker leads. "Dark S01E01 Secrets" keeps "Dark ". A marker from the
            // secondary title leaves cleanT alone.
            if (!isFromSecondary) {
                if (matcher.range.first > 0) {
                    cleanT = cleanT.substring(0, matcher.range.first)
                } else {
                    cleanT = cleanT.substring(matcher.range.last + 1)
                }
            }
        } else {
            val cleanSec = secondaryTitle.trim()
            // The stripped raw name still has its brackets, so the fallback patterns can see
            // numbers removed from cleanT.
            val cleanFile = stripExtensionAndMultipart(rawTitle).trim()

            // 1. Buscar un número de episodio aislado en el título secundario o en el nombre del archivo como respaldo
            val standaloneMatch = standaloneEpisodeRegex.find(cleanSec)
                ?: standaloneEpisodeRegex.find(cleanFile)

            val chapterMatch = chapterPrefixRegex.find(cleanSec)
                ?: chapterPrefixRegex.find(cleanFile)

            val animeEpisodeMatch = animeEpisodeRegex.find(cleanT)
                ?: animeEpisodeRegex.find(cleanFile)
                ?: animeEpisodeRegex.find(cleanSec)

            // Priority is a bare number, then a chapter word, then the anime pattern. An anime
            // number equal to the year string is ignored, so "Show - 2019" with year "2019" is not
            // read as episode 2019.
            val finalEpisode = standaloneMatch?.groupValues?.get(1)?.toIntOrNull()
                ?: chapterMatch?.groupValues?.get(1)?.toIntOrNull()
                ?: animeEpisodeMatch?.groupValues?.get(1)?.takeIf { it != year }?.toIntOrNull()

            // Any fallback episode marks the item as a series. The season comes from topicName and
            // defaults to 1.
            if (finalEpisode != null) {
                isSeries = true
                // Fetch season from topic if there is one, default to 1
                val topicMatcher = topicSeasonRegex.find(topicName)
                if (topicMatcher != null) {
                    seasonNumber = topicMatcher.groupValues[1].toIntOrNull() ?: 1
                } else {
                    seasonNumber = 1
                }
                episodeNumber = finalEpisode
            }
        }
        
        // Runs only when no year was found earlier. It takes the first 19xx or 20xx word in
        // cleanT, which may already be cut at a series marker, and removes it.
        if (year == null) {
            val yearMatch = yearRegex.find(cleanT)
            if (yearMatch != null) {
                year = yearMatch.value
                cleanT = cleanT.removeRange(yearMatch.range).toString()
            }
        }
        
        cleanT = cleanT.replace(Regex("""^\s*(?:007|\d{1,3})\s*[-_.:)]\s*"""), "")
        cleanT = cleanT.replace(Regex("""^\s*(?:007|\d{1,3})\s+(?=[a-zA-ZáéíóúÁÉÍÓÚñÑ])"""), "")
        cleanT = cleanT.replace(channelMentionRegex, " ")
        cleanT = cleanT.replace(uploaderSignatureRegex, " ")
        cleanT = cleanT.replace(audioLanguageRegex, " ")
        cleanT = cleanT.replace(formatQualityRegex, " ")
        cleanT = cleanT.replace(cleanRegex, " ")
        
        // Leftover brackets, parentheses and hyphens become spaces, so "Spider-Man" turns into
        // "Spider Man" here.
        cleanT = Pattern.compile("[\\[\\]\\(\\)\\-]+").matcher(cleanT).replaceAll(" ")
        cleanT = Pattern.compile("\\s+").matcher(cleanT.trim()).replaceAll(" ")
        // Repeated because the removals above can expose a new leading number.
        cleanT = cleanT.replace(Regex("""^\s*(?:007|\d{1,3})\s+(?=[a-zA-ZáéíóúÁÉÍÓÚñÑ])"""), "")
        // Drops a trailing number from 10 to 99, so "Ocean's 11" becomes "Ocean's". Single digits
        // and three-digit numbers stay.
        cleanT = cleanT.replace(Regex("""\s+(?:1[0-9]|2[0-9]|[3-9][0-9])\s*$"""), "")

        cleanT = cleanT.replace(Regex("""^[\s\-–—:]+|[\s\-–—:]+$"""), "")
        
        return ParsedMedia(
            cleanT.trim(),
            isSeries,
            seasonNumber,
            episodeNumber,
            year,
            isDual,
            isSubtitled,
            qualityTag,
            secTitle
        )
    }

    /**
     * Traced: "Show.mkv.001" loses ".mkv.001" to the multipart pattern, while "Movie.mkv" loses
     * ".mkv" to the extension pattern. Only one suffix of each kind is removed.
     */
    fun stripExtensionAndMultipart(text: String): String {
        var res = text.trim()
        res = res.replace(multipartSuffixRegex, "")
        res = res.replace("(?i)\\.[a-zA-Z0-9]{2,4}$".toRegex(), "")
        return res
    }
}
