/*
 * Turns a Media3 playback failure into a ClassifiedPlaybackError that carries a category, a
 * Spanish title and description, whether an external player is offered, and a short root-cause
 * tag. It also provides a small helper that formats a duration. Classification flattens the
 * exception's cause chain into one text blob, then runs ordered keyword and error-code checks:
 * broken link, full storage, format or codec, premature EOF, timeout, network or HTTP, unspecified
 * I/O, and finally a generic fallback. The first branch that matches returns, so changing the
 * order changes results. Neither function keeps any state between calls.
 */
package com.melritix.flipegramtv.ui.player

import androidx.media3.common.PlaybackException

/**
 * A stateless singleton, so both functions can be called from any thread without setup.
 */
object PlaybackErrorClassifier {

    /**
     * Utility function to format durations in milliseconds to HH:MM:SS or MM:SS strings.
     */
    fun formatDuration(durationMs: Long): String {
        // Negative inputs are clamped to zero, and integer division drops partial seconds; for
        // example, 3725999 ms becomes 3725 s.
        val totalSeconds = ((if (durationMs < 0) 0L else durationMs) / 1000).toInt()
        // Continuing the example, 3725 % 60 gives 5 seconds.
        val seconds = totalSeconds % 60
        // (3725 / 60) % 60 gives 2 minutes, so the minutes stay in the 0..59 range once hours are
        // split off.
        val minutes = (totalSeconds / 60) % 60
        // Hours are not wrapped at 24, so a 100-hour value prints as 100:00:00. The example yields
        // 1 hour, which formats as "1:02:05".
        val hours = totalSeconds / 3600
        
        // With zero hours the short form is used; for example, 65000 ms gives "01:05", with
        // minutes zero-padded to two digits.
        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }

    /**
     * Categorización avanzada y traducida por cadena causal.
     * Analiza el mensaje, los tipos de excepción, el rastro (StackTrace) y las causas recursivas.
     */
    fun classify(error: PlaybackException, streamUrl: String?): ClassifiedPlaybackError {
        // Gather the cause chain (at most 10 entries)
        val causes = mutableListOf<Throwable>()
        // The walk starts at the exception itself, so it is always the first entry, followed by
        // each cause in turn.
        var current: Throwable? = error
        var iterations = 0
        // The cap of 10 bounds the loop even if a cause chain loops back on itself.
        while (current != null && iterations < 10) {
            causes.add(current)
            current = current.cause
            iterations++
        }
        
        // Messages are joined with spaces, and null messages add nothing. Case is kept here, which
        // only matters for the later "404" test.
        val causeMessages = causes.joinToString(" ") { it.message ?: "" }
        // stackTraceToString already prints the nested "Caused by" sections, so text repeats
        // across entries. Case is kept so that class names such as "MatroskaExtractor" can be
        // matched exactly.
        val causeStacks = causes.joinToString(" ") { it.stackTraceToString() }
        // Everything is lowercased so keyword tests ignore case. For example, the code name
        // "ERROR_CODE_IO_FILE_NOT_FOUND" becomes "error_code_io_file_not_found", which the
        // "file_not_found" test in the broken-link check matches.
        val fullDiagnostics = "${error.errorCodeName} $causeMessages $causeStacks".lowercase()

        // 1. Problemas de red / sockets recuperables
        val isNetwork = fullDiagnostics.contains("socket closed") ||
                        fullDiagnostics.contains("connection reset") ||
                        fullDiagnostics.contains("broken pipe") ||
                        fullDiagnostics.contains("sockettimeoutexception") ||
                        fullDiagnostics.contains("connectexception") ||
                        fullDiagnostics.contains("connection refused") ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                        error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT

        // 2. ¿Enlace roto, eliminado, expirado o no encontrado (HTTP 404 / Local Server Errors)?
        if (!isNetwork && (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND ||
            causeMessages.contains("404") ||
            fullDiagnostics.contains("file_not_found") ||
            fullDiagnostics.contains("file_reference_expired") ||
            fullDiagnostics.contains("message_not_found") ||
            fullDiagnostics.contains("behindlivewindow") ||
            fullDiagnostics.contains("eliminado") ||
            fullDiagnostics.contains("no disponible"))) {
            // No external player is offered: the file itself is gone, so no other player can read
            // this stream.
            return ClassifiedPlaybackError(
                type = PlaybackErrorType.BROKEN_LINK,
                title = "Contenido no disponible",
                description = "Este contenido ya no está disponible en el canal de Telegram o fue eliminado. Se ha retirado de tu lista.",
                canOpenInExternalPlayer = false,
                rootCauseSummary = "BrokenLink_404"
            )
        }

        // 3. ¿Está completamente lleno el almacenamiento en la TV?
        if (fullDiagnostics.contains("enospc") || 
            fullDiagnostics.contains("no space left") || 
            fullDiagnostics.contains("almacenamiento") || 
            fullDiagnostics.contains("espacio")) {
            // Only the broken-link branch is guarded by isNetwork. A socket failure whose text
            // also contains "no space left" is therefore reported as full storage, and the format
            // checks below likewise ignore isNetwork. Neither full storage nor a broken link
            // offers an external player.
            return ClassifiedPlaybackError(
                type = PlaybackErrorType.STORAGE_FULL,
                title = "Almacenamiento casi lleno en tu TV",
                description = "Tu dispositivo se ha quedado sin espacio de almacenamiento para la memoria intermedia de reproducción. Libera espacio para continuar.",
                canOpenInExternalPlayer = false,
                rootCauseSummary = "StorageFull"
            )
        }

        // 4. Identificar problemas con extensiones MKV (Varint) o contenedores/formatos complejos (AVI)
        val isMatroskaError = fullDiagnostics.contains("varint") || 
                              fullDiagnostics.contains("no valid varint") || 
                              fullDiagnostics.contains("ebml") ||
                              fullDiagnostics.contains("matroska") ||
                              fullDiagnostics.contains("invalid element id") ||
                              causeStacks.contains("MatroskaExtractor") ||
                              causeStacks.contains("EbmlReader") ||
                              causeStacks.contains("VarintReader")

        // An ArrayIndexOutOfBoundsException counts as an AVI fault only when ".avi" appears in the
        // diagnostics or the URL ends in ".avi" (any case). A null URL simply skips the URL test.
        val isAviError = causeStacks.contains("AviExtractor") ||
                         causeStacks.contains("ChunkReader") ||
                         fullDiagnostics.contains("aviextractor") ||
                         fullDiagnostics.contains("chunkreader") ||
                         (fullDiagnostics.contains(".avi") && causeStacks.contains("ArrayIndexOutOfBoundsException")) ||
                         (streamUrl != null && streamUrl.endsWith(".avi", ignoreCase = true) && causeStacks.contains("ArrayIndexOutOfBoundsException"))

        // 5. Identificar problemas de extracción o parseo de formatos genéricos, cabeceras corruptas o truncadas
        val isParserError = error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                            error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                            error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ||
                            error.errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ||
                            causeStacks.contains("UnrecognizedInputFormatException") ||
                            causeStacks.contains("ParserException") ||
                            causeStacks.contains("InsufficientCapacityException") ||
                            fullDiagnostics.contains("unrecognizedinputformatexception") ||
                            fullDiagnostics.contains("parserexception") ||
                            fullDiagnostics.contains("insufficientcapacityexception") ||
                            fullDiagnostics.contains("searched too many bytes") ||
                            fullDiagnostics.contains("buffer too small") ||
                            isMatroskaError ||
                            isAviError

        // 6. Identificar problemas del receptor de audio (AudioSink - e.g. canales bloqueados o E-AC3 JOC)
        val isAudioSinkError = causeStacks.contains("AudioSink") ||
                               fullDiagnostics.contains("audiosink") ||
                               (fullDiagnostics.contains("initializationexception") && fullDiagnostics.contains("audio")) ||
                               fullDiagnostics.contains("audiotrack")

        // 7. Identificar problemas del decodificador de vídeo (MediaCodec, C2, Hardware unsupported)
        val isDecoderError = error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                             error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                             error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ||
                             error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ||
                             causeStacks.contains("DecoderInitializationException") ||
                             causeStacks.contains("MediaCodecDecoderException") ||
                             fullDiagnostics.contains("no_exceeds_capabilities") ||
                             fullDiagnostics.contains("decoderinitializationexception") ||
                             fullDiagnostics.contains("mediacodec") ||
                             fullDiagnostics.contains("c2.amlogic") ||
                             isAudioSinkError

        // 8. Clasificar problemas de formato incompatibles (parser o decodificador)
        if (isParserError || isDecoderError) {
            // The precedence is audio sink, then Matroska, then AVI, then generic. Because
            // isAudioSinkError also feeds isDecoderError, an audio-sink failure alone is enough to
            // reach this branch. A Matroska failure whose stack also mentions AudioSink gets the
            // audio title.
            val formatTitle = if (isAudioSinkError) {
                "FORMATO DE AUDIO NO SOPORTADO"
            } else if (isMatroskaError) {
                "ESTRUCTURA DE VÍDEO NO VÁLIDA"
            } else if (isAviError) {
                "CONTENEDOR AVI DAÑADO O NO COMPATIBLE"
            } else {
                "FORMATO NO COMPATIBLE"
            }

            // This uses the same precedence as the title chain, so each title stays paired with
            // its description. Reordering one chain without the others would mismatch the title,
            // description and tag.
            val formatDesc = if (isAudioSinkError) {
                "El códec de audio de este vídeo (Dolby/DTS) no es compatible con el hardware de tu televisor. Puedes reproducirlo con VLC."
            } else if (isMatroskaError) {
                "La estructura interna del contenedor (Matroska/EBML) contiene datos no válidos o fragmentos no alineados. Puedes intentar reproducirlo con VLC."
            } else if (isAviError) {
                "Este archivo utiliza un contenedor antiguo (.avi) con un índice de saltos incompleto o dañado. Puedes reproducirlo con VLC, que incluye corrección nativa de índices."
            } else {
                "Este vídeo utiliza un formato clásico que puede no ser compatible con el reproductor interno de este dispositivo. Puedes intentar reproducirlo con VLC, que ofrece compatibilidad adicional con formatos antiguos."
            }

            // This adds one level beyond the title chain: a plain parser error gives
            // "ParserOrExtractorError" even when isDecoderError is also true, and only
            // decoder-only cases give "DecoderOrCodecError".
            val reason = if (isAudioSinkError) "AudioSinkIncompatible" 
                         else if (isMatroskaError) "InvalidMatroskaVarint"
                         else if (isAviError) "AviExtractorCorruptedIndex"
                         else if (isParserError) "ParserOrExtractorError"
                         else "DecoderOrCodecError"

            // Format errors offer the external player, unlike broken links and full storage.
            return ClassifiedPlaybackError(
                type = PlaybackErrorType.FORMAT_INCOMPATIBLE,
                title = formatTitle,
                description = formatDesc,
                canOpenInExternalPlayer = true,
                rootCauseSummary = reason
            )
        }

        // 9. Clasificar problemas como Fin de Flujo Prematuro (EOF) o Timeout
        val isUnexpectedEof = causeStacks.contains("EOFException") ||
                              fullDiagnostics.contains("eofexception") ||
                              fullDiagnostics.contains("premature eof") ||
                              fullDiagnostics.contains("end of stream") ||
                              fullDiagnostics.contains("unexpected end")

        // "file download timeout" matches without any "tdlib" text. The third clause catches
        // wordings where "tdlib" and "timeout" appear apart, anywhere in the blob.
        val isTimeout = fullDiagnostics.contains("tdlib timeout") || 
                        fullDiagnostics.contains("file download timeout") || 
                        (fullDiagnostics.contains("tdlib") && fullDiagnostics.contains("timeout"))

        // EOF is tested before timeout, so text matching both is reported as PrematureEOF. It uses
        // the UNKNOWN type but still offers an external player.
        if (isUnexpectedEof) {
            // This is reached only after the broken-link, storage and format branches have all
            // failed to match.
            return ClassifiedPlaybackError(
                type = PlaybackErrorType.UNKNOWN,
                title = "Fin de flujo prematuro (EOF)",
                description = "El flujo de datos terminó antes de lo esperado. El archivo puede estar incompleto o la transferencia fue interrumpida.",
                canOpenInExternalPlayer = true,
                rootCauseSummary = "PrematureEOF"
            )
        }

        // A timeout is reported under the NETWORK_ERROR type with its own tag, "TdlibTimeout",
        // which separates it from socket failures.
        if (isTimeout) {
            // The external player stays available, since a later attempt may receive the data in
            // time.
            return ClassifiedPlaybackError(
                type = PlaybackErrorType.NETWORK_ERROR,
                title = "Tiempo de espera de Telegram agotado",
                description = "Los servidores de Telegram no enviaron los datos a tiempo para continuar la reproducción.",
                canOpenInExternalPlayer = true,
                rootCauseSummary = "TdlibTimeout"
            )
        }

        // 10. Errores HTTP del servidor de streaming local
        val isHttpError = error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ||
                          causeStacks.contains("HttpDataSourceException")

        // A network failure that also mentions "404" skips the broken-link branch because of
        // isNetwork, and lands here instead.
        if (isNetwork || isHttpError) {
            // The HTTP wording wins when both flags are set, so a bad status on a dropped socket
            // shows the server message.
            val networkTitle = if (isHttpError) {
                "Error del servidor de streaming"
            } else {
                "Error de conexión temporal"
            }
            // Only the non-HTTP text suggests retrying, matching the "RecoverableNetworkError" tag
            // set below.
            val networkDesc = if (isHttpError) {
                "El servidor de streaming local devolvió una respuesta no válida o error HTTP."
            } else {
                "La conexión con el flujo de vídeo se ha interrumpido momentáneamente. Puedes reintentar o abrir con un reproductor externo."
            }
            // The tag follows the same HTTP-first choice as the title and description, so all
            // three always agree.
            return ClassifiedPlaybackError(
                type = PlaybackErrorType.NETWORK_ERROR,
                title = networkTitle,
                description = networkDesc,
                canOpenInExternalPlayer = true,
                rootCauseSummary = if (isHttpError) "HttpBadStatus" else "RecoverableNetworkError"
            )
        }
        
        // 11. Fallback general
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED) {
            // The raw exception message is embedded in the description, with "E/S no especificada"
            // used when the message is null.
            return ClassifiedPlaybackError(
                type = PlaybackErrorType.UNKNOWN,
                title = "Error de lectura del flujo",
                description = "Error al leer los datos de vídeo (${error.message ?: "E/S no especificada"}).",
                canOpenInExternalPlayer = true,
                rootCauseSummary = "UnspecifiedIoError"
            )
        }
        
        // This is the final fallback for any error no earlier branch matched. Its tag is the
        // exception's own errorCodeName, so unmatched cases can still be told apart by code.
        return ClassifiedPlaybackError(
            type = PlaybackErrorType.UNKNOWN,
            title = "Error al reproducir vídeo",
            description = error.localizedMessage ?: "Error de reproducción: ${error.message}",
            canOpenInExternalPlayer = true,
            rootCauseSummary = error.errorCodeName
        )
    }
}
