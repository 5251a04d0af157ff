package com.melritix.flipegramtv.ui.player.format;

import android.content.Context;
import android.net.Uri;

import android.util.Log;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps every extractor the delegate makes so that video track formats pass through a route before
 * reaching the player. All other factory settings go straight to the delegate.
 */
public final class DolbyVisionBaseLayer implements ExtractorsFactory {
    public final ExtractorsFactory delegate;

    public DolbyVisionBaseLayer(Context context, ExtractorsFactory extractorsfactory) {
        delegate = extractorsfactory;
        // Only the application context is kept, so the factory does not hold the caller's context.
        app = context.getApplicationContext();
    }
    public final Context app;

    // Whether a Dolby Vision decoder takes a given codec string, asked once per process.
    public static final ConcurrentHashMap<String, Boolean> decoderAnswers = new ConcurrentHashMap<>();

    /**
     * The route every wrapped extractor applies to its video formats: a Dolby Vision format that no
     * decoder of this device accepts goes on as its base layer (FormatRoute.forDevice).
     */
    public final Format route(Format format) {
        return FormatRoute.INSTANCE.forDevice(format, this::hasDecoderFor, unsupported -> {
            Log.w("DolbyVisionBaseLayer", "Dolby Vision " + unsupported.codecs + " sin decodificador: se reproduce la capa base");
            return kotlin.Unit.INSTANCE;
        });
    }

    private Boolean hasDecoderFor(Format format) {
        return decoderAnswers.computeIfAbsent(String.valueOf(format.codecs), codecs -> {
            try {
                for (MediaCodecInfo info : MediaCodecUtil.getDecoderInfos(MimeTypes.VIDEO_DOLBY_VISION, false, false)) {
                    if (info.isFormatSupported(app, format)) return true;
                }
            } catch (MediaCodecUtil.DecoderQueryException e) {
                // An unanswerable query counts as no decoder, so the base layer is played.
            }
            return false;
        });
    }

    /**
     * Returns this wrapper, not the delegate, so chained calls keep the wrapping.
     */
    public final ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean flag) {
        delegate.experimentalSetTextTrackTranscodingEnabled(flag);
        return this;
    }

    /**
     * The getClass() calls are null checks: a null uri, map or delegate result throws here. The
     * output keeps the delegate's order and length, and an empty array stays empty.
     */
    public final Extractor[] createExtractors(Uri uri, Map map) {
        uri.getClass();
        map.getClass();
        Extractor extractors[] = delegate.createExtractors(uri, map);
        extractors.getClass();
        ArrayList arraylist = new ArrayList(extractors.length);
        int i = extractors.length;
        for (int j = 0; j < i; j++) {
            Extractor extractor = extractors[j];
            // Envolvemos cada extractor con el wrapper de Dolby Vision
            arraylist.add(new DolbyVisionBaseLayer$Wrapped(extractor, this::route));
        }

        return (Extractor[]) arraylist.toArray(new Extractor[0]);
    }

    public final ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory factory) {
        factory.getClass();
        delegate.setSubtitleParserFactory(factory);
        return this;
    }
    /**
     * Same wrapping as the uri overload. Each extractor gets its own route instance.
     */
    public final Extractor[] createExtractors()
    {
        Extractor extractors[] = delegate.createExtractors();
        extractors.getClass();
        ArrayList arraylist = new ArrayList(extractors.length);
        int i = extractors.length;
        for (int j = 0; j < i; j++) {
            Extractor extractor = extractors[j];
            // Envolvemos cada extractor con el wrapper de Dolby Vision
            arraylist.add(new DolbyVisionBaseLayer$Wrapped(extractor, this::route));
        }

        return (Extractor[]) arraylist.toArray(new Extractor[0]);
    }
}
