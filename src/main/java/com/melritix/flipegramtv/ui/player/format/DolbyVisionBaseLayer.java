package com.melritix.flipegramtv.ui.player.format;

import android.content.Context;
import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.room.RoomDatabase$$ExternalSyntheticLambda3;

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

    public static final ConcurrentHashMap decoderAnswers = new ConcurrentHashMap();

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
            arraylist.add(new DolbyVisionBaseLayer$Wrapped(extractor, new RoomDatabase$$ExternalSyntheticLambda3(11, this)));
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
            arraylist.add(new DolbyVisionBaseLayer$Wrapped(extractor, new RoomDatabase$$ExternalSyntheticLambda3(11, this)));
        }

        return (Extractor[]) arraylist.toArray(new Extractor[0]);
    }
}
