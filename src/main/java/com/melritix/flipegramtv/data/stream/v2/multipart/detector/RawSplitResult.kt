package com.melritix.flipegramtv.data.stream.v2.multipart.detector

import com.melritix.flipegramtv.data.stream.v2.multipart.RawPartInput

/**
 * Either Valid, with the ordered and trimmed parts ready to be joined, or Invalid, with a reason.
 * Callers must check which case they have before reading parts.
 */
sealed class RawSplitResult {
    /**
     * Flujo unificado validado con éxito.
     * @property rawParts Recorte de bytes y orden secuencial de las partes físicas.
     * @property containerFormat Formato del contenedor resultante.
     * @property totalCalculatedBytes Bytes totales acumulados.
     */
    data class Valid(
            val rawParts: List<RawPartInput>,
            val containerFormat: String,
            val totalCalculatedBytes: Long
    ) : RawSplitResult()

    /**
     * El contenido binario no pudo validarse.
     * @property reason Explicación técnica del motivo del rechazo.
     */
    data class Invalid(val reason: String) : RawSplitResult()
}
