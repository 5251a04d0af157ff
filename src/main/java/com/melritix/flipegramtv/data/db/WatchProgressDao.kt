package com.melritix.flipegramtv.data.db

import kotlinx.coroutines.flow.Flow

/**
 * DAO para posiciones de reproducción.
 */
interface WatchProgressDao {

    /**
     * Obtiene todos los progresos.
     * Usa Flow para observar cambios en tiempo real.
     */
    fun getAllProgress(): Flow<List<WatchProgressEntity>>

    /**
     * Obtiene el progreso de un episodio específico
     */
    suspend fun getProgress(movieId: String): WatchProgressEntity?

    /**
     * Guarda o actualiza la posición de reproducción.
     *
     * @param progress Nueva posición de reproducción
     */
    suspend fun saveProgress(progress: WatchProgressEntity): Long

    /**
     * Elimina el progreso de un episodio.
     *
     * @param movieId ID de la película/episodio a eliminar
     */
    suspend fun deleteProgress(movieId: String): Int

    /**
     * Elimina múltiples posiciones de reproducción por sus movieIds.
     *
     * @param movieIds Lista de movieIds a eliminar
     */
    suspend fun deleteProgresses(movieIds: List<String>): Int

    /**
     * Elimina el progreso de todos los episodios de una serie.
     *
     * @param seriesId ID de TMDB de la serie
     */
    suspend fun deleteSeriesProgress(seriesId: Int): Int

    /**
     * Elimina el progreso asociado a los mensajes indicados de un chat.
     *
     * @param chatId ID del chat
     * @param numericIds Lista de IDs numéricos de mensajes a limpiar
     */
    suspend fun deleteByMessages(chatId: Long, numericIds: List<Long>): Int

    /**
     * Elimina el progreso de mensajes que pertenecen a los tópicos indicados de un chat.
     *
     * @param chatId ID del chat
     * @param topicIds Lista de IDs de tópicos a eliminar
     */
    suspend fun deleteByTopics(chatId: Long, topicIds: List<Int>): Int

    /**
     * Elimina todos los progresos de reproducción.
     */
    suspend fun clearAll(): Int
}
