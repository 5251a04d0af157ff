package com.melritix.flipegramtv.data.db;

import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Methods that take a Continuation are Kotlin suspend functions as seen from Java. The Object they
 * return is either the result or the coroutine suspension marker, so Java callers must pass a
 * continuation and cannot read the value directly. The two Flow methods do not suspend; they
 * return a stream that re-emits whenever favorites change.
 */
public interface FavoriteDao {

    /**
     * Obtiene todos los favoritos.
     * Usa Flow para observar cambios en tiempo real.
     */
    Flow<java.util.List<com.melritix.flipegramtv.data.db.FavoriteMovieEntity>> getAllFavorites();

    /**
     * Verifica si una película está marcada como favorita.
     * Usa Flow para observar cambios en tiempo real.
     *
     * @param movieId ID único de la película
     * @return Flow que emite true si la película es favorita, false en caso contrario
     */
    Flow<Boolean> isFavorite(String movieId);

    /**
     * Obtiene un favorito específico o null si no existe.
     *
     * @param movieId ID único de la película
     * @return Entidad FavoriteMovieEntity o null
     */
    Object getFavorite(String movieId, Continuation<? super com.melritix.flipegramtv.data.db.FavoriteMovieEntity> $completion);

    /**
     * Verifica directamente si un favorito existe (sin usar Flow).
     *
     * @param movieId ID único de la película
     * @return true si el favorito existe, false en caso contrario
     */
    Object isFavoriteDirect(String movieId, Continuation<? super Boolean> $completion);

    /**
     * Inserta un favorito.
     *
     * @param movie Entidad a insertar
     */
    Object insertFavorite(com.melritix.flipegramtv.data.db.FavoriteMovieEntity movie, Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina un favorito específico por movieId.
     *
     * @param movieId ID de la película a eliminar
     */
    Object deleteFavorite(String movieId, Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina todos los favoritos.
     */
    Object clearAllFavorites(Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina múltiples favoritos por sus movieIds.
     *
     * @param movieIds Lista de movieIds a eliminar
     */
    Object deleteFavorites(java.util.List<String> movieIds, Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina los favoritos de un chat asociados a los mensajes indicados.
     *
     * @param chatId ID del chat
     * @param numericIds Lista de IDs de mensajes
     */
    Object deleteFavoritesByMessages(long chatId, java.util.List<Integer> numericIds, Continuation<? super kotlin.Unit> $completion);
}
