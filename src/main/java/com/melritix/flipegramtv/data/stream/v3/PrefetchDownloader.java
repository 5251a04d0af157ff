package com.melritix.flipegramtv.data.stream.v3;

import kotlin.coroutines.Continuation;

/**
 * Operaciones de descarga que necesita el módulo de pre-carga.
 */
public interface PrefetchDownloader {
    /**
     * Pide descargar `limit` bytes de `fileId` desde `offset` con la prioridad dada.
     */
    boolean sendDownloadFile(int fileId, int priority, long offset, long limit);

    /** Bytes contiguos ya descargados disponibles para una parte, desde `startOffset`. */
    Object getDownloadedPrefixSize(int fileId, long startOffset, Continuation<? super Long> continuation);
}
