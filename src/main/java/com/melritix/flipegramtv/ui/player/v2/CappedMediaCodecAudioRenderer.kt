/*
 * Raises the maximum input buffer size that the media3 audio renderer would request from its
 * decoder to a fixed floor, and leaves larger values untouched.
 */
package com.melritix.flipegramtv.ui.player.v2

import androidx.media3.common.Format

internal class CappedMediaCodecAudioRenderer(
    context: android.content.Context,
    codecAdapterFactory: androidx.media3.exoplayer.mediacodec.MediaCodecAdapter.Factory,
    mediaCodecSelector: androidx.media3.exoplayer.mediacodec.MediaCodecSelector,
    enableDecoderFallback: Boolean,
    eventHandler: android.os.Handler,
    eventListener: androidx.media3.exoplayer.audio.AudioRendererEventListener,
    audioSink: androidx.media3.exoplayer.audio.AudioSink
) : androidx.media3.exoplayer.audio.MediaCodecAudioRenderer(
    context,
    codecAdapterFactory,
    mediaCodecSelector,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    audioSink
) {
    override fun getCodecMaxInputSize(
        codecInfo: androidx.media3.exoplayer.mediacodec.MediaCodecInfo,
        format: Format,
        streamFormats: Array<Format>
    ): Int {
        // The base size comes from the codec and the stream formats; for example 8192 bytes
        // becomes 65536, while 100000 is returned as is.
        val baseInputSize = super.getCodecMaxInputSize(codecInfo, format, streamFormats)
        // Tamaño mínimo de entrada del decodificador: 64KB
        val cappedInputSize = baseInputSize.coerceAtLeast(64 * 1024)
        return cappedInputSize
    }
}
