package com.melritix.flipegramtv.data.stream.v2.multipart

import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouperKt.normalizeMultipartIdentity

/**
 * Información extraída de un nombre de archivo.
 *
 * @property cleanBaseName Nombre base limpio sin sufijos de parte.
 * @property partNumber Número de parte.
 * @property format Formato multipart detectado.
 * @property normalizedIdentity Identidad normalizada del baseName para comparación.
 */
data class PartInfo(
    val cleanBaseName: String,
    val partNumber: Int,
    val format: MultipartFormat,
    val normalizedIdentity: String = normalizeMultipartIdentity(cleanBaseName),
)
