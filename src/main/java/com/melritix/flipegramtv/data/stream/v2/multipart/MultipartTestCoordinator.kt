package com.melritix.flipegramtv.data.stream.v2.multipart

import java.io.File

/**
 * Coordinador de prueba para el flujo multipart V2.
 *
 * Permite:
 * - Registrar un archivo local como simulación multipart
 * - Generar la URL de prueba del servidor local
 * - Crear un fetcher local para pruebas sin Telegram
 */
object MultipartTestCoordinator {

    /**
     * Construye la URL del servidor local para reproducir un manifest multipart.
     *
     * Ejemplo: http://127.0.0.1:8081/stream_multipart?manifest_id=<id>&name=<nombre>
     */
    fun buildStreamUrl(
        manifest: MultipartManifest,
        port: Int = 8081,
    ): String {
        // URLEncoder applies form encoding, so spaces become '+' and characters like '&' or '=' in
        // the file name cannot break the query string.
        val encodedName = java.net.URLEncoder.encode(manifest.originalFileName, "UTF-8")
        return "http://127.0.0.1:$port/stream_multipart" +
                "?manifest_id=${manifest.manifestId}" +
                "&name=$encodedName"
    }

    /**
     * Crea un [TelegramPartRangeFetcher] que lee desde un archivo local
     * en vez de descargar de Telegram.
     *
     * Útil para pruebas de extremo a extremo sin API calls.
     *
     * @param file Archivo local que simula el contenido multipart.
     * @param manifest Manifest que describe las partes virtuales.
     * @return Fetcher que lee rangos desde el archivo local.
     */
    fun createLocalFilePartFetcher(
        file: File,
        manifest: com.melritix.flipegramtv.data.stream.v2.multipart.MultipartManifest,
    ): TelegramPartRangeFetcher {
        return object : TelegramPartRangeFetcher {
            override suspend fun fetchRange(
                telegramFileId: Int,
                localStartOffset: Long,
                requestedLength: Long,
                bufferOffset: Int,
            ): ByteArray? {
                // Buscar la parte virtual que corresponde a este fileId de Telegram.
                val partInfo = manifest.parts.firstOrNull { it.fileId == telegramFileId }
                    ?: return null

                // Calcular el offset absoluto en el archivo local.
                val globalOffset = partInfo.startGlobalOffset + localStartOffset

                // A read past the end of the file returns null here instead of reaching readFully,
                // which would throw EOFException.
                if (globalOffset + requestedLength > file.length()) return null

                val data = ByteArray(requestedLength.toInt())
                // The file is opened on every call and closed by use, even when seek or readFully
                // throws.
                java.io.RandomAccessFile(file, "r").use { raf ->
                    raf.seek(globalOffset)
                    raf.readFully(data)
                }
                return data
            }
        }
    }

    /**
     * Registra un archivo local como si fuera un conjunto multipart V2.
     *
     * Divide el archivo en N partes virtuales de igual tamaño; la última toma el resto.
     * Útil para simular files de Telegram con múltiples fileIds.
     *
     * @param file Archivo local.
     * @param contentId Identificador de la sesión.
     * @param partCount Número de partes a simular.
     * @return Manifest generado.
     */
    fun registerLocalFileAsMultipart(
        file: File,
        contentId: String,
        partCount: Int = 3,
    ): MultipartManifest {
        // Both checks throw IllegalArgumentException. An empty file is rejected because there is
        // nothing to split.
        require(file.exists() && file.isFile) { "Archivo de prueba no existe: ${file.absolutePath}" }

        val fileSize = file.length()
        require(fileSize > 0) { "Archivo de prueba vacío" }

        // This is integer division. For example, 10 bytes in 3 parts gives chunkSize 3 and part
        // sizes 3, 3, 4. A partCount of 0 throws ArithmeticException.
        val chunkSize = fileSize / partCount
        val rawParts = (0 until partCount).map { i ->
            val partSize = if (i == partCount - 1) {
                fileSize - chunkSize * (partCount - 1) // Última parte toma el resto
            } else {
                chunkSize
            }
            // The fileIds must differ between parts, since the local fetcher takes the first part
            // whose fileId matches.
            RawPartInput(
                partIndex = i,
                fileId = 9000 + i, // Fake fileIds
                fileName = "${file.name}.${(i + 1).toString().padStart(3, '0')}",
                partSizeBytes = partSize,
            )
        }

        val result = MultipartManifest.buildAndValidate(
            manifestId = contentId,
            originalFileName = file.name,
            inputs = rawParts,
            expectedSize = fileSize,
        )

        // An Invalid result makes this cast throw ClassCastException, so a rejected split is never
        // registered.
        val manifest = (result as MultipartValidationResult.Valid).manifest
        MultipartSessionRegistry.registerManifest(manifest)
        return manifest
    }
}
