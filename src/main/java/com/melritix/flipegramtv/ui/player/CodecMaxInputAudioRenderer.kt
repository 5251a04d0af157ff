/*
 * An audio renderer that works like the stock MediaCodec audio renderer, except that the maximum
 * input size it requests from the codec is never below 65536.
 */
package com.melritix.flipegramtv.ui.player

@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class CodecMaxInputAudioRenderer(
    context: android.content.Context,
    factory: androidx.media3.exoplayer.mediacodec.MediaCodecAdapter.Factory,
    selector: androidx.media3.exoplayer.mediacodec.MediaCodecSelector,
    enableDecoderFallback: Boolean,
    handler: android.os.Handler,
    listener: androidx.media3.exoplayer.audio.AudioRendererEventListener,
    sink: androidx.media3.exoplayer.audio.AudioSink
) : androidx.media3.exoplayer.audio.MediaCodecAudioRenderer(context, factory, selector, enableDecoderFallback, handler, listener, sink) {
    override fun getCodecMaxInputSize(codecInfo: androidx.media3.exoplayer.mediacodec.MediaCodecInfo, format: androidx.media3.common.Format, streamFormats: Array<androidx.media3.common.Format>): Int {
        // Takes the larger of the parent's computed size and 65536, so a parent value of 4096
        // becomes 65536 while 200000 stays unchanged.
        return java.lang.Math.max(super.getCodecMaxInputSize(codecInfo, format, streamFormats), 65536)
    }
}
