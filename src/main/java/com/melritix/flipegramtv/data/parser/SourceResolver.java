package com.melritix.flipegramtv.data.parser;

import android.content.Context;
import android.util.Log;

import com.melritix.flipegramtv.data.telegram.EpisodeItem;
import com.melritix.flipegramtv.data.telegram.VideoSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Selector de fuentes de video disponibles por episodio.
 *
 * Descarta las fuentes .avi si hay alternativas y aplica dos estrategias de selección
 * según el espacio libre en el almacenamiento interno (via cacheDir):
 *
 *   - Espacio LIBRE < 1500 MB (almacenamiento bajo):
 *     Prioriza fuentes de MENOR PESO (fileSize mínimo) en el mejor formato.
 *
 *   - Espacio LIBRE >= 1500 MB (espacio suficiente):
 *     Prioriza fuentes de MAYOR PESO (fileSize máximo) en el mejor formato.
 *
 * En ambos casos, el FORMATO es la prioridad base.
 */
public final class SourceResolver {
    public static final int $stable = 0;

    private static final String TAG = "SourceResolver";

    public static final SourceResolver INSTANCE = new SourceResolver();

    private SourceResolver() {}

    /**
     * Devuelve el espacio libre disponible en MB usando la partición del cacheDir.
     * Si no se puede leer, asume 2048 MB.
     */
    public final long getFreeSpaceMB(Context context) {
        try {
            // Bytes are converted to whole MB with truncating division, e.g. 1,610,612,736 bytes
            // gives 1536 MB.
            return context.getCacheDir().getFreeSpace() / (1024 * 1024);
        } catch (Exception e) {
            Log.w(TAG, "No se pudo leer el almacenamiento libre: " + e.getMessage() + ", asumiendo 2048 MB");
            // The fallback of 2048 is above the 1500 threshold, so unreadable storage leads to
            // picking the largest source.
            return 2048L;
        }
    }

    /**
     * Dada la lista de fuentes de un episodio y el espacio libre disponible,
     * devuelve la fuente óptima.
     *
     * @param item        El episodio con su lista de fuentes (puede ser 1 o N)
     * @param freeSpaceMB Espacio libre en la partición del cacheDir en MB
     */
    public final VideoSource resolvePlayableSource(com.melritix.flipegramtv.data.telegram.EpisodeItem item, long freeSpaceMB) {
        // With zero or one source there is nothing to rank. An empty list is replaced by a source
        // built from the item's own fields.
        if (item.getSources().size() <= 1) {
            VideoSource src = (VideoSource) CollectionsKt.firstOrNull(item.getSources());
            if (src == null) {
                // The MIME type is chosen from a case-insensitive .mkv suffix; any other name is
                // labeled video/mp4.
                src = new VideoSource(item.getFileId(), item.getFileName(), item.getFileSize(), StringsKt.endsWith(item.getFileName(), ".mkv", true) ? "video/x-matroska" : "video/mp4", item.getMessageId(), item.getStreamUrl());
            }
            Log.d(TAG, "Episodio con fuente única resuelto: " + src.getFileName() + " (" + (src.getFileSize() / 1024 / 1024) + " MB)");
            return src;
        }
        Iterable<VideoSource> sources = item.getSources();
        // The .avi match ignores case. If every source is .avi, the full list is kept below so
        // that a choice still exists.
        List<VideoSource> nonAviSources = new ArrayList<>();
        for (VideoSource source : sources) {
            if (!StringsKt.endsWith(source.getFileName(), ".avi", true)) {
                nonAviSources.add(source);
            }
        }
        List<VideoSource> allSourcesFiltered = nonAviSources;
        if (!allSourcesFiltered.isEmpty()) {
            if (allSourcesFiltered.size() < item.getSources().size()) {
                Log.i(TAG, "Filtradas " + (item.getSources().size() - allSourcesFiltered.size()) + " fuentes .avi en favor de alternativas modernas (.mp4/.mkv)");
            }
        } else {
            allSourcesFiltered = item.getSources();
        }
        // At least two sources reach this point and the filtered list is never left empty, so this
        // exception cannot be thrown here.
        Iterator<VideoSource> priorityIterator = allSourcesFiltered.iterator();
        if (!priorityIterator.hasNext()) {
            throw new NoSuchElementException();
        }
        int bestFormatScore = INSTANCE.formatPriority(priorityIterator.next().getFileName());
        while (priorityIterator.hasNext()) {
            int score = INSTANCE.formatPriority(priorityIterator.next().getFileName());
            if (bestFormatScore < score) {
                bestFormatScore = score;
            }
        }
        // Every source tied at the best score is kept. For example, two .mp4 and one .mkv leave
        // only the two .mp4 to compete on size.
        List<VideoSource> topFormatSources = new ArrayList<>();
        for (VideoSource source : allSourcesFiltered) {
            if (INSTANCE.formatPriority(source.getFileName()) == bestFormatScore) {
                topFormatSources.add(source);
            }
        }
        // The comparison is strict, so exactly 1500 MB takes the largest-source branch.
        if (freeSpaceMB < 1500) {
            VideoSource smallest = null;
            Iterator<VideoSource> sizeIterator = topFormatSources.iterator();
            if (sizeIterator.hasNext()) {
                smallest = sizeIterator.next();
                long smallestSize = smallest.getFileSize();
                while (sizeIterator.hasNext()) {
                    VideoSource next = sizeIterator.next();
                    long nextSize = next.getFileSize();
                    // Because the comparison is strict, the first source in list order wins when
                    // sizes are equal.
                    if (smallestSize > nextSize) {
                        smallest = next;
                        smallestSize = nextSize;
                    }
                }
            }
            VideoSource result = smallest;
            // smallest is never null here, because topFormatSources holds at least the source that
            // set bestFormatScore.
            if (result == null) result = CollectionsKt.first(topFormatSources);
            Log.i(TAG, "Espacio bajo en TV (" + freeSpaceMB + " MB < 1500 MB). Priorizando menor peso en formato top: " + result.getFileName() + " (" + (result.getFileSize() / 1024 / 1024) + " MB)");
            return result;
        }
        VideoSource largest = null;
        Iterator<VideoSource> sizeIterator = topFormatSources.iterator();
        if (sizeIterator.hasNext()) {
            largest = sizeIterator.next();
            long largestSize = largest.getFileSize();
            while (sizeIterator.hasNext()) {
                VideoSource next = sizeIterator.next();
                long nextSize = next.getFileSize();
                // Because the comparison is strict, the first source in list order wins when sizes
                // are equal.
                if (largestSize < nextSize) {
                    largest = next;
                    largestSize = nextSize;
                }
            }
        }
        VideoSource result2 = largest;
        if (result2 == null) result2 = CollectionsKt.first(topFormatSources);
        Log.i(TAG, "Espacio suficiente en TV (" + freeSpaceMB + " MB >= 1500 MB). Priorizando máxima calidad en formato top: " + result2.getFileName() + " (" + (result2.getFileSize() / 1024 / 1024) + " MB)");
        return result2;
    }

    /**
     * Determina la prioridad de formato de un archivo.
     * Entre mayor sea, más priorizado será en la selección.
     */
    public final int formatPriority(String fileName) {
        // Lowercasing with Locale.ROOT keeps suffix matching independent of the device locale,
        // such as Turkish dotted I.
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (StringsKt.endsWith(lower, ".mp4", false) || StringsKt.endsWith(lower, ".m4v", false)) {
            return 100;
        }
        if (StringsKt.endsWith(lower, ".mkv", false)) {
            return 90;
        }
        if (StringsKt.endsWith(lower, ".webm", false)) {
            return 70;
        }
        if (StringsKt.endsWith(lower, ".ts", false) || StringsKt.endsWith(lower, ".m2ts", false)) {
            return 60;
        }
        if (StringsKt.endsWith(lower, ".avi", false)) {
            return 10;
        }
        // Unknown extensions score 50, which ranks them above .avi but below .ts and .m2ts.
        return 50;
    }
}
