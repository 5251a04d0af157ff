/*
 * Room DAO over the channel_media_cache table. insertItems splits incoming rows into chunks and
 * hands each chunk to upsertPreservingMetadata. That method inserts new ids and merges colliding
 * ones with the stored row, so enriched or user-corrected metadata survives a refresh. Listing,
 * paging and search reads return live rows only. Many of the multi-chat queries hide, in chats
 * holding any forum-topic row, every row not tied to a topic, and then collapse rows sharing a
 * title and year into one. searchByKeywords assembles its SQL at run time and runs it through
 * searchDynamic, while the remaining methods hard-delete, soft-delete, purge and repair rows.
 */
package com.melritix.flipegramtv.data.db

import android.database.sqlite.SQLiteException
import android.util.Log
import androidx.room.Dao
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouper
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import java.text.Normalizer
import java.util.Locale

/**
 * Listing reads skip soft-deleted rows (isDeleted = 0). The delete methods remove rows outright,
 * while the mark methods only set isDeleted and deletedAt.
 */
@Dao
interface ChannelMediaCacheDao {

    /**
     * Returns every live row of the chat, oldest message first, with no limit.
     * cleanupSecondaryMultipartParts reads the chat through this query, so soft-deleted rows are
     * never considered there.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId = :chatId AND isDeleted = 0 ORDER BY messageId ASC")
    suspend fun getAllByChatId(chatId: Long): List<ChannelMediaCacheEntity>
    /**
     * Same as getAllByChatId across several chats; rows of different chats interleave by messageId
     * alone.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 ORDER BY messageId ASC")
    suspend fun getAllByChatIdsNoLimit(chatIds: List<Long>): List<ChannelMediaCacheEntity>

    /**
     * Counts live rows only, so a soft-deleted row lowers the count until an upsert revives it or
     * a delete removes it.
     */
    @Query("SELECT COUNT(*) FROM channel_media_cache WHERE chatId = :chatId AND isDeleted = 0")
    suspend fun getCountByChatId(chatId: Long): Int

    @Query("SELECT COUNT(*) FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0")
    suspend fun getCountByChatIds(chatIds: List<Long>): Int

    /**
     * Room re-runs this count and emits again whenever channel_media_cache changes, so collectors
     * see inserts and soft deletes without polling.
     */
    @Query("SELECT COUNT(*) FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0")
    fun observeCountByChatIds(chatIds: List<Long>): Flow<Int>

    /**
     * Unlike the listing reads this has no isDeleted filter, so a chat whose rows are all
     * soft-deleted still appears.
     */
    @Query("""
        SELECT DISTINCT chatId FROM channel_media_cache
    """)
    suspend fun getDistinctChatIds(): List<Long>

    /**
     * Items are written in chunks of 250. A failing chunk is retried after waits of 100, 200, 400
     * and 800 ms and the exception is rethrown on the fifth failure, so one chunk can wait 1.5 s
     * in all. Each chunk is written in its own Room transaction, so chunks already written stay
     * written after that rethrow, and the retries wait with no transaction open.
     */
    suspend fun insertItems(items: List<ChannelMediaCacheEntity>) {
        // An empty list returns before any chunking or transaction.
        if (items.isEmpty()) return
        val chunkSize = 250
        val maxRetries = 5
        // For example, 600 items become chunks of 250, 250 and 100, each with its own attempt
        // counter and a delay that restarts at 100 ms.
        for (chunk in items.chunked(chunkSize)) {
            var attempt = 0
            var delayMs = 100L
            while (true) {
                try {
                    // Only SQLiteException is retried; any other exception leaves the loop at once
                    // and skips the remaining chunks.
                    upsertPreservingMetadata(chunk)
                    break
                } catch (e: SQLiteException) {
                    attempt++
                    if (attempt >= maxRetries) {
                        Log.e(
                            "ChannelMediaCacheDao",
                            "insertItems falló tras $attempt intentos por contención SQLite. Relanzando excepción.",
                            e
                        )
                        // The rethrow aborts the whole call, so later chunks are never attempted.
                        throw e
                    }
                    Log.w(
                        "ChannelMediaCacheDao",
                        "insertItems contención SQLite en lote de ${chunk.size} (intento $attempt/$maxRetries). Reintentando en ${delayMs}ms...",
                        e
                    )
                    // delay suspends rather than blocking the thread, and it runs outside
                    // upsertPreservingMetadata's transaction, so other writers can take the
                    // database meanwhile.
                    delay(delayMs)
                    delayMs *= 2
                }
            }
        }
    }



    @Transaction
    suspend fun upsertPreservingMetadata(items: List<ChannelMediaCacheEntity>) {
        if (items.isEmpty()) return

        // 1. Intentar insertar todos los items. IGNORE devolverá -1 para los duplicados (colisión de PrimaryKey id).
        val insertResults = insertIgnoreItems(items)

        // 2. Localizar y actualizar solo aquellos que no se insertaron (colisiones)
        val itemsToUpdate = mutableListOf<ChannelMediaCacheEntity>()
        // If the same id appears twice in one list, the first copy is inserted and the second gets
        // -1, so the second is merged against the row the first just wrote.
        for (i in items.indices) {
            if (insertResults[i] != -1L) continue // Ya insertado exitosamente

            val incoming = items[i]
            // getById has no isDeleted filter, so a soft-deleted row is found here and revived by
            // the isDeleted = false that every branch below sets. A null result leaves nothing to
            // merge with, and the item is dropped.
            val existing = getById(incoming.id) ?: continue

            // Preservar datos que el item entrante no trae resueltos
            val effectiveTopicId = if (incoming.topicId != 0) incoming.topicId else existing.topicId
            // The OR makes the forum flag sticky: once a row is stored as a forum topic, a later
            // incoming false cannot clear it.
            val effectiveIsForumTopic = incoming.isForumTopic || existing.isForumTopic
            val effectiveMultipartJson = incoming.multipartJson ?: existing.multipartJson
            val effectiveRawFileName = incoming.rawFileName.ifBlank { existing.rawFileName }

            // Three disjoint cases chosen by isUserCorrected: A when the stored row is corrected
            // and the incoming one is not, B when the incoming one is corrected whatever is
            // stored, and C when neither is.
            val preserved = when {
                // Caso A: Corrección manual del usuario — los datos entrantes no pisan
                // los metadatos corregidos.
                existing.isUserCorrected && !incoming.isUserCorrected -> {
                    // Only the seven display fields come from the stored row, and every column not
                    // named here comes from incoming. isUserCorrected stays true, so later
                    // refreshes keep landing in this case.
                    incoming.copy(
                        title = existing.title,
                        overview = existing.overview,
                        posterUrl = existing.posterUrl,
                        backdropUrl = existing.backdropUrl,
                        releaseYear = existing.releaseYear,
                        parsedYear = existing.parsedYear,
                        sortKey = existing.sortKey,
                        multipartJson = effectiveMultipartJson,
                        topicId = effectiveTopicId,
                        isForumTopic = effectiveIsForumTopic,
                        rawFileName = effectiveRawFileName,
                        isDeleted = false,
                        deletedAt = null,
                        isUserCorrected = true
                    )
                }

                // Caso B: Edición manual — sortKey se recalcula si viene vacío.
                incoming.isUserCorrected -> {
                    // A blank sortKey is rebuilt from the title. A blank parsedYear falls back
                    // to releaseYear.
                    val newSortKey = incoming.sortKey.ifBlank { computeSortKey(incoming.title) }
                    // Incoming user values win outright, even blank overview, poster or backdrop
                    // values. Only sortKey and parsedYear get fallbacks.
                    incoming.copy(
                        sortKey = newSortKey,
                        parsedYear = incoming.parsedYear.ifBlank { incoming.releaseYear },
                        multipartJson = effectiveMultipartJson,
                        topicId = effectiveTopicId,
                        isForumTopic = effectiveIsForumTopic,
                        rawFileName = effectiveRawFileName,
                        isDeleted = false,
                        deletedAt = null,
                        isUserCorrected = true
                    )
                }

                // Caso C: Refresco normal — preservar los campos enriquecidos existentes.
                else -> {
                    // Title prefers the incoming value, while poster, backdrop and both years
                    // prefer the stored value and take the incoming one only when the stored one
                    // is blank.
                    val effectiveTitle   = incoming.title.ifBlank { existing.title }
                    // When incoming has no sortKey, it is rebuilt from the effective title. A
                    // refresh with both title and sortKey blank therefore derives the sortKey from
                    // the stored title.
                    val effectiveSortKey = incoming.sortKey.ifBlank { computeSortKey(effectiveTitle) }

                    incoming.copy(
                        title       = effectiveTitle,
                        overview    = incoming.overview.takeUnless {
                            // The incoming overview counts as missing when blank or equal to this
                            // exact placeholder text, and the stored overview is then kept; any
                            // other incoming overview replaces it.
                            it == "Vídeo desde Telegram." || it.isBlank()
                        } ?: existing.overview,
                        posterUrl   = existing.posterUrl.ifBlank { incoming.posterUrl },
                        backdropUrl = existing.backdropUrl.ifBlank { incoming.backdropUrl },
                        releaseYear = existing.releaseYear.ifBlank { incoming.releaseYear },
                        parsedYear  = existing.parsedYear.ifBlank { incoming.parsedYear },
                        sortKey     = effectiveSortKey,
                        multipartJson = effectiveMultipartJson,
                        topicId = effectiveTopicId,
                        isForumTopic = effectiveIsForumTopic,
                        rawFileName = effectiveRawFileName,
                        isDeleted = false,
                        deletedAt = null,
                        isUserCorrected = false
                    )
                }
            }
            // Only colliding items that found a stored row reach updateItems; freshly inserted
            // ones were already written in full by insertIgnoreItems.
            itemsToUpdate.add(preserved)
        }

        if (itemsToUpdate.isNotEmpty()) {
            updateItems(itemsToUpdate)
        }
    }

    /** 
     * Inserta ignorando colisiones de id (PrimaryKey).
     * Devuelve la lista con el rowId (representado como Long) para cada elemento. 
     * Si una fila fue ignorada porque el ID ya existía, su valor será -1.
     */
    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.IGNORE)
    suspend fun insertIgnoreItems(items: List<ChannelMediaCacheEntity>): List<Long>

    @androidx.room.Update(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun updateItems(items: List<ChannelMediaCacheEntity>)

    /**
     * Hard-deletes every row of the chat, live or soft-deleted.
     */
    @Query("DELETE FROM channel_media_cache WHERE chatId = :chatId")
    suspend fun deleteByChatId(chatId: Long)

    /**
     * Empties the whole table, every chat included.
     */
    @Query("DELETE FROM channel_media_cache")
    suspend fun clearAll()

    /**
     * Hard-deletes the chat's rows for this message, whatever their isDeleted state.
     */
    @Query("DELETE FROM channel_media_cache WHERE chatId = :chatId AND messageId = :messageId")
    suspend fun deleteByChatAndMessageId(chatId: Long, messageId: Long)

    /**
     * There is no isDeleted filter, so soft-deleted rows are returned; upsertPreservingMetadata
     * relies on this to merge with them and revive them.
     */
    @Query("SELECT * FROM channel_media_cache WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): ChannelMediaCacheEntity?

    @Query("SELECT * FROM channel_media_cache WHERE chatId = :chatId AND messageId = :messageId LIMIT 1")
    suspend fun getByChatAndMessageId(chatId: Long, messageId: Long): ChannelMediaCacheEntity?


    @Query("SELECT * FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 ORDER BY messageId DESC LIMIT :limit OFFSET :offset")
    suspend fun getPagedByChatIds(chatIds: List<Long>, limit: Int, offset: Int): List<ChannelMediaCacheEntity>

    /**
     * Newest first with offset paging: offset 40 and limit 20 return the 41st to 60th newest live
     * rows of the chat.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId = :chatId AND isDeleted = 0 ORDER BY messageId DESC LIMIT :limit OFFSET :offset")
    suspend fun getPagedByChatId(chatId: Long, limit: Int, offset: Int): List<ChannelMediaCacheEntity>

    /**
     * Matches the query as a substring of title or overview via LIKE, which in SQLite ignores case
     * for ASCII letters only.
     */
    @Query("""
        SELECT * FROM channel_media_cache
        WHERE chatId = :chatId AND isDeleted = 0
        AND (title LIKE '%' || :query || '%' OR overview LIKE '%' || :query || '%')
        ORDER BY messageId DESC
        LIMIT :limit OFFSET :offset
    """)
    suspend fun searchPagedByChatId(chatId: Long, query: String, limit: Int, offset: Int): List<ChannelMediaCacheEntity>

    /**
     * Counts the same rows as searchPagedByChatId without paging.
     */
    @Query("SELECT COUNT(*) FROM channel_media_cache WHERE chatId = :chatId AND isDeleted = 0 AND (title LIKE '%' || :query || '%' OR overview LIKE '%' || :query || '%')")
    suspend fun countSearchByChatId(chatId: Long, query: String): Int

    /**
     * In any chat holding at least one forum-topic row, only forum rows with a non-zero topicId
     * are kept; chats with no forum rows keep all live rows. GROUP BY then yields one row per
     * title and year, where the year is releaseYear or, when that is empty, parsedYear.
     */
    @Query("""
        SELECT * FROM channel_media_cache 
        WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1))
        AND (title LIKE '%' || :query || '%' OR overview LIKE '%' || :query || '%')
        GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') 
        ORDER BY 
            CASE 
                WHEN lower(title) = lower(:query) THEN 0
                WHEN lower(title) LIKE lower(:query) || '%' THEN 1
                WHEN lower(title) LIKE '%' || lower(:query) || '%' THEN 2
                ELSE 3
            END,
            messageId DESC 
        LIMIT :limit OFFSET :offset
    """)
    /**
     * Results rank exact title matches first, then title prefixes, then title substrings, then
     * overview-only matches, newest first within a rank. For the query "matrix", "Matrix" ranks 0,
     * "Matrix Reloaded" 1, "The Matrix" 2, and a row whose overview alone mentions it ranks 3.
     */
    suspend fun searchPagedByChatIds(chatIds: List<Long>, query: String, limit: Int, offset: Int): List<ChannelMediaCacheEntity>

    // Búsqueda de series ordenada por sortKey.
    @Query("""
        SELECT * FROM channel_media_cache
        WHERE chatId IN (:chatIds) AND isDeleted = 0
        AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1))
        AND (
            title COLLATE NOCASE LIKE '%' || :query || '%'
        )
        GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '')
        ORDER BY sortKey ASC
        LIMIT :limit OFFSET :offset
    """)
    /**
     * Unlike searchPagedByChatIds it matches titles only, case-insensitively through NOCASE, and
     * sorts alphabetically by sortKey rather than by relevance.
     */
    suspend fun searchSeriesPagedByChatIds(chatIds: List<Long>, query: String, limit: Int, offset: Int): List<ChannelMediaCacheEntity>

    /**
     * Runs the SQL that searchByKeywords assembles; Room maps the result columns onto
     * ChannelMediaCacheEntity.
     */
    @RawQuery
    suspend fun searchDynamic(query: SupportSQLiteQuery): List<ChannelMediaCacheEntity>

    suspend fun searchByKeywords(
        chatIds: List<Long> = emptyList(),
        query: String,
        limit: Int = 150
    ): List<ChannelMediaCacheEntity> {
        val trimmed = query.trim()
        // A blank query or an empty chat list returns an empty list without touching the database,
        // so no empty IN () is ever built.
        if (trimmed.isBlank() || chatIds.isEmpty()) return emptyList()

        // Splitting on whitespace runs turns "  la  casa " into ["la", "casa"]. Every word must
        // match, because conditions are ANDed, while the variants of one word are ORed.
        val words = trimmed.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()

        val conditions = mutableListOf<String>()
        val args = mutableListOf<Any>()
        // Adds one placeholder per chat id, filled by args.addAll(chatIds) below. Placeholders
        // bind in textual order, so args must follow the order of the ? marks in the final SQL.
        conditions.add("chatId IN (${chatIds.joinToString(",") { "?" }})")
        conditions.add("isDeleted = 0")
        // This forum filter differs from the annotated queries: forum rows need an id matching
        // LIKE '%_topic_%', and non-forum rows need topicId 0 in a chat with no forum rows. It
        // adds no placeholders, so the args order is unaffected.
        conditions.add("((isForumTopic = 1 AND id LIKE '%_topic_%') OR (isForumTopic = 0 AND topicId = 0 AND chatId NOT IN (SELECT DISTINCT c_sub.chatId FROM channel_media_cache c_sub WHERE c_sub.isForumTopic = 1)))")
        args.addAll(chatIds)

        for (word in words) {
            // Variante sin tildes en minúsculas
            val normalized = try {
                // NFD splits each accented letter into its base letter plus a combining mark, and
                // the regex strips the marks, so "Acción" becomes "accion".
                Normalizer.normalize(word, Normalizer.Form.NFD)
                    .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
                    .lowercase(Locale.ROOT)
            } catch (e: Exception) {
                word.lowercase(Locale.ROOT)
            }

            // A linked set keeps insertion order and drops duplicates; for "Acción" it starts as
            // {"acción", "accion"}.
            val variants = linkedSetOf(word.lowercase(Locale.ROOT), normalized)
            // Variantes con tilde para cada vocal presente
            val accents = mapOf('a' to 'á', 'e' to 'é', 'i' to 'í', 'o' to 'ó', 'u' to 'ú')
            // Each vowel present in the normalized word is replaced everywhere by its accented
            // form, one vowel at a time. "accion" adds "áccion", "accíon" and "acción", which is
            // already present, so "Acción" ends with four variants and eight LIKE arguments.
            for ((plain, accented) in accents) {
                if (normalized.contains(plain)) {
                    variants.add(normalized.replace(plain, accented))
                }
            }

            // Emits one (title LIKE ? OR overview LIKE ?) pair per variant, so the loop below must
            // add exactly two arguments per variant, in the same order.
            conditions.add("(" + variants.joinToString(" OR ") { "(title LIKE ? OR overview LIKE ?)" } + ")")
            for (variant in variants) {
                args.add("%$variant%")
                args.add("%$variant%")
            }
        }

        // The whole trimmed query, lowercased, fills the three ranking placeholders in ORDER BY.
        // They follow all WHERE placeholders, and limit binds the last ?.
        val lowerQuery = trimmed.lowercase(Locale.ROOT)
        val whereClause = conditions.joinToString(" AND ")
        args.add(lowerQuery)
        args.add("$lowerQuery%")
        args.add("%$lowerQuery%")
        args.add(limit)

        // MAX(fileSize) is the only aggregate, so SQLite takes each title-and-year group's other
        // columns from its row with the largest fileSize, and the biggest file represents the
        // group. Ranking mirrors searchPagedByChatIds: exact title, then prefix, then substring,
        // then other.
        return searchDynamic(
            SimpleSQLiteQuery(
                "SELECT *, MAX(fileSize) FROM channel_media_cache WHERE $whereClause" +
                    " GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') " +
                    " ORDER BY CASE   WHEN lower(title) = ? THEN 0   WHEN lower(title) LIKE ? THEN 1   WHEN lower(title) LIKE ? THEN 2   ELSE 3 END, messageId DESC LIMIT ?",
                args.toTypedArray()
            )
        )
    }

    /**
     * Counts title-and-year groups whose title contains the query, under the same forum filter as
     * searchPagedByChatIds; overview is not matched here.
     */
    @Query("""
        SELECT COUNT(*) FROM (
            SELECT 1 FROM channel_media_cache 
            WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1))
            AND title LIKE '%' || :query || '%'
            GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '')
        )
    """)
    suspend fun countSearchByChatIds(chatIds: List<Long>, query: String): Int

    /**
     * Count counterpart of searchSeriesPagedByChatIds, using the same NOCASE title match.
     */
    @Query("""
        SELECT COUNT(*) FROM (
            SELECT 1 FROM channel_media_cache
            WHERE chatId IN (:chatIds) AND isDeleted = 0
            AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1))
            AND (
                title COLLATE NOCASE LIKE '%' || :query || '%'
            )
            GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '')
        )
    """)
    suspend fun countSearchSeriesByChatIds(chatIds: List<Long>, query: String): Int

    /**
     * Counts distinct live ids whose sortKey starts with letter; "m" also counts "Matrix" because
     * LIKE ignores ASCII case. It counts rows, not the title-and-year groups that
     * getPagedByLetterAndChatIds returns.
     */
    @Query("SELECT COUNT(*) FROM (SELECT DISTINCT id FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)) AND sortKey LIKE :letter || '%')")
    suspend fun countByLetterAndChatIds(chatIds: List<Long>, letter: String): Int

    /**
     * Same filter, grouped by title and year and sorted by sortKey for alphabetical paging.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)) AND sortKey LIKE :letter || '%' GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') ORDER BY sortKey ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedByLetterAndChatIds(chatIds: List<Long>, letter: String, limit: Int, offset: Int): List<ChannelMediaCacheEntity>
 
    /**
     * Every live row of every chat, unpaged.
     */
    @Query("SELECT * FROM channel_media_cache WHERE isDeleted = 0")
    suspend fun getAllItems(): List<ChannelMediaCacheEntity>

    /**
     * Hard-deletes one row regardless of isDeleted.
     */
    @Query("DELETE FROM channel_media_cache WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * The caller passes the sortKey computed from the corrected title.
     */
    @Query("UPDATE channel_media_cache SET title = :title, overview = :overview, posterUrl = :posterUrl, backdropUrl = :backdropUrl, releaseYear = :releaseYear, sortKey = :sortKey, isUserCorrected = 1 WHERE id = :id")
    suspend fun updateUserMetadata(
        id: String, 
        title: String, 
        overview: String, 
        posterUrl: String, 
        backdropUrl: String, 
        releaseYear: String,
        sortKey: String
    )

    /**
     * Hard-deletes every row of the chat carrying this messageId.
     */
    @Query("DELETE FROM channel_media_cache WHERE chatId = :chatId AND messageId = :messageId")
    suspend fun deleteByMessage(chatId: Long, messageId: Long): Unit

    /**
     * Batch form: Room expands messageIds into one placeholder per element.
     */
    @Query("DELETE FROM channel_media_cache WHERE chatId = :chatId AND messageId IN (:messageIds)")
    suspend fun deleteByMessages(chatId: Long, messageIds: List<Long>): Unit

    /**
     * Removes every row of the listed topics in the chat, live or soft-deleted.
     */
    @Query("DELETE FROM channel_media_cache WHERE chatId = :chatId AND topicId IN (:topicIds)")
    suspend fun deleteTopics(chatId: Long, topicIds: List<Int>): Unit

    /**
     * Each id also removes the row with topicId 0 whose messageId equals it. With topicIds [42],
     * rows with topicId 42 go, and so does the flat row for message 42.
     */
    @Query("DELETE FROM channel_media_cache WHERE chatId = :chatId AND (topicId IN (:topicIds) OR (topicId = 0 AND messageId IN (:topicIds)))")
    suspend fun deleteAllByTopics(chatId: Long, topicIds: List<Int>)

    // ── Soft-delete ───────
    @Query("UPDATE channel_media_cache SET isDeleted = 1, deletedAtMillis = :deletedAt WHERE chatId = :chatId AND messageId IN (:messageIds)")
    suspend fun markMessagesDeleted(chatId: Long, messageIds: List<Long>, deletedAt: Long = System.currentTimeMillis()): Int

    /**
     * Soft-delete counterpart of deleteAllByTopics with the same matching; returns the number of
     * rows marked.
     */
    @Query("UPDATE channel_media_cache SET isDeleted = 1, deletedAtMillis = :deletedAt WHERE chatId = :chatId AND (topicId IN (:topicIds) OR (topicId = 0 AND messageId IN (:topicIds)))")
    suspend fun markTopicsAndEpisodesDeleted(chatId: Long, topicIds: List<Int>, deletedAt: Long = System.currentTimeMillis()): Int

    /**
     * Marks only rows whose topicId equals topicId, not the flat row for that message id.
     */
    @Query("UPDATE channel_media_cache SET isDeleted = 1, deletedAtMillis = :deletedAt WHERE chatId = :chatId AND topicId = :topicId")
    suspend fun markTopicCardDeleted(chatId: Long, topicId: Int, deletedAt: Long = System.currentTimeMillis()): Int

    /**
     * With cutoff set to now minus seven days, a row marked eight days ago is removed and one
     * marked yesterday stays. A NULL deletedAtMillis never satisfies <, so such rows remain.
     */
    @Query("DELETE FROM channel_media_cache WHERE isDeleted = 1 AND deletedAtMillis < :cutoff")
    suspend fun purgeExpiredDeleted(cutoff: Long): Int

    /**
     * Removes the chat's rows that are neither forum rows nor tied to a topic, and returns the
     * count.
     */
    @Query("DELETE FROM channel_media_cache WHERE chatId = :chatId AND isForumTopic = 0 AND topicId = 0")
    suspend fun deleteContaminatedFlatRows(chatId: Long): Int

    /**
     * Same deletion for every chat holding at least one forum-topic row; chats without forum rows
     * are untouched.
     */
    @Query("DELETE FROM channel_media_cache WHERE isForumTopic = 0 AND topicId = 0 AND chatId IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)")
    suspend fun purgeAllContaminatedFlatRows(): Int

    /**
     * Deletes topic rows whose title or overview contains any listed phrase; SQLite's lower()
     * folds ASCII letters only.
     */
    @Query("""
        DELETE FROM channel_media_cache
        WHERE topicId != 0 AND (
            lower(title) LIKE '%reenviado por%' OR lower(overview) LIKE '%reenviado por%'
            OR lower(title) LIKE '%temporada%' OR lower(overview) LIKE '%temporada%'
            OR lower(title) LIKE '%capítulo%' OR lower(overview) LIKE '%capítulo%'
            OR lower(title) LIKE '%capitulos%' OR lower(overview) LIKE '%capitulos%'
            OR lower(title) LIKE '%disponibles:%' OR lower(overview) LIKE '%disponibles:%'
        )
    """)
    suspend fun cleanupCorruptedForumItems()

    /**
     * Flags rows as forum topics when they carry a topic and either have several streams or a
     * non-empty reactionsJson. A NULL reactionsJson fails != '' and is not flagged.
     */
    @Query("UPDATE channel_media_cache SET isForumTopic = 1 WHERE topicId != 0 AND isForumTopic = 0 AND (hasMultipleStreams = 1 OR reactionsJson != '')")
    suspend fun fixCorruptedTopicFlags(): Int

    suspend fun cleanupSecondaryMultipartParts(chatId: Long): Int {
        // Loads the live multipart rows of all chats and filters them to this chat in memory.
        val multipartRows = getAllMultipartEntities().filter { it.chatId == chatId }
        if (multipartRows.isEmpty()) return 0

        // Multipart rows themselves are never deleted, even when their own messageId appears among
        // their parts.
        val authoritativeIds = multipartRows.map { it.id }.toSet()
        val multipartMessageIds = mutableSetOf<Long>()

        multipartRows.forEach { entity ->
            val json = entity.multipartJson ?: return@forEach
            // A row whose JSON fails to parse is skipped and contributes no message ids; part
            // messageIds of 0 or less are ignored.
            try {
                MultipartGrouper.deserializeParts(json).forEach { part ->
                    if (part.messageId > 0) {
                        multipartMessageIds.add(part.messageId)
                    }
                }
            } catch (e: Exception) {
                // JSON de partes inválido: se ignora esta fila
            }
        }

        if (multipartMessageIds.isEmpty()) return 0

        // Suppose multipart row "A" lists parts for messages 10, 11 and 12. Live rows with other
        // ids and messageId 10, 11 or 12 are stale and deleted, while A stays.
        val staleRows = getAllByChatId(chatId).filter { entity ->
            entity.id !in authoritativeIds && entity.messageId in multipartMessageIds
        }

        if (staleRows.isNotEmpty()) {
            deleteByIds(staleRows.map { it.id })
        }

        // Returns the number of rows removed. The reads and deleteByIds run as separate statements
        // with no enclosing transaction.
        return staleRows.size
    }

    @Query("DELETE FROM channel_media_cache WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)



    // ── Multipart stream support ─────────────────────────────────────

    @Query("SELECT * FROM channel_media_cache WHERE isMultipart = 1 AND isDeleted = 0")
    suspend fun getAllMultipartEntities(): List<ChannelMediaCacheEntity>

    /**
     * Includes soft-deleted rows, skips the row whose messageId equals topicId, and returns the
     * rest oldest first.
     */
    @Query("SELECT * FROM channel_media_cache WHERE topicId = :topicId AND chatId = :chatId AND messageId != :topicId ORDER BY messageId ASC")
    suspend fun getEpisodesByTopic(chatId: Long, topicId: Int): List<ChannelMediaCacheEntity>

    /**
     * Counts live rows of the topic, excluding its own message row as getEpisodesByTopic does.
     */
    @Query("SELECT COUNT(*) FROM channel_media_cache WHERE chatId = :chatId AND topicId = :topicId AND isDeleted = 0 AND messageId != :topicId")
    suspend fun getLiveEpisodeCountForTopic(chatId: Long, topicId: Int): Int

    /**
     * Counts live rows with multiple streams, multipart data or a non-empty rawFileName.
     */
    @Query("SELECT COUNT(*) FROM channel_media_cache WHERE chatId = :chatId AND isDeleted = 0 AND (hasMultipleStreams = 1 OR isMultipart = 1 OR rawFileName != '')")
    suspend fun getLiveRawRowsCountForChat(chatId: Long): Int

    /**
     * Excludes messageId 0; a message id repeats when several rows share it.
     */
    @Query("SELECT messageId FROM channel_media_cache WHERE chatId = :chatId AND isDeleted = 0 AND messageId != 0")
    suspend fun getLiveMessageIdsForChat(chatId: Long): List<Long>

    /**
     * Returns each non-zero topic id that has at least one live row.
     */
    @Query("SELECT DISTINCT topicId FROM channel_media_cache WHERE chatId = :chatId AND isDeleted = 0 AND topicId != 0")
    suspend fun getLiveTopicIdsForChat(chatId: Long): List<Int>

    /**
     * Rows with an empty sortKey are left out, so rows awaiting backfill do not appear.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)) AND sortKey != '' ORDER BY messageId DESC LIMIT :limit OFFSET :offset")
    suspend fun getLatestPagedByChatIds(chatIds: List<Long>, limit: Int, offset: Int = 0): List<ChannelMediaCacheEntity>

    /**
     * Unknown or soft-deleted ids are simply absent, and with no ORDER BY the result need not
     * follow the order of ids.
     */
    @Query("SELECT * FROM channel_media_cache WHERE id IN (:ids) AND isDeleted = 0")
    suspend fun getItemsByIds(ids: List<String>): List<ChannelMediaCacheEntity>
    /**
     * No isDeleted filter applies, and rows keep matching until their sortKey is set, so a
     * backfill loop must write a non-empty value to make progress.
     */
    @Query("SELECT * FROM channel_media_cache WHERE sortKey = '' LIMIT :limit")
    suspend fun getEntitiesNeedingSortKeyBackfill(limit: Int = 500): List<ChannelMediaCacheEntity>

    /**
     * Ungrouped, unpaged listing under the forum filter, newest first.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)) ORDER BY messageId DESC")
    suspend fun getItemsByChatIds(chatIds: List<Long>): List<ChannelMediaCacheEntity>

    /**
     * Grouped by title and year, newest first; Room re-runs the query and emits a new list each
     * time the table changes.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') ORDER BY messageId DESC LIMIT :limit")
    fun observeLatestItemsByChatIds(chatIds: List<Long>, limit: Int = 35): Flow<List<ChannelMediaCacheEntity>>

    /**
     * One-shot read with the same SQL as observeLatestItemsByChatIds.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') ORDER BY messageId DESC LIMIT :limit")
    suspend fun getLatestCategoryEntities(chatIds: List<Long>, limit: Int = 35): List<ChannelMediaCacheEntity>

    /**
     * Same SQL as getLatestCategoryEntities; as a suspend function it returns a single list, not a
     * stream.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId IN (:chatIds) AND isDeleted = 0 AND ((isForumTopic = 1 AND topicId != 0) OR chatId NOT IN (SELECT DISTINCT chatId FROM channel_media_cache WHERE isForumTopic = 1)) GROUP BY title, COALESCE(NULLIF(releaseYear, ''), parsedYear, '') ORDER BY messageId DESC LIMIT :limit")
    suspend fun observeLatestCategoryEntities(chatIds: List<Long>, limit: Int = 35): List<ChannelMediaCacheEntity>

    /**
     * Returns the newest live rows of one chat, 100 by default.
     */
    @Query("SELECT * FROM channel_media_cache WHERE chatId = :chatId AND isDeleted = 0 ORDER BY messageId DESC LIMIT :limit")
    suspend fun getItemsByChatId(chatId: Long, limit: Int = 100): List<ChannelMediaCacheEntity>
    // ── No-4K Alternative ────────────────────────────────────────────────────

    /**
     * Busca una versión sin 4K (1080p/720p) del mismo título + año.
     * Devuelve la opción de mejor calidad disponible sin 4K, o null si no hay alternativa.
     */
    @Query("""
        SELECT * FROM channel_media_cache
        WHERE chatId = :chatId
        AND sortKey = :title
        AND (releaseYear = :year OR :year = '')
        AND isDeleted = 0
        AND (is4K IS NULL OR is4K = 0)
        AND (quality IS NULL OR quality != '4k')
        ORDER BY fileSize DESC
        LIMIT 1
    """)
    /**
     * The title argument is compared with sortKey, so pass it in sortKey form. An empty year
     * matches every year, and a NULL is4K or quality counts as not 4K. quality is compared to '4k'
     * with SQLite's case-sensitive equality.
     */
    suspend fun getNon4kAlternative(
        chatId: Long,
        title: String,
        year: String = ""
    ): ChannelMediaCacheEntity?
}
