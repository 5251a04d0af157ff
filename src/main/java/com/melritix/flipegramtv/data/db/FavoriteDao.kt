package com.melritix.flipegramtv.data.db

import kotlinx.coroutines.flow.Flow

/**
 * The suspend methods run on Room's own executor. The two Flow methods do not suspend; they
 * return a stream that re-emits whenever favorites change.
 */
interface FavoriteDao {

    /**
     * Obtiene todos los favoritos.
     * Usa Flow para observar cambios en tiempo real.
     */
    fun getAllFavorites(): Flow<List<FavoriteMovieEntity>>

    /**
     * Verifica si una película está marcada como favorita.
     * Usa Flow para observar cambios en tiempo real.
     *
     * @param movieId ID único de la película
     * @return Flow que emite true si la película es favorita, false en caso contrario
     */
    fun isFavorite(movieId: String): Flow<Boolean>

    /**
     * Obtiene un favorito específico o null si no existe.
     *
     * @param movieId ID único de la película
     * @return Entidad FavoriteMovieEntity o null
     */
    suspend fun getFavorite(movieId: String): FavoriteMovieEntity?

    /**
     * Verifica directamente si un favorito existe (sin usar Flow).
     *
     * @param movieId ID único de la película
     * @return true si el favorito existe, false en caso contrario
     */
    suspend fun isFavoriteDirect(movieId: String): Boolean

    /**
     * Inserta un favorito.
     *
     * @param movie Entidad a insertar
     */
    suspend fun insertFavorite(movie: FavoriteMovieEntity): Long

    /**
     * Elimina un favorito específico por movieId.
     *
     * @param movieId ID de la película a eliminar
     */
    suspend fun deleteFavorite(movieId: String): Int

    /**
     * Elimina todos los favoritos.
     */
    suspend fun clearAllFavorites(): Int

    /**
     * Elimina múltiples favoritos por sus movieIds.
     *
     * @param movieIds Lista de movieIds a eliminar
     */
    suspend fun deleteFavorites(movieIds: List<String>): Int

    /**
     * Elimina los favoritos de un chat asociados a los mensajes indicados.
     *
     * @param chatId ID del chat
     * @param numericIds Lista de IDs de mensajes
     */
    suspend fun deleteFavoritesByMessages(chatId: Long, numericIds: List<Long>): Int
}
