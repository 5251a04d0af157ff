package com.melritix.flipegramtv.data.stream

import android.util.Log

import com.melritix.flipegramtv.data.telegram.TelegramClientManager

import fi.iki.elonen.NanoHTTPD

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.SocketException
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

import org.drinkless.tdlib.TdApi

/**
 * Servidor HTTP local (127.0.0.1) que transmite archivos de Telegram mientras TDLib
 * los descarga de forma progresiva.
 */
class LocalStreamingServer(
    port: Int = DEFAULT_PORT,
    private val clientManager: TelegramClientManager
) : NanoHTTPD("127.0.0.1", port) {

    companion object {
        private const val TAG = "LocalStreamingServer"
        const val DEFAULT_PORT = 8080
        const val PROACTIVE_CUSHION_BYTES = 45L * 1024 * 1024
    }

    private val activeStreams: MutableSet<ProgressiveChunkInputStream> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    private fun detectMimeType(fileName: String, localPath: String, file: File): String {
        val name = fileName.lowercase()
        val path = localPath.lowercase()

        if (name.endsWith(".avi") || path.endsWith(".avi")) {
            return "video/x-msvideo"
        }
        if (name.endsWith(".mkv") || path.endsWith(".mkv")) {
            return "video/x-matroska"
        }
        if (name.endsWith(".mp4") || path.endsWith(".mp4") || name.endsWith(".m4v") || path.endsWith(".m4v")) {
            return "video/mp4"
        }
        if (name.endsWith(".webm") || path.endsWith(".webm")) {
            return "video/webm"
        }
        if (name.endsWith(".mov") || path.endsWith(".mov")) {
            return "video/quicktime"
        }
        if (name.endsWith(".ts") || path.endsWith(".ts") || name.endsWith(".m2ts") || path.endsWith(".m2ts")) {
            return "video/mp2t"
        }
        if (name.endsWith(".flv") || path.endsWith(".flv")) {
            return "video/x-flv"
        }
        if (name.endsWith(".wmv") || path.endsWith(".wmv") || name.endsWith(".asf") || path.endsWith(".asf")) {
            return "video/x-ms-wmv"
        }
        if (name.endsWith(".mpg") || path.endsWith(".mpg") || name.endsWith(".mpeg") || path.endsWith(".mpeg") ||
            name.endsWith(".vob") || path.endsWith(".vob")
        ) {
            return "video/mpeg"
        }

        // Fallback: inspect file header magic bytes to reliably detect real formats
        if (file.exists() && file.length() >= 12) {
            try {
                file.inputStream().use { fis ->
                    val header = ByteArray(12)
                    val readBytes = fis.read(header)
                    if (readBytes >= 4) {
                        val val0 = header[0].toInt() and 0xFF
                        val val1 = header[1].toInt() and 0xFF
                        val val2 = header[2].toInt() and 0xFF
                        val val3 = header[3].toInt() and 0xFF
                        if (val0 == 0x1A && val1 == 0x45 && val2 == 0xDF && val3 == 0xA3) {
                            return "video/x-matroska"
                        }
                    }
                    if (readBytes >= 8) {
                        val b4 = header[4].toInt().toChar()
                        val b5 = header[5].toInt().toChar()
                        val b6 = header[6].toInt().toChar()
                        val b7 = header[7].toInt().toChar()
                        if (b4 == 'f' && b5 == 't' && b6 == 'y' && b7 == 'p') {
                            return "video/mp4"
                        }
                    }
                    if (readBytes >= 12) {
                        val b0 = header[0].toInt().toChar()
                        val b1 = header[1].toInt().toChar()
                        val b2 = header[2].toInt().toChar()
                        val b3 = header[3].toInt().toChar()
                        val b8 = header[8].toInt().toChar()
                        val b9 = header[9].toInt().toChar()
                        val b10 = header[10].toInt().toChar()
                        val b11 = header[11].toInt().toChar()
                        if (b0 == 'R' && b1 == 'I' && b2 == 'F' && b3 == 'F' && b8 == 'A' && b9 == 'V' && b10 == 'I' && b11 == ' ') {
                            return "video/x-msvideo"
                        }
                    }
                    if (readBytes >= 3) {
                        val b0 = header[0].toInt().toChar()
                        val b1 = header[1].toInt().toChar()
                        val b2 = header[2].toInt().toChar()
                        if (b0 == 'F' && b1 == 'L' && b2 == 'V') {
                            return "video/x-flv"
                        }
                    }
                    if (readBytes >= 1) {
                        val b0 = header[0].toInt() and 0xFF
                        if (b0 == 0x47) {
                            return "video/mp2t"
                        }
                    }
                }
            } catch (e: Exception) {
                // Ignore IO errors, fall through to default
            }
        }

        return "video/x-matroska" // default fallback
    }

    override fun serve(session: IHTTPSession): Response {
        try {
            return handleServe(session)
        } catch (e: SocketException) {
            Log.w(TAG, "SocketException durante streaming (conexión cerrada por ExoPlayer/VLC): ${e.message}")
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                ""
            )
        } catch (e: IOException) {
            val msg = e.message ?: ""
            if (msg.contains("Broken pipe", ignoreCase = true) ||
                msg.contains("Connection reset", ignoreCase = true) ||
                msg.contains("Socket closed", ignoreCase = true)
            ) {
                Log.w(TAG, "Conexión interrumpida de forma esperada por el reproductor: $msg")
            } else {
                Log.w(TAG, "IOException en streaming: $msg")
            }
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                ""
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error general en serve: ${e.message}", e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                ""
            )
        }
    }

    private fun handleServe(session: IHTTPSession): Response {
        val uri: String = session.uri
        val params = session.parameters

        if (!uri.startsWith("/stream") && !uri.startsWith("/video")) {
            return newFixedLengthResponse(
                Response.Status.NOT_FOUND,
                "text/plain",
                "Endpoint desconocido: $uri"
            )
        }

        // Extraer ID de archivo de parámetros GET (?file_id=X) o del path (/video/X)
        val fileIdParam = params["file_id"]?.firstOrNull()?.toIntOrNull()
            ?: uri.substringAfterLast("/").toIntOrNull()

        if (fileIdParam == null) {
            return newFixedLengthResponse(
                Response.Status.BAD_REQUEST,
                "text/plain",
                "Parámetro 'file_id' faltante o inválido"
            )
        }

        var fileSize = params["size"]?.firstOrNull()?.toLongOrNull() ?: 0L
        val fileName = params["name"]?.firstOrNull() ?: ""

        var localPath = clientManager.getLocalFilePath(fileIdParam)

        // Obtener posible tamaño actualizado de TDLib SIN bloquear realizando una petición síncrona
        val cachedFile = clientManager.getFileDownloadMap()[fileIdParam]
        if (cachedFile != null) {
            val actualSize = if (cachedFile.size > 0) cachedFile.size.toLong() else cachedFile.expectedSize.toLong()
            if (actualSize > fileSize) {
                fileSize = actualSize 
            }
            if (localPath == null) {
                val path = cachedFile.local.path
                if (path.isNotEmpty()) {
                    localPath = path
                }
            }
        }

        // Si no conocemos el tamaño del archivo (o si falta la ruta), realizamos una llamada síncrona CON TIMEOUT
        if (localPath == null || fileSize <= 0) {
            val latch = CountDownLatch(1)
            var fetchedSize = 0L
            var fetchedPath: String? = null
            clientManager.getClient()?.send(TdApi.GetFile(fileIdParam)) { obj ->
                if (obj is TdApi.File) {
                    fetchedSize = if (obj.size > 0) obj.size.toLong() else obj.expectedSize.toLong()
                    if (obj.local.path.isNotEmpty()) {
                        fetchedPath = obj.local.path
                    }
                }
                latch.countDown()
            }
            try {
                // Esperar máximo 2 segundos por la respuesta de TDLib
                if (latch.await(2, TimeUnit.SECONDS)) {
                    if (fetchedSize > fileSize) {
                        fileSize = fetchedSize
                    }
                    if (fetchedPath != null) {
                        localPath = fetchedPath
                    }
                }
            } catch (e: Exception) {
            }
        }

        // Recargar la ruta local si ha cambiado o se ha autoasignado tras la espera síncrona
        if (localPath == null) {
            localPath = clientManager.getLocalFilePath(fileIdParam)
        }

        // Si tras dos intentos seguimos sin ruta física asignada, significa que TDLib no ha alocado el archivo físico.
        // Iniciamos una descarga particular de los primeros 1MB de bytes para que asigne la ruta
        // y VLC/Exoplayer no reciban un Stream vacío.
        if (localPath == null) {
            var retries = 0
            while (localPath == null && retries < 25) { // Esperar hasta ~2.5s
                clientManager.downloadChunk(fileIdParam, 0L, 1024 * 1024L, priority = 32)
                Thread.sleep(100)
                localPath = clientManager.getLocalFilePath(fileIdParam)
                retries++
            }
        }

        val finalLocalPath = localPath
        if (finalLocalPath == null) {
            Log.e(TAG, "TDLib no asignó ruta para fileId: $fileIdParam")
            return newFixedLengthResponse(
                Response.Status.SERVICE_UNAVAILABLE,
                "text/plain",
                "Preparando archivo..."
            )
        }

        val file = File(finalLocalPath)

        // Esperar hasta que el archivo tenga un tamaño mínimo físico real (32KB) para que NanoHTTPD no dé Content-Length: 0
        var waitCount = 0
        while ((!file.exists() || file.length() < 32768L) && waitCount < 40) {
            // Lanzamos la descarga directa del primer 1MB desde el byte 0.
            clientManager.downloadChunk(fileIdParam, 0L, 1024 * 1024L, priority = 32)
            Thread.sleep(100)
            waitCount++
        }

        val actualLength = if (file.exists()) file.length() else 0L
        fileSize = max(fileSize, actualLength)

        val mimeType = detectMimeType(fileName, finalLocalPath, file)
        var start: Long = 0
        var end: Long = fileSize - 1

        // Analizar cabecera Range de ExoPlayer/VLC
        val rangeHeader = session.headers["range"]
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            val rangeVal = rangeHeader.substring(6).trim()
            val ranges = rangeVal.split("-")
            if (ranges[0].isEmpty() && ranges.size > 1 && ranges[1].isNotEmpty()) {
                start = max(0L, fileSize - (ranges[1].toLongOrNull() ?: 0L))
            } else {
                start = ranges[0].toLongOrNull() ?: 0L
                if (ranges.size > 1 && ranges[1].isNotEmpty()) {
                    end = min(ranges[1].toLongOrNull() ?: (fileSize - 1), fileSize - 1)
                }
            }
            
            // Validación del rango solicitado (416 Range Not Satisfiable)
            if (start >= fileSize || start > end || start < 0) {
                val res = newFixedLengthResponse(
                    Response.Status.RANGE_NOT_SATISFIABLE,
                    "text/plain",
                    ""
                )
                res.addHeader("Content-Range", "bytes */$fileSize")
                res.addHeader("Accept-Ranges", "bytes")
                return res
            }
        }

        val contentLength = max(0L, end - start + 1)

        Log.d(TAG, "Streaming fileId: $fileIdParam, Range: $start-$end ($contentLength bytes), Total: $fileSize, Mime: $mimeType")

        val actualDownloaded = if (file.exists()) file.length() else 0L
        
        // Detección de sonda de cierre (Probe)
        val downloadedPrefix = clientManager.getFileDownloadMap()[fileIdParam]?.local?.downloadedPrefixSize ?: 0L
        val threshold = 40L * 1024 * 1024
        val isEndSniff = fileSize > 0 && start >= (fileSize - threshold) && contentLength <= threshold

        val isFastForward = !isEndSniff && start > (downloadedPrefix + 2 * 1024 * 1024L)
        val isFullyCompletedFile = (clientManager.getFileDownloadMap()[fileIdParam]?.local?.isDownloadingCompleted == true) || 
                                   (fileSize > 0L && downloadedPrefix >= fileSize)

        if (isFullyCompletedFile) {
            // Archivo completamente descargado, no se requiere invocación IPC adicional
        } else if (isEndSniff) {
            // Probe de final (metadatos MP4/MKV remotos): asegurar al menos 4MB o lo solicitado
            val requiredProbe = maxOf(contentLength, 4 * 1024 * 1024L)
            Log.d(TAG, "End metadata probe detectado para fileId: $fileIdParam, offset: $start, probeLength: $requiredProbe")
            clientManager.downloadChunk(fileIdParam, start, requiredProbe, priority = 32)
        } else if (isFastForward) {
            // Seek hacia delante más allá de lo descargado:
            // solicitamos la descarga hasta el final (limit = 0) directamente desde la posición start (offset = start).
            Log.i(TAG, "Forward seek detectado para fileId: $fileIdParam hacia offset: $start. Priorizando descarga continua desde offset.")
            clientManager.downloadChunk(fileIdParam, start, 0L, priority = 32)
        } else {
            val safeStart = if (start < downloadedPrefix) 0L else start
            // En red/stream corriente: solicitar descarga continua desde el principio de ventana (o offset) hasta el final (limit = 0).
            clientManager.downloadChunk(fileIdParam, safeStart, 0L, priority = 32)
        }

        val totalSize = fileSize
        try {
            val inputStream = ProgressiveChunkInputStream(
                fileObj = file,
                startPos = start,
                endPos = end,
                isCompletedSupplier = {
                    val f = clientManager.getFileDownloadMap()[fileIdParam]
                    (f?.local?.isDownloadingCompleted == true) || 
                    (totalSize > 0L && (f?.local?.downloadedPrefixSize ?: 0L) >= totalSize)
                },
                fileId = fileIdParam,
                clientManager = clientManager,
                isEndMetadataProbe = isEndSniff
            )
            activeStreams.add(inputStream)

            return if (rangeHeader != null) {
                val res = newFixedLengthResponse(
                    Response.Status.PARTIAL_CONTENT,
                    mimeType,
                    inputStream,
                    contentLength
                )
                res.addHeader("Content-Range", "bytes $start-$end/$totalSize")
                res.addHeader("Accept-Ranges", "bytes")
                res
            } else {
                val res = newFixedLengthResponse(
                    Response.Status.OK,
                    mimeType,
                    inputStream,
                    totalSize
                )
                res.addHeader("Accept-Ranges", "bytes")
                res
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error preparando streaming para fileId $fileIdParam: ${e.message}", e)
            return newFixedLengthResponse(
                Response.Status.INTERNAL_ERROR,
                "text/plain",
                e.message ?: "Error interno de streaming"
            )
        }
    }

    /**
     * Clase auxiliar que lee datos fragmentadamente de un archivo en descarga de TDLib
     * realizando polling dinámico y bloqueándose (BLOCKING YIELD) si el cliente
     * intenta leer más allá de lo ya descargado localmente.
     */
    inner class ProgressiveChunkInputStream(
        private val fileObj: File,
        private val startPos: Long,
        private val endPos: Long,
        private val isCompletedSupplier: () -> Boolean,
        val fileId: Int,
        private val clientManager: TelegramClientManager,
        private val isEndMetadataProbe: Boolean
    ) : InputStream() {
        @Volatile
        var isAborted: Boolean = false
            private set
        private var currentPos: Long = startPos
        private var raf: RandomAccessFile
        private var lastProactiveDownloadTime: Long = 0L
        private var currentFile: File = fileObj
        
        private var memoryBuffer: ByteArray? = null
        private var memoryBufferLength = 0
        private var memoryBufferOffset = 0

        init {
            raf = RandomAccessFile(currentFile, "r")
        }

        private fun ensureValidFileAndRaf() {
            if (isAborted) return
            
            // 1. Detectar si TDLib completó el archivo o movió la ruta
            val newPath = clientManager.getLocalFilePath(fileId)
            if (newPath != null && newPath != currentFile.absolutePath && File(newPath).exists()) {
                Log.i(TAG, "TDLib completó o movió el archivo a $newPath. Actualizando descriptor de lectura.")
                synchronized(this) {
                    try { raf.close() } catch (e: Exception) {}
                    currentFile = File(newPath)
                    raf = RandomAccessFile(currentFile, "r")
                }
            } else if (!currentFile.exists()) {
                // 2. Si el archivo ya no existe físicamente en la ruta local (por ejemplo, se borró, purgó o reubicó), 
                // volvemos a pedir la ruta real a TdLib para descubrir dónde se alojó de nuevo.
                val refreshPath = clientManager.refreshAndGetLocalFilePath(fileId)
                if (refreshPath != null) {
                    val recFile = File(refreshPath)
                    if (recFile.exists()) {
                        Log.i(TAG, "Descriptor recuperado dinámicamente tras reubicación de TDLib a $refreshPath")
                        synchronized(this) {
                            try { raf.close() } catch (e: Exception) {}
                            currentFile = recFile
                            raf = RandomAccessFile(currentFile, "r")
                        }
                    }
                }
            }
        }

        private fun internalRead(b: ByteArray, off: Int, len: Int): Int {
            if (isAborted) return -1
            if (currentPos > endPos) return -1

            val maxLen = (endPos - currentPos + 1).coerceAtMost(len.toLong()).toInt()
            if (maxLen <= 0) return -1

            val memBuf = memoryBuffer
            if (memBuf != null && memoryBufferOffset < memoryBufferLength) {
                val available = memoryBufferLength - memoryBufferOffset
                val count = minOf(maxLen, available)
                System.arraycopy(memBuf, memoryBufferOffset, b, off, count)
                memoryBufferOffset += count
                currentPos += count.toLong()
                
                if (memoryBufferOffset >= memoryBufferLength) {
                    memoryBuffer = null
                }
                return count
            }
            memoryBuffer = null

            ensureValidFileAndRaf()

            if (isCompletedSupplier()) {
                // Archivo completado en disco nativo (sin IPC)
                val read = synchronized(this) {
                    raf.seek(currentPos)
                    raf.read(b, off, maxLen)
                }
                if (read > 0) currentPos += read
                return read
            }

            // Grado de sincronización a archivo físico en TDLib
            val currentFileObj = clientManager.getFileDownloadMap()[fileId]
            val downloadOffset = currentFileObj?.local?.downloadOffset ?: 0L
            val downloadedPrefix = currentFileObj?.local?.downloadedPrefixSize ?: 0L
            val downloadedEnd = downloadOffset + downloadedPrefix
            
            if (currentPos >= downloadOffset && currentPos < downloadedEnd) {
                val availableKnown = downloadedEnd - currentPos
                
                // Disparar descarga proactiva desde offset 0 cuando quedan menos de 45MB de colchón
                if (availableKnown < PROACTIVE_CUSHION_BYTES) {
                    val now = System.currentTimeMillis()
                    if (now - lastProactiveDownloadTime > 3000L) {
                        lastProactiveDownloadTime = now
                        val updatedFile = clientManager.getFileDownloadMap()[fileId]
                        val isNotCompleted = updatedFile?.local?.isDownloadingCompleted != true
                        val isNotActive = updatedFile?.local?.isDownloadingActive != true
                        if (isNotCompleted && isNotActive) {
                            clientManager.downloadChunk(fileId, 0L, 0L, priority = 32)
                        }
                    }
                }
                
                // Leer los bytes reales que están en buffer local!
                val available = min(maxLen.toLong(), availableKnown).toInt()
                val read = synchronized(this) {
                    raf.seek(currentPos)
                    raf.read(b, off, available)
                }
                if (read > 0) currentPos += read
                return read
            }

            // Sonda de metadatos al final del archivo (end sniff):
            // esperar con polling a que TDLib entregue los bytes solicitados.
            if (isEndMetadataProbe) {
                val pollMs = 150L
                val waitTimeoutMs = 7500L
                val targetSize = maxLen.coerceIn(1, 1024 * 1024).toLong()
                // Solicitamos a TDLib al menos 4MB desde la posición actual
                val probeSize = maxOf(targetSize, 4 * 1024 * 1024L)
                
                var waitCount = 0
                val maxWaits = (waitTimeoutMs / pollMs).toInt()
                while (waitCount < maxWaits) {
                    if (isAborted) return -1
                    val diskBytes = clientManager.readFilePart(fileId, currentPos, targetSize, partLimitMs = pollMs)
                    if (diskBytes != null && diskBytes.isNotEmpty()) {
                        System.arraycopy(diskBytes, 0, b, off, diskBytes.size)
                        currentPos += diskBytes.size
                        return diskBytes.size
                    }
                    
                    // Re-disparar descarga si fue limpiada por TDLib o abortada
                    val currentCheck = clientManager.getFileDownloadMap()[fileId]
                    val local = currentCheck?.local
                    if (local?.isDownloadingActive != true && local?.isDownloadingCompleted != true) {
                        clientManager.downloadChunk(fileId, currentPos, probeSize, priority = 32)
                    }
                    
                    Thread.sleep(100)
                    waitCount++
                }
                
                Log.w(TAG, "isEndMetadataProbe: timeout esperando metadatos lejanos en offset $currentPos para fileId $fileId. Retornando EOF seguro (-1).")
                return -1
            }

            // Si la descarga de TDLib ya pasó por aquí pero ya completó o se detuvo (offset insuficiente en prefix),
            // leer los bytes directamente del cache persistente de TDLib si están en caché (incluso para descargas truncadas por error).
            val cachedBytes = clientManager.getDownloadedPrefixSize(fileId, currentPos)
            if (cachedBytes > 0L) {
                val availableBytes = minOf(maxLen.toLong(), cachedBytes).toInt()
                val read = synchronized(this) {
                    raf.seek(currentPos)
                    raf.read(b, off, availableBytes)
                }
                if (read > 0) {
                    currentPos += read
                    return read
                }
            }

            // DESCARGA CON YIELD (BLOCKING POLL CON DOWNLOAD ACTIVE CHECK)
            val pollIntervalMs = 100L
            val maxWaitTimeMs = 18000L // 18 segundos max
            var waitCount = 0
            val maxWaits = (maxWaitTimeMs / pollIntervalMs).toInt()
            val targetSize = maxLen.toLong()
            val partLimit = minOf(targetSize, 1024L * 1024L) // Máximo 1MB por lectura

            while (waitCount < maxWaits) {
                if (isCompletedSupplier()) {
                    break
                }
                if (isAborted) return -1
                
                // Refrescar descriptor por si el archivo ha sido purgado o se ha completado la transición a downloads
                ensureValidFileAndRaf()

                if (isCompletedSupplier()) {
                    val read = synchronized(this) {
                        raf.seek(currentPos)
                        raf.read(b, off, maxLen)
                    }
                    if (read > 0) {
                        currentPos += read
                        return read
                    }
                }
                
                // Prefijo descargado más reciente reportado por TDLib
                val freshLocal = clientManager.getFileDownloadMap()[fileId]?.local
                val freshOffset = freshLocal?.downloadOffset ?: 0L
                val freshLocalPrefix = freshOffset + (freshLocal?.downloadedPrefixSize ?: 0L)
                
                // Si justo ahora TDLib sirvió los bytes solicitados en este milisegundo, leerlos y salir
                if (currentPos >= freshOffset && currentPos < freshLocalPrefix) {
                    val available = min(maxLen.toLong(), freshLocalPrefix - currentPos).toInt()
                    val read = synchronized(this) {
                        raf.seek(currentPos)
                        raf.read(b, off, available)
                    }
                    if (read > 0) {
                        currentPos += read
                        return read
                    }
                }

                // Consultar a TDLib cuántos bytes contiguos hay descargados desde currentPos
                val updatedPrefix = clientManager.getDownloadedPrefixSize(fileId, currentPos)
                if (updatedPrefix > 0L) {
                    val available = min(maxLen.toLong(), updatedPrefix).toInt()
                    val read = synchronized(this) {
                        raf.seek(currentPos)
                        raf.read(b, off, available)
                    }
                    if (read > 0) {
                        currentPos += read
                        return read
                    }
                }
                
                val result = clientManager.readFilePart(fileId, currentPos, partLimit, partLimitMs = 150L)
                if (result != null && result.isNotEmpty()) {
                    val copyLen = minOf(maxLen, result.size)
                    System.arraycopy(result, 0, b, off, copyLen)
                    currentPos += copyLen
                    if (result.size > copyLen) {
                        memoryBuffer = result
                        memoryBufferOffset = copyLen
                        memoryBufferLength = result.size
                    }
                    return copyLen
                }
                
                // Si la descarga no está completa y está inactiva (o cada 40 iteraciones aunque esté activa),
                // volver a pedirla a TDLib.
                val latestFile = clientManager.getFileDownloadMap()[fileId]
                val isActive = latestFile?.local?.isDownloadingActive == true
                val isCompleted = latestFile?.local?.isDownloadingCompleted == true
                
                if (!isCompleted && (!isActive || (waitCount > 0 && waitCount % 40 == 0))) {
                    if (currentPos < freshLocalPrefix) {
                        // Continuación hacia adelante: descarga continua desde el inicio
                        clientManager.downloadChunk(fileId, 0L, 0L, priority = 32)
                    } else {
                        // Seek lejano: invocarlo desde el offset exacto deseado
                        clientManager.downloadChunk(fileId, currentPos, 0L, priority = 32)
                    }
                }
                
                // Ceder 100ms para que TDLib avance en su hilo
                Thread.sleep(pollIntervalMs)
                waitCount++
            }

            // Tras agotar la espera, verificamos si el archivo se completó entretanto antes de rendirse.
            ensureValidFileAndRaf()
            if (!isCompletedSupplier()) {
                // Si el archivo no se completó ni entregó los bytes, lanzamos IOException para que el reproductor reintente.
                throw IOException("Telegram stream timeout esperando bytes en offset $currentPos para fileId $fileId")
            }
            val read = synchronized(this) {
                raf.seek(currentPos)
                raf.read(b, off, maxLen)
            }
            if (read > 0) {
                currentPos += read
                return read
            }
            return -1
        }

        fun abort() {
            isAborted = true
            memoryBuffer = null
            synchronized(this) {
                try { raf.close() } catch (e: Exception) {}
            }
        }

        override fun close() {
            isAborted = true
            activeStreams.remove(this)
            memoryBuffer = null
            synchronized(this) {
                try { raf.close() } catch (e: Exception) {}
            }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (isAborted) return -1
            return try {
                internalRead(b, off, len)
            } catch (e: SocketException) {
                Log.w(TAG, "SocketException en lectura de stream (reproductor desconectado): ${e.message}")
                -1
            } catch (e: IOException) {
                val msg = e.message ?: ""
                if (msg.contains("Broken pipe", ignoreCase = true) ||
                    msg.contains("Connection reset", ignoreCase = true) ||
                    msg.contains("Socket closed", ignoreCase = true)) {
                    Log.w(TAG, "Socket cerrado por el reproductor (seek/pausa): $msg")
                    -1
                } else {
                    Log.w(TAG, "IOException en lectura de stream: $msg (cerrando socket para permitir reintento a ExoPlayer)")
                    throw e
                }
            } catch (e: Exception) {
                Log.w(TAG, "Excepción inesperada en lectura de stream: ${e.message}")
                if (e is InterruptedException) Thread.currentThread().interrupt()
                throw IOException(e)
            }
        }

        override fun read(): Int {
            if (isAborted) return -1
            val buffer = ByteArray(1)
            val res = read(buffer, 0, 1)
            return if (res > 0) buffer[0].toInt() and 0xFF else -1
        }
    }

    /**
     * Interrumpe y cierra de forma inmediata todos los flujos de transmisión activos invocando `abort()` en cada uno.
     * Puedes pasar un `fileId` específico para filtrar, o null para abortar ABSOLUTAMENTE TODOS.
     */
    fun abortActiveStreams(fileId: Int? = null) {
        Log.i(TAG, "abortActiveStreams: abortando flujos activos para fileId=$fileId")
        synchronized(activeStreams) {
            val iterator = activeStreams.iterator()
            while (iterator.hasNext()) {
                val stream = iterator.next()
                if (fileId == null || fileId == 0 || stream.fileId == fileId) {
                    try {
                        stream.abort()
                    } catch (e: Exception) {
                        // Ignorar cualquier excepción en cierre
                    }
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Aborta los flujos activos vinculados al archivo indicado (o todos si es null).
     */
    fun purgeOrphanFragments(fileId: Int? = null) {
        Log.d(TAG, "purgeOrphanFragments: llamado para fileId=$fileId")
        abortActiveStreams(fileId)
    }
}
