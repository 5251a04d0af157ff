package com.melritix.flipegramtv.data.stream.v2.multipart

/**
 * Resultado de validar el conjunto completo de partes.
 *
 * Tipo sellado de alto nivel que encapsula el veredicto final sobre
 * si el conjunto de partes es utilizable o debe ser rechazado.
 */
sealed class MultipartValidationResult {
    /**
     * El conjunto de partes es válido y se puede utilizar el [MultipartManifest].
     */
    data class Valid(val manifest: MultipartManifest) : MultipartValidationResult()

    /**
     * El conjunto de partes es inválido.
     *
     * @param errorCode Código de error legible por máquinas.
     * @param message Mensaje diagnóstico legible por humanos.
     */
    data class Invalid(
        val errorCode: String,
        val message: String,
    ) : MultipartValidationResult()
}
