package com.melritix.flipegramtv.data.db

/**
 * DAO para acceder al caché local de metadatos TMDB.
 */
interface TmdbCacheDao {

    /**
     * Obtiene metadatos cacheados para una serie específica.
     *
     * @param seriesKey Clave de la serie a buscar
     * @return Metadatos cacheados o null si no están en cache
     */
    suspend fun getCached(seriesKey: String): TmdbCachedMovie?

    /**
     * Obtiene metadatos cacheados por ID de TMDB.
     *
     * @param tmdbId ID de TMDB a buscar
     * @return Metadatos cacheados o null si no están en cache
     */
    suspend fun getByTmdbId(tmdbId: Int): TmdbCachedMovie?

    /**
     * Obtiene múltiples series cacheadas en una sola consulta.
     *
     * @param keys Lista de claves de series a buscar
     * @return Lista de series cacheadas encontradas
     */
    suspend fun getCachedBatch(keys: List<String>): List<TmdbCachedMovie>

    /**
     * Inserta o actualiza metadatos en cache.
     *
     * @param movie Entidad a insertar o actualizar
     */
    suspend fun insert(movie: TmdbCachedMovie)

    /**
     * Elimina todos los metadatos cacheados.
     */
    suspend fun clearCache()

    /**
     * Actualiza la URL del logo en el cache.
     *
     * @param seriesKey Clave de la serie
     * @param logoUrl Nueva URL del logo
     */
    suspend fun updateLogoUrl(seriesKey: String, logoUrl: String)

    /**
     * Actualiza la URL del logo por ID de TMDB.
     *
     * @param tmdbId ID de TMDB
     * @param logoUrl Nueva URL del logo
     */
    suspend fun updateLogoUrlByTmdbId(tmdbId: Int, logoUrl: String)

    /**
     * Obtiene el número total de entradas cacheadas.
     *
     * @return Número de series cacheadas
     */
    suspend fun getCacheCount(): Int
}
