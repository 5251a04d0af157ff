/*
 * Serves a registered multipart manifest over HTTP through NanoHTTPD. It reads the manifest id
 * from the query, resolves an optional single Range header against the manifest's total size, and
 * answers HEAD requests with headers only. For other methods it obtains a stream session from
 * MultipartSessionRegistry and wraps it in a MultipartInputStream bounded to the resolved range.
 * The steps run in a fixed order: manifest lookup, range resolution, the HEAD short-circuit, and
 * only then session creation, so a HEAD request never creates a session. The Context overload only
 * chooses a cache subdirectory and delegates.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Method
import fi.iki.elonen.NanoHTTPD.Response
import java.io.ByteArrayInputStream
import java.io.File
import kotlin.math.max

/**
 * Handler de peticiones HTTP para multiparte virtual de v2.
 */
object MultipartHttpHandler {
    private const val TAG = "MultipartHttpHandler"

    /**
     * Maneja una petición HTTP desde NanoHTTPD en modo multiparte.
     */
    fun handleServe(
        session: IHTTPSession,
        cacheDir: File,
        defaultSegmentSize: Long = 8L * 1024 * 1024L,
        onPartAdvance: ((Int, Int) -> Unit)? = null,
        onPartProgress: ((Int, Int) -> Unit)? = null,
        fetcherFactory: (MultipartManifest) -> TelegramPartRangeFetcher
    ): Response {
        // Only the first manifest_id value is used, and a missing, empty or whitespace-only id
        // returns 400 before the registry is consulted.
        val manifestIdList = session.parameters["manifest_id"]
        val manifestId = manifestIdList?.firstOrNull()
        if (manifestId.isNullOrBlank()) {
            return NanoHTTPD.newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                "text/plain",
                "Parámetro 'manifest_id' requerido"
            )
        }

        // A null from the registry means the id is unknown to it and is answered with 404.
        val manifest = MultipartSessionRegistry.getManifest(manifestId)
        if (manifest == null) {
            return NanoHTTPD.newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "Manifiesto multiparte no registrado o expirado: $manifestId"
            )
        }

        val totalSize = manifest.totalSizeBytes
        // A "name" query parameter overrides the manifest's file name, and that name is used only
        // to pick the MIME type.
        val originalFileName = session.parameters["name"]?.firstOrNull() ?: manifest.originalFileName
        val mime = detectMimeType(originalFileName)

        val rangeHeader = session.headers["range"]
        var startPos = 0L
        // Without a Range header starting with "bytes=", the whole file from 0 to totalSize-1 is
        // served.
        var endPos = totalSize - 1L

        // Parsear la cabecera Range de la petición
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            // Strips the six characters of "bytes=", leaving for example "200-499" or "-500".
            val value = rangeHeader.substring(6).trim()
            if (value.startsWith("-")) {
                // Rango en sufijo '-500': el cliente pide los últimos 500 bytes del archivo
                val suffixBytes = value.substring(1).trim().toLongOrNull() ?: -1L
                if (suffixBytes <= 0L) {
                    return rangeNotSatisfiable(totalSize)
                }
                startPos = max(0L, totalSize - suffixBytes)
                endPos = totalSize - 1L
            } else {
                val rangeParts = value.split("-")
                // An unparsable start falls back to 0. A missing or unparsable end means the last
                // byte, so "bytes=200-" on 1000 bytes gives 200..999.
                startPos = rangeParts[0].trim().toLongOrNull() ?: 0L
                endPos = if (rangeParts.size > 1 && rangeParts[1].trim().isNotBlank()) {
                    rangeParts[1].trim().toLongOrNull() ?: (totalSize - 1L)
                } else {
                    totalSize - 1L
                }
            }

            // Ajustar límites para evitar errores de solicitud fuera de rango
            if (endPos > totalSize - 1L) {
                // An end past the file is clamped: "900-2000" on 1000 bytes becomes 900..999.
                endPos = totalSize - 1L
            }

            // These checks run after clamping. A start at or past the end of the file, a start
            // after the end, or a negative start gets 416.
            if (startPos >= totalSize || startPos > endPos || startPos < 0L) {
                return rangeNotSatisfiable(totalSize)
            }
        } else {
            endPos = totalSize - 1L
        }


        // The bounds are inclusive, so 500..999 gives 500 bytes.
        val contentLength = endPos - startPos + 1L

        try {
            // The size in MB uses integer division, so anything under 1 MiB logs as 0.
            Log.i(TAG, "Petición HTTP ${session.method} Range: bytes=$startPos-$endPos ($contentLength bytes) | Total: ${totalSize / (1024 * 1024)} MB | Manifest: $manifestId")
        } catch (e: Exception) {
            // Un fallo al registrar no debe impedir servir la petición
        }

        // --- RESPONSE HEAD (HEAD Request) ---
        if (session.method == Method.HEAD) {
            // HEAD returns the same status and length headers a GET would, but with an empty body.
            val emptyStream = ByteArrayInputStream(ByteArray(0))
            val headResponse = if (rangeHeader != null) {
                NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, emptyStream, contentLength).apply {
                    addHeader("Content-Range", "bytes $startPos-$endPos/$totalSize")
                    addHeader("Content-Length", contentLength.toString())
                    addHeader("Accept-Ranges", "bytes")
                    addHeader("Connection", "keep-alive")
                }
            } else {
                NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, emptyStream, totalSize).apply {
                    addHeader("Content-Length", totalSize.toString())
                    addHeader("Accept-Ranges", "bytes")
                    addHeader("Connection", "keep-alive")
                }
            }
            return headResponse
        }

        // --- RESPONSE GET (PARCIAL O TOTAL) ---
        val streamSession = MultipartSessionRegistry.getOrCreateSession(
            manifestId = manifestId,
            cacheDirectory = cacheDir,
            maxBytes = defaultSegmentSize,
            onAccessIntent = onPartAdvance,
            onPlaybackProgress = onPartProgress,
            defaultFetcherFactory = fetcherFactory
        ) ?: return NanoHTTPD.newFixedLengthResponse(
            Response.Status.INTERNAL_ERROR,
            "text/plain",
            "No se pudo inicializar la sesión multiparte"
        )

        // The registry supplies the session, with defaultSegmentSize as maxBytes, and a null
        // result gave 500 above. The stream reads only startPos..endPos inclusive, so it yields
        // exactly contentLength bytes, matching the fixed length handed to NanoHTTPD.
        val inputStream = MultipartInputStream(
            session = streamSession,
            startPos = startPos,
            endPos = endPos
        )

        // The status depends on whether any Range header is present: with one, 206 plus
        // Content-Range; without one, 200 with the full totalSize length.
        return if (rangeHeader != null) {
            // Respuesta HTTP 206 Partial Content
            NanoHTTPD.newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, inputStream, contentLength).apply {
                addHeader("Content-Range", "bytes $startPos-$endPos/$totalSize")
                addHeader("Content-Length", contentLength.toString())
                addHeader("Accept-Ranges", "bytes")
                addHeader("Connection", "keep-alive")
            }
        } else {
            // Respuesta HTTP 200 OK
            NanoHTTPD.newFixedLengthResponse(Response.Status.OK, mime, inputStream, totalSize).apply {
                addHeader("Content-Length", totalSize.toString())
                addHeader("Accept-Ranges", "bytes")
                addHeader("Connection", "keep-alive")
            }
        }
    }

    /**
     * Maneja una petición multiparte usando la caché de la aplicación como directorio de segmentos.
     */
    fun handleServe(
        session: IHTTPSession,
        context: Context,
        defaultSegmentSize: Long = 8L * 1024 * 1024L,
        onPartAdvance: ((Int, Int) -> Unit)? = null,
        onPartProgress: ((Int, Int) -> Unit)? = null,
        fetcherFactory: (MultipartManifest) -> TelegramPartRangeFetcher
    ): Response {
        // Segments are cached under "stream_v2_multipart_cache" inside the app's cache directory.
        return handleServe(
            session,
            File(context.cacheDir, "stream_v2_multipart_cache"),
            defaultSegmentSize,
            onPartAdvance,
            onPartProgress,
            fetcherFactory
        )
    }

    /**
     * Infiere el MIME type de video en función de la extensión del archivo.
     */
    fun detectMimeType(fileName: String): String {
        // Matching ignores case. Suffix checks run first, then substring checks catch names such
        // as "Clip.MKV.part". Any other name falls back to Matroska.
        val lower = fileName.lowercase()
        return when {
            lower.endsWith(".mp4") || lower.endsWith(".m4v") -> "video/mp4"
            lower.endsWith(".mkv") -> "video/x-matroska"
            lower.endsWith(".avi") -> "video/x-msvideo"
            lower.endsWith(".webm") -> "video/webm"
            lower.endsWith(".mov") -> "video/quicktime"
            lower.endsWith(".ts") || lower.endsWith(".m2ts") -> "video/mp2t"
            lower.endsWith(".flv") -> "video/x-flv"
            lower.endsWith(".wmv") -> "video/x-ms-wmv"
            lower.contains(".avi") -> "video/x-msvideo"
            lower.contains(".mkv") -> "video/x-matroska"
            lower.contains(".mp4") -> "video/mp4"
            else -> "video/x-matroska"
        }
    }

    /**
     * Respuesta 416 de rango no satisfacible.
     */
    private fun rangeNotSatisfiable(totalSize: Long): Response {
        val response = NanoHTTPD.newFixedLengthResponse(
            Response.Status.RANGE_NOT_SATISFIABLE,
            "text/plain",
            ""
        )
        response.addHeader("Content-Range", "bytes */$totalSize")
        response.addHeader("Accept-Ranges", "bytes")
        return response
    }
}
