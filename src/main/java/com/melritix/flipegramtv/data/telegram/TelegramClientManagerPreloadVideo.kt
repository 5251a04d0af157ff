package com.melritix.flipegramtv.data.telegram

import android.util.Log
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.drinkless.tdlib.TdApi

/**
 * Descarga en segundo plano un archivo por su ID y notifica el progreso.
 * Retorna en cuanto se alcanza el minBytes o se completa el video.
 */
suspend fun TelegramClientManager.preloadVideoBlock(
    fileId: Int,
    onProgress: (downloadedSize: Long, totalSize: Long) -> Unit,
    minBytes: Long = 512 * 1024L,
    timeoutMs: Long = 15_000L
): Result<String> {
    // 1. Consultamos a TDLib el estado actual del archivo; si ya completó o cumple el mínimo, lo usamos
    val deferredFile = CompletableDeferred<TdApi.Object?>()
    client?.send(
        TdApi.GetFile(fileId)
    ) { obj ->
        deferredFile.complete(obj)
    } ?: deferredFile.complete(null)
    // An await failure is treated like an unknown file, so the download path below is used.
    val cachedFile = try {
        deferredFile.await() as? TdApi.File
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    if (cachedFile != null) {
        fileDownloadMap[fileId] =
            cachedFile

        val downloaded =
            cachedFile.local.downloadedSize
        // When size is 0 the final size is unknown, so the estimate expectedSize is reported
        // instead.
        val total = if (cachedFile.size > 0) cachedFile.size else cachedFile.expectedSize

        onProgress(
            downloaded,
            total
        )

        // A finished download whose file was removed from disk falls through and is requested
        // again.
        if (cachedFile.local.isDownloadingCompleted && cachedFile.local.path.isNotEmpty()) {
            if (File(cachedFile.local.path).exists()) {
                android.util.Log.d("TelegramClientManager", "preloadVideo: Archivo $fileId ya está 100% completado en ${cachedFile.local.path}")
                return Result.success(cachedFile.local.path)
            }
        }

        // The default minBytes is 512 * 1024 = 524,288 bytes of buffer.
        if (downloaded >= minBytes) {
            if (cachedFile.local.path.isNotEmpty() && File(cachedFile.local.path).exists()) {
                android.util.Log.d("TelegramClientManager", "preloadVideo: Archivo $fileId ya tiene $downloaded bytes (>= $minBytes)")
                return Result.success(cachedFile.local.path)
            }
        }
    }

    val resultDeferred =
        CompletableDeferred<String?>()

    val updateListener:
            (TdApi.Object) -> Unit = listener@{
        obj ->
        if (obj is TdApi.UpdateFile &&
            obj.file.id == fileId
        ) {
            fileDownloadMap[fileId] =
                obj.file

            val downloaded =
                obj.file.local.downloadedSize
            val total = if (obj.file.size > 0) obj.file.size else obj.file.expectedSize

            onProgress(
                downloaded,
                total
            )

            // Once the deferred is completed, later updates only refresh the map and progress.
            if (obj.file.local.isDownloadingCompleted && obj.file.local.path.isNotEmpty()
            ) {
                resultDeferred.complete(
                    obj.file.local.path
                )
            } else if (downloaded >= minBytes && obj.file.local.path.isNotEmpty() && File(obj.file.local.path).exists()
            ) {
                resultDeferred.complete(
                    obj.file.local.path
                )
            }
        }
    }

    addUpdateListener(updateListener)

    // 2. Si no, solicitamos a TDLib su descarga
    // It runs at priority 32 from offset 0 with limit 0 (the whole file) and is not synchronous,
    // so progress arrives only as UpdateFile events; the listener is registered first so that
    // none of them is missed.
    client?.send(
        TdApi.DownloadFile(
            fileId, 32,
            0, 0, false
        ),
        null
    )

    try {
        val result =
            withTimeoutOrNull(
                timeoutMs
            ) {
                // Completes only with a non-null path, so null here means the timeout expired.
                resultDeferred.await()
            }

        if (result != null) {
            android.util.Log.d("TelegramClientManager", "preloadVideo: Búfer alcanzado exitosamente para fileId $fileId en $result")
            return Result.success(result)
        } else {
            // En caso de timeout, verificamos si el archivo local ya es utilizable
            val finalPath = getLocalFilePath(fileId)
            // This fallback checks the real file length against a fixed 512 KiB, not against
            // minBytes.
            if (finalPath != null && File(finalPath).exists() && File(finalPath).length() >= 512 * 1024L) {
                android.util.Log.w("TelegramClientManager", "preloadVideo: Timeout pero archivo local utilizable: $finalPath (${File(finalPath).length()} bytes)")
                return Result.success(finalPath)
            }
            android.util.Log.e("TelegramClientManager", "preloadVideo: Timeout agotado para fileId $fileId")
            return Result.failure(Exception("Tiempo de espera agotado al preparar el búfer de Telegram."))
        }
    } finally {
        // Runs on every exit, including cancellation, so the listener is never left registered.
        removeUpdateListener(updateListener)
    }
}
