/*
 * Recognizes file names of split archives and split videos, turns each one into a base name plus a
 * part number, and merges each complete set of parts from Telegram episodes or video files into
 * one playable item. extractPartInfo is the parser that every grouping path relies on.
 * isValidSequence decides whether a set of parts is complete, and the chosen part descriptors are
 * stored on the merged item as JSON through serializeParts and read back with deserializeParts.
 * The two batch methods group items by chat (and by topic for episodes) plus an identity, keep the
 * largest copy of each part, and leave incomplete sets as separate items. IncrementalGrouper keeps
 * the same per-key groups across calls, so parts that arrive in different batches can still be
 * merged.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart

import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telegram.TelegramVideoFile
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouperKt.normalizeMultipartIdentity

/**
 * Motor canónico para la detección, normalización y agrupación de partes de archivos (multipart).
 */
object MultipartGrouper {
    /**
     * One shared Gson instance serves both serializeParts and deserializeParts.
     */
    private val gson = Gson()
    /**
     * Gson needs a TypeToken to rebuild a generic List<MultipartPartDescriptor>, because the
     * element type is erased at runtime.
     */
    private val partListType = object : TypeToken<List<MultipartPartDescriptor>>() {}.type

    // Regex 1: .7z.001, .7z.0001
    private val SEVEN_ZIP_REGEX = Regex("""(?i)\.7z\.(\d{3,4})$""")
    // Regex 2: .part1, .part01, .part001, _part1
    private val RAR_REGEX = Regex("""(?i)[._\s]part\s*(\d+)(?:\.rar)?$""")
    // Regex 3: .r00, .r01
    private val RAR_OLD_REGEX = Regex("""(?i)\.r(\d{2,3})$""")
    // Regex 4: .mkv.001, .mp4.0001
    private val VIDEO_SPLIT_REGEX = Regex("""(?i)\.(mkv|mp4|avi|ts|m4v)\.(\d{3,4})$""")
    // Regex 5: .001, .0001 (puro sin extensión anterior)
    private val PURE_SPLIT_REGEX = Regex("""(?i)\.(\d{3,4})$""")

    /**
     * Matching is case-insensitive and anchored at the end of the trimmed name. PURE_SPLIT_REGEX
     * already accepts any dot followed by three or four digits, so names like .7z.001 and .mkv.001
     * also pass through it. Only the RAR forms (.part1, .r00) add cases that it does not cover.
     */
    fun isMultipart(fileName: String): Boolean {
        val clean = fileName.trim()
        return SEVEN_ZIP_REGEX.containsMatchIn(clean) ||
               RAR_REGEX.containsMatchIn(clean) ||
               RAR_OLD_REGEX.containsMatchIn(clean) ||
               VIDEO_SPLIT_REGEX.containsMatchIn(clean) ||
               PURE_SPLIT_REGEX.containsMatchIn(clean)
    }

    /**
     * The MIME check applies only when a type is passed. With the default empty string, only the
     * name's video extensions or its multipart suffix decide the result.
     */
    fun isSupportedDocument(fileName: String, mimeType: String = ""): Boolean {
        val clean = fileName.trim().lowercase()
        val mime = mimeType.trim().lowercase()
        return clean.endsWith(".mkv") ||
               clean.endsWith(".mp4") ||
               clean.endsWith(".avi") ||
               clean.endsWith(".mov") ||
               clean.endsWith(".webm") ||
               clean.endsWith(".ts") ||
               clean.endsWith(".m4v") ||
               mime.startsWith("video/") ||
               isMultipart(fileName)
    }

    /**
     * The patterns are tried in a fixed order, and the first one that matches wins. The specific
     * forms must come before PURE_SPLIT, which would otherwise catch "Movie.mkv.003" and leave
     * ".mkv" inside the base name. When a matched number cannot be parsed, the early return yields
     * null instead of trying the later patterns.
     */
    fun extractPartInfo(fileName: String): PartInfo? {
        val clean = fileName.trim()

        // 1. 7z consciously recognized
        SEVEN_ZIP_REGEX.find(clean)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            // Example: "Show.7z.002" gives base "Show", part 2, SEVEN_ZIP.
            return PartInfo(
                cleanBaseName = clean.substring(0, match.range.first).trim(),
                partNumber = part,
                format = MultipartFormat.SEVEN_ZIP
            )
        }

        // 2. RAR part recognizer
        RAR_REGEX.find(clean)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            // The base is everything before the separator that precedes "part". "Movie.part01.rar"
            // gives "Movie" and part 1, since toIntOrNull drops the leading zero.
            val rawBase = clean.substring(0, match.range.first).trim()
            // This also strips a ".rar" that sits before the part token, so "Show.rar.part2" gives
            // base "Show".
            val cleanBase = rawBase.removeSuffix(".rar").removeSuffix(".RAR").trim()
            return PartInfo(
                cleanBaseName = cleanBase,
                partNumber = part,
                format = MultipartFormat.RAR
            )
        }

        // 3. RAR old recognizer
        RAR_OLD_REGEX.find(clean)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            // The old-style number is shifted by two, so ".r00" becomes part 2 and ".r01" becomes
            // part 3.
            return PartInfo(
                cleanBaseName = clean.substring(0, match.range.first).trim(),
                partNumber = part + 2,
                format = MultipartFormat.RAR
            )
        }

        // 4. Video splitter recognizer
        VIDEO_SPLIT_REGEX.find(clean)?.let { match ->
            val part = match.groupValues[2].toIntOrNull() ?: return null
            // Group 1 is the container extension and group 2 is the number. "Movie.2020.mkv.003"
            // gives base "Movie.2020" and part 3, so the container extension is not kept in the
            // base.
            return PartInfo(
                cleanBaseName = clean.substring(0, match.range.first).trim(),
                partNumber = part,
                format = MultipartFormat.VIDEO_SPLIT
            )
        }

        // 5. Puro split
        PURE_SPLIT_REGEX.find(clean)?.let { match ->
            val part = match.groupValues[1].toIntOrNull() ?: return null
            // Example: "Film.0004" gives base "Film", part 4, PURE_SPLIT.
            return PartInfo(
                cleanBaseName = clean.substring(0, match.range.first).trim(),
                partNumber = part,
                format = MultipartFormat.PURE_SPLIT
            )
        }

        // Reached when no pattern matches. Callers then fall back to the raw file name or to
        // normalizeMultipartIdentity.
        return null
    }

    /**
     * A set is complete only if its distinct part numbers run 1..n with no gap and n is at least
     * 2. Every part except the last must also be within 512 KiB of part 1's size.
     */
    fun isValidSequence(parts: List<MultipartPartDescriptor>): Boolean {
        if (parts.size < 2) return false
        // Duplicate part numbers are collapsed here by keeping the first one seen. The grouping
        // callers have already kept only the largest copy of each part.
        val uniqueParts = parts.distinctBy { it.partNumber }.sortedBy { it.partNumber }
        if (uniqueParts.size < 2) return false
        if (uniqueParts.first().partNumber != 1) return false
        for (i in uniqueParts.indices) {
            // Example: parts {1,2,4} fail at index 2, where 4 is not 3.
            if (uniqueParts[i].partNumber != i + 1) {
                return false
            }
        }
        val expectedSize = uniqueParts[0].fileSize
        // A zero or negative size for part 1 rules out the size comparison, so the set is
        // rejected.
        if (expectedSize <= 0L) return false
        val tolerance = 512L * 1024L
        // The loop stops before the last part, because a final part is allowed to be smaller. For
        // example, sizes 100 MB, 100 MB, 37 MB pass.
        for (i in 0 until uniqueParts.size - 1) {
            if (Math.abs(uniqueParts[i].fileSize - expectedSize) > tolerance) {
                return false
            }
        }
        return true
    }

    /**
     * Returns SINGLE_FILE only for an empty list and MULTIPART_COMPLETE when isValidSequence
     * passes. If it fails, the result is INVALID only when a non-last part differs from part 1 by
     * more than 512 KiB. Gaps, a missing part 1, a single part, or an unusable first size all give
     * PENDING.
     */
    fun evaluateCatalogStatus(parts: List<MultipartPartDescriptor>): CatalogMultipartStatus {
        if (parts.isEmpty()) return CatalogMultipartStatus.SINGLE_FILE
        if (isValidSequence(parts)) return CatalogMultipartStatus.MULTIPART_COMPLETE

        val uniqueParts = parts.distinctBy { it.partNumber }.sortedBy { it.partNumber }
        if (uniqueParts.size >= 2) {
            val expectedSize = uniqueParts[0].fileSize
            // When part 1's size is zero or negative, no size check runs and the set stays
            // PENDING.
            if (expectedSize > 0L) {
                val tolerance = 512L * 1024L
                for (i in 0 until uniqueParts.size - 1) {
                    if (Math.abs(uniqueParts[i].fileSize - expectedSize) > tolerance) {
                        return CatalogMultipartStatus.MULTIPART_INVALID
                    }
                }
            }
            return CatalogMultipartStatus.MULTIPART_PENDING
        }
        return CatalogMultipartStatus.MULTIPART_PENDING
    }

    /**
     * The output is the JSON array stored in multipartJson. deserializeParts reads it back with
     * the same descriptor shape.
     */
    fun serializeParts(parts: List<MultipartPartDescriptor>): String = gson.toJson(parts)

    /**
     * Null, blank, malformed JSON, or a JSON null all give an empty list. getPartCount therefore
     * returns 0 in those cases.
     */
    fun deserializeParts(json: String?): List<MultipartPartDescriptor> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            gson.fromJson(json, partListType) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun getPartCount(json: String?): Int = deserializeParts(json).size

    /**
     * Agrupa la lista de EpisodeItem colapsando partes de multipart. Las copias repetidas
     * de una misma parte se resuelven quedándose con la de mayor tamaño.
     */
    fun groupEpisodeItems(episodes: List<EpisodeItem>): List<EpisodeItem> {
        // Names that are not multipart pass straight through. If there are none that are
        // multipart, the input list is returned as is, without the final sort.
        if (episodes.isEmpty()) return emptyList()

        val standardEpisodes = mutableListOf<EpisodeItem>()
        val multipartItems = mutableListOf<EpisodeItem>()

        for (episode in episodes) {
            if (isMultipart(episode.fileName)) {
                multipartItems.add(episode)
            } else {
                standardEpisodes.add(episode)
            }
        }

        if (multipartItems.isEmpty()) return episodes

        // Parts group together only when they share chat, topic and identity, so equal names in
        // different topics stay apart.
        val epGroups = multipartItems.groupBy { episode ->
            val pInfo = extractPartInfo(episode.fileName)
            Triple(
                episode.chatId,
                episode.topicId,
                pInfo?.normalizedIdentity ?: normalizeMultipartIdentity(episode.fileName)
            )
        }

        val collapsedEpisodes = mutableListOf<EpisodeItem>()
        // Each group is merged on its own. A valid group becomes one item, and an invalid one is
        // kept part by part.
        for ((_, episodeVersions) in epGroups) {
            // Descriptores por versión (cada mensaje puede traer su propia copia
            // de cada parte). Se deduplican por número de parte quedándose con la
            // copia de mayor tamaño, evitando que entradas parciales bloqueen la
            // unión. Orden estable por partNumber.
            val perVersion = episodeVersions.mapNotNull { episode ->
                val partInfo = extractPartInfo(episode.fileName)
                if (partInfo != null) MultipartPartDescriptor(
                    partNumber = partInfo.partNumber,
                    fileId = episode.fileId,
                    messageId = episode.messageId,
                    fileName = episode.fileName,
                    fileSize = episode.fileSize
                ) else null
            }.groupBy { it.partNumber }
             .values.map { copies -> copies.maxByOrNull { it.fileSize } ?: copies.first() }
             .sortedBy { it.partNumber }

            val isValid = isValidSequence(perVersion)
            if (isValid) {
                val allParts = perVersion

                // After sorting, perVersion starts with part 1. Its message id and file id become
                // the merged item's identity.
                val masterItem = allParts.first()
                // This finds the episode that carries part 1. If no file id matches, the first
                // episode in the group is used as a fallback.
                val firstFilePart = episodeVersions.find { it.fileId == masterItem.fileId } ?: episodeVersions.first()

                // The key is chatId plus part 1's message id. It stays stable as long as part 1 is
                // the same message, whatever the other parts are.
                val stablePackageKey = "${firstFilePart.chatId}_${masterItem.messageId}"
                // Blacklist de fondo (prewarm). Best-effort: si la app aún no está
                // inicializada (p. ej. tests), se ignora silenciosamente.
                val appCtx = runCatching { TeveFlipeApp.instance }.getOrNull()
                if (appCtx != null && MultipartBackgroundValidator.isRejected(appCtx, stablePackageKey)) {
                    android.util.Log.i("MultipartGrouper", "Descartando episodio en lista negra: ${firstFilePart.fileName} ($stablePackageKey)")
                    // A rejected package is dropped completely: neither a merged item nor its
                    // separate parts are added.
                    continue
                }

                val partInfo = extractPartInfo(firstFilePart.fileName)
                val cleanBaseName = partInfo?.cleanBaseName ?: firstFilePart.fileName
                // The total size is the sum of the chosen parts. Duplicate copies that were
                // dropped are not counted.
                val originalSize = allParts.sumOf { it.fileSize }

                val partsJsonStr = serializeParts(allParts)

                // El nombre de archivo lleva extensión de contenedor (.mkv) si el nombre base no la trae.
                val extension = if (cleanBaseName.endsWith(".mkv", ignoreCase = true) ||
                    cleanBaseName.endsWith(".mp4", ignoreCase = true)) "" else ".mkv"
                // The copy keeps every other field of the part-1 episode, including episodeNumber
                // and topicId.
                val grouped = firstFilePart.copy(
                    messageId = masterItem.messageId,
                    fileId = masterItem.fileId,
                    fileName = cleanBaseName + extension,
                    title = cleanBaseName,
                    fileSize = originalSize,
                    multipartJson = partsJsonStr
                )
                collapsedEpisodes.add(grouped)
            } else {
                android.util.Log.d("MultipartGrouper", "Conservando partes de episodio multipart incompleto como episodios individuales: ${episodeVersions.firstOrNull()?.fileName}")
                // Every original item is kept, including duplicate copies of the same part.
                collapsedEpisodes.addAll(episodeVersions)
            }
        }

        // Items with a positive episodeNumber are sorted by that number. Others use their message
        // id converted to Int, so both kinds share one ordering.
        return (standardEpisodes + collapsedEpisodes).sortedBy { 
            if (it.episodeNumber > 0) it.episodeNumber else it.messageId.toInt() 
        }
    }

    /**
     * Agrupa la lista de TelegramVideoFile colapsando partes de multipart.
     */
    fun groupTelegramVideoFiles(files: List<TelegramVideoFile>): List<TelegramVideoFile> {
        // Follows the same flow as groupEpisodeItems, but without a topic in the key. It also
        // forces the MIME type, and the output is ordered newest message first.
        if (files.isEmpty()) return emptyList()

        val standardFiles = mutableListOf<TelegramVideoFile>()
        val multipartFiles = mutableListOf<TelegramVideoFile>()

        for (file in files) {
            if (isMultipart(file.fileName)) {
                multipartFiles.add(file)
            } else {
                standardFiles.add(file)
            }
        }

        // Without multipart names, the input is returned unchanged and unsorted.
        if (multipartFiles.isEmpty()) return files

        val pkGroups = multipartFiles.groupBy { file ->
            val pInfo = extractPartInfo(file.fileName)
            // The key is only chat plus identity. Parts from different topics of one chat can
            // therefore merge here.
            file.chatId to (pInfo?.normalizedIdentity ?: normalizeMultipartIdentity(file.fileName))
        }

        val collapsedPacks = mutableListOf<TelegramVideoFile>()
        for ((_, fileVersions) in pkGroups) {
            // Descriptores por versión (cada mensaje puede traer su propia copia
            // de cada parte). Se deduplican por número de parte quedándose con la
            // copia de mayor tamaño, evitando que entradas parciales bloqueen la
            // unión. Orden estable por partNumber.
            val perVersion = fileVersions.mapNotNull { file ->
                val partInfo = extractPartInfo(file.fileName)
                if (partInfo != null) MultipartPartDescriptor(
                    partNumber = partInfo.partNumber,
                    fileId = file.fileId,
                    messageId = file.messageId,
                    fileName = file.fileName,
                    fileSize = file.fileSize
                ) else null
            }.groupBy { it.partNumber }
             .values.map { copies -> copies.maxByOrNull { it.fileSize } ?: copies.first() }
             .sortedBy { it.partNumber }

            val isValid = isValidSequence(perVersion)
            if (isValid) {
                val allParts = perVersion

                // Selects the file that holds part 1, falling back to the group's first file. Its
                // other fields carry over into the merged copy.
                val masterPartFile = fileVersions.find { it.fileId == allParts.first().fileId } ?: fileVersions.first()
                val masterMsgId = allParts.first().messageId
                // Uses the same "chatId_messageId" form as the episode path, so a package rejected
                // in one list is also skipped in the other.
                val stablePackageKey = "${masterPartFile.chatId}_${masterMsgId}"

                // Blacklist de fondo (prewarm). Best-effort.
                val appCtx = runCatching { TeveFlipeApp.instance }.getOrNull()
                if (appCtx != null && MultipartBackgroundValidator.isRejected(appCtx, stablePackageKey)) {
                    android.util.Log.i("MultipartGrouper", "Descartando paquete en lista negra: ${masterPartFile.fileName} ($stablePackageKey)")
                    continue
                }

                val partInfo = extractPartInfo(masterPartFile.fileName)
                val cleanBaseName = partInfo?.cleanBaseName ?: masterPartFile.fileName
                val originalSize = allParts.sumOf { it.fileSize }

                val partsJsonStr = serializeParts(allParts)

                // El nombre de archivo lleva extensión de contenedor (.mkv) si el nombre base no la trae.
                val extension = if (cleanBaseName.endsWith(".mkv", ignoreCase = true) ||
                    cleanBaseName.endsWith(".mp4", ignoreCase = true)) "" else ".mkv"
                // The MIME type is set to Matroska whatever the name's extension is.
                val grouped = masterPartFile.copy(
                    messageId = masterMsgId,
                    fileId = allParts.first().fileId,
                    fileName = cleanBaseName + extension,
                    mimeType = "video/x-matroska",
                    fileSize = originalSize,
                    multipartJson = partsJsonStr
                )
                collapsedPacks.add(grouped)
            } else {
                android.util.Log.d("MultipartGrouper", "Conservando partes de paquete multipart incompleto como archivos individuales: ${fileVersions.firstOrNull()?.fileName}")
                collapsedPacks.addAll(fileVersions)
            }
        }

        // Sorted by message id in descending order, so the newest messages come first.
        return (standardFiles + collapsedPacks).sortedByDescending { it.messageId }
    }

    /**
     * Agrupador incremental acumulativo utilizado durante la indexación de fondo para actualizar la UI progresivamente.
     */
    class IncrementalGrouper {
        /**
         * Holds, across calls, every multipart file seen for each (chatId, identity) key. Groups
         * are never removed, so later batches are checked against everything gathered so far.
         */
        private val activeGroups = mutableMapOf<Pair<Long, String>, MutableList<TelegramVideoFile>>()
        /**
         * Records keys that were already merged, either in preloaded data or by processBatch.
         */
        private val completedIdentities = mutableSetOf<Pair<Long, String>>()

        /**
         * Call this before processBatch, so that parts indexed earlier can complete groups with
         * parts that arrive later.
         */
        fun preloadExisting(files: List<TelegramVideoFile>) {
            if (files.isEmpty()) return
            for (file in files) {
                if (!MultipartGrouper.isMultipart(file.fileName)) continue
                val partInfo = MultipartGrouper.extractPartInfo(file.fileName)
                val normalizedId = partInfo?.normalizedIdentity ?: normalizeMultipartIdentity(file.fileName)
                val key = file.chatId to normalizedId

                // A non-blank multipartJson marks an item that was already merged. Its key counts
                // as complete and it is not added as a part.
                if (!file.multipartJson.isNullOrBlank()) {
                    completedIdentities.add(key)
                } else {
                    val group = activeGroups.getOrPut(key) { mutableListOf() }
                    // Duplicates are detected by messageId only. The same message seen again is
                    // ignored.
                    if (group.none { it.messageId == file.messageId }) {
                        group.add(file)
                    }
                }
            }
        }

        /**
         * Returns only what this batch affects: non-multipart files unchanged, plus one result for
         * each touched key. That result is either a merged item or every file gathered for the key
         * so far, including files from earlier calls.
         */
        fun processBatch(batch: List<TelegramVideoFile>): List<TelegramVideoFile> {
            if (batch.isEmpty()) return emptyList()
            val processedNow = mutableListOf<TelegramVideoFile>()
            val touchedKeys = mutableSetOf<Pair<Long, String>>()

            for (file in batch) {
                if (!MultipartGrouper.isMultipart(file.fileName)) {
                    processedNow.add(file)
                    continue
                }

                val partInfo = MultipartGrouper.extractPartInfo(file.fileName)
                val normalized = partInfo?.normalizedIdentity ?: normalizeMultipartIdentity(file.fileName)
                val key = file.chatId to normalized

                val group = activeGroups.getOrPut(key) { mutableListOf() }
                if (group.none { it.messageId == file.messageId }) {
                    group.add(file)
                }
                // Only keys touched by this batch are re-evaluated below. Groups left untouched
                // are not emitted again.
                touchedKeys.add(key)
            }

            for (key in touchedKeys) {
                val group = activeGroups[key] ?: continue
                // The part list is rebuilt from the whole accumulated group, keeping the largest
                // copy of each part number, as the batch methods do.
                val parts = group.mapNotNull { file ->
                    val info = MultipartGrouper.extractPartInfo(file.fileName)
                    if (info != null) {
                        MultipartPartDescriptor(
                            partNumber = info.partNumber,
                            fileId = file.fileId,
                            messageId = file.messageId,
                            fileName = file.fileName,
                            fileSize = file.fileSize
                        )
                    } else null
                }.groupBy { it.partNumber }
                 .map { (_, copies) -> copies.maxByOrNull { it.fileSize } ?: copies.first() }
                 .sortedBy { it.partNumber }

                val isValid = MultipartGrouper.isValidSequence(parts)
                // Unlike the two batch methods, this path does not consult
                // MultipartBackgroundValidator.
                if (isValid) {
                    val masterPartFile = group.find { it.fileId == parts.first().fileId } ?: group.first()
                    val partInfo = MultipartGrouper.extractPartInfo(masterPartFile.fileName)
                    val cleanBaseName = partInfo?.cleanBaseName ?: masterPartFile.fileName
                    val originalSize = parts.sumOf { it.fileSize }
                    val partsJsonStr = MultipartGrouper.serializeParts(parts)

                    // El nombre de archivo lleva extensión de contenedor (.mkv) si el nombre base no la trae.
                    val extension = if (cleanBaseName.endsWith(".mkv", ignoreCase = true) ||
                        cleanBaseName.endsWith(".mp4", ignoreCase = true)) "" else ".mkv"
                    // The result has the same shape as groupTelegramVideoFiles produces. Because
                    // the group stays in activeGroups, a later batch that touches this key builds
                    // and emits it again.
                    val grouped = masterPartFile.copy(
                        messageId = parts.first().messageId,
                        fileId = parts.first().fileId,
                        fileName = cleanBaseName + extension,
                        mimeType = "video/x-matroska",
                        fileSize = originalSize,
                        multipartJson = partsJsonStr
                    )
                    processedNow.add(grouped)
                    completedIdentities.add(key)
                } else {
                    // Incomplete groups are emitted as separate files. Files from earlier batches
                    // are included again, so callers receive the whole pending set each time.
                    processedNow.addAll(group)
                }
            }

            return processedNow
        }
    }
}
