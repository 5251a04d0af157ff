/*
 * Puts the audio renderer with the raised input-size floor into ExoPlayer. It overrides only the
 * audio step of DefaultRenderersFactory and builds that single renderer from the arguments the
 * base class passes in, so every other renderer type still comes from the defaults.
 */
package com.melritix.flipegramtv.ui.player

@androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
class CustomRenderersFactory(context: android.content.Context) : androidx.media3.exoplayer.DefaultRenderersFactory(context) {
    override fun buildAudioRenderers(
        context: android.content.Context,
        extensionRendererMode: Int,
        mediaCodecSelector: androidx.media3.exoplayer.mediacodec.MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: androidx.media3.exoplayer.audio.AudioSink,
        eventHandler: android.os.Handler,
        eventListener: androidx.media3.exoplayer.audio.AudioRendererEventListener,
        out: java.util.ArrayList<androidx.media3.exoplayer.Renderer>
    ) {
        // Reuses the base factory's codec adapter factory, so this audio codec is set up the same
        // way as the default renderers.
        val audioFactory = getCodecAdapterFactory()
        val customRenderer = CodecMaxInputAudioRenderer(
            context,
            audioFactory,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            audioSink
        )
        // Only this renderer is added, and super is not called, so no other audio renderers are
        // built whatever extensionRendererMode says.
        out.add(customRenderer)
    }
}
