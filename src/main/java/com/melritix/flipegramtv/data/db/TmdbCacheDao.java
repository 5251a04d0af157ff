package com.melritix.flipegramtv.data.db;

/**
 * DAO para acceder al caché local de metadatos TMDB.
 */
public interface TmdbCacheDao {

    /**
     * Obtiene metadatos cacheados para una serie específica.
     *
     * @param seriesKey Clave de la serie a buscar
     * @return Metadatos cacheados o null si no están en cache
     */
    Object getCached(String seriesKey, kotlin.coroutines.Continuation<? super com.melritix.flipegramtv.data.db.TmdbCachedMovie> $completion);

    /**
     * Obtiene metadatos cacheados por ID de TMDB.
     *
     * @param tmdbId ID de TMDB a buscar
     * @return Metadatos cacheados o null si no están en cache
     */
    Object getByTmdbId(int tmdbId, kotlin.coroutines.Continuation<? super com.melritix.flipegramtv.data.db.TmdbCachedMovie> $completion);

    /**
     * Obtiene múltiples series cacheadas en una sola consulta.
     *
     * @param keys Lista de claves de series a buscar
     * @return Lista de series cacheadas encontradas
     */
    Object getCachedBatch(java.util.List<String> keys, kotlin.coroutines.Continuation<? super java.util.List<com.melritix.flipegramtv.data.db.TmdbCachedMovie>> $completion);

    /**
     * Inserta o actualiza metadatos en cache.
     *
     * @param movie Entidad a insertar o actualizar
     */
    Object insert(com.melritix.flipegramtv.data.db.TmdbCachedMovie movie, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Elimina todos los metadatos cacheados.
     */
    Object clearCache(kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Actualiza la URL del logo en el cache.
     *
     * @param seriesKey Clave de la serie
     * @param logoUrl Nueva URL del logo
     */
    Object updateLogoUrl(String seriesKey, String logoUrl, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Actualiza la URL del logo por ID de TMDB.
     *
     * @param tmdbId ID de TMDB
     * @param logoUrl Nueva URL del logo
     */
    Object updateLogoUrlByTmdbId(int tmdbId, String logoUrl, kotlin.coroutines.Continuation<? super kotlin.Unit> $completion);

    /**
     * Obtiene el número total de entradas cacheadas.
     *
     * @return Número de series cacheadas
     */
    Object getCacheCount(kotlin.coroutines.Continuation<? super java.lang.Integer> $completion);
}
