package com.melritix.flipegramtv.data.db;

import java.util.List;

import kotlinx.coroutines.flow.Flow;

/**
 * DAO para posiciones de reproducción.
 */
public interface WatchProgressDao {

    /**
     * Obtiene todos los progresos.
     * Usa Flow para observar cambios en tiempo real.
     */
    Flow<List<com.melritix.flipegramtv.data.db.WatchProgressEntity>> getAllProgress();

    /**
     * Obtiene el progreso de un episodio específico
     */
    Object getProgress(String movieId, kotlin.coroutines.Continuation<? super com.melritix.flipegramtv.data.db.WatchProgressEntity> $completion);

    /**
     * Guarda o actualiza la posición de reproducción.
     *
     * @param progress Nueva posición de reproducción
     */
    Object saveProgress(com.melritix.flipegramtv.data.db.WatchProgressEntity progress, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina el progreso de un episodio.
     *
     * @param movieId ID de la película/episodio a eliminar
     */
    Object deleteProgress(String movieId, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina múltiples posiciones de reproducción por sus movieIds.
     *
     * @param movieIds Lista de movieIds a eliminar
     */
    Object deleteProgresses(List<String> movieIds, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina el progreso de todos los episodios de una serie.
     *
     * @param seriesId ID de TMDB de la serie
     */
    Object deleteSeriesProgress(int seriesId, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina el progreso asociado a los mensajes indicados de un chat.
     *
     * @param chatId ID del chat
     * @param numericIds Lista de IDs numéricos de mensajes a limpiar
     */
    Object deleteByMessages(long chatId, List<Long> numericIds, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina el progreso de mensajes que pertenecen a los tópicos indicados de un chat.
     *
     * @param chatId ID del chat
     * @param topicIds Lista de IDs de tópicos a eliminar
     */
    Object deleteByTopics(long chatId, List<Integer> topicIds, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina todos los progresos de reproducción.
     */
    Object clearAll(kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);
}
