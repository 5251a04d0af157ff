package com.melritix.flipegramtv.data.stream.v3;

import android.net.Uri;

import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartManifest;
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartSessionRegistry;
import com.melritix.flipegramtv.data.stream.v2.multipart.VirtualBinaryPart;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Interpreta la concatenación virtual de piezas: `p=<piezaURI>&p=<piezaURI>...`,
 * con `s=` = tamaño virtual (windowSize), `skip=` y `trim=` por pieza.
 *
 * Si no hay piezas inline, se usa `manifest_id` para leer el `MultipartManifest`
 * registrado en `MultipartSessionRegistry`: el tamaño `s` de cada pieza es
 * `partSizeBytes + startSkipBytes + endTrimBytes`, con `skip`/`trim` propagados,
 * y el URI de la pieza es `tdfile://<fileId>`.
 */
public final class TeVeJoinedUriParser {
    public static final int $stable = 0;
    public static final TeVeJoinedUriParser INSTANCE = new TeVeJoinedUriParser();

    private TeVeJoinedUriParser() {}

    /**
     * Deriva la lista de piezas reproducibles desde el URI.
     * Modos de entrada:
     *  - piezas inline (`p`/`s`/`skip`/`trim`); valores ausentes o no numéricos valen 0;
     *  - `manifest_id` referenciando un `MultipartManifest` registrado en
     *    `MultipartSessionRegistry`.
     * Devuelve una lista vacía si ninguno de los dos produce piezas.
     */
    public static List<VirtualPiece> parse(Uri uri) {
        // The p, s, skip and trim lists are matched by position. The nth p takes the nth value of
        // each, or 0 when that list is shorter.
        List<String> pEntries = uri.getQueryParameters("p");
        List<String> sEntries = uri.getQueryParameters("s");
        List<String> skipEntries = uri.getQueryParameters("skip");
        List<String> trimEntries = uri.getQueryParameters("trim");

        if (!pEntries.isEmpty()) {
            List<VirtualPiece> parsed = new ArrayList<>(pEntries.size());
            for (int index = 0; index < pEntries.size(); index++) {
                String source = CollectionsKt.getOrNull(pEntries, index);
                if (source == null) {
                    continue;
                }
                parsed.add(new VirtualPiece(
                    Uri.parse(source),
                    parseLongOrZero(CollectionsKt.getOrNull(sEntries, index)),
                    parseLongOrZero(CollectionsKt.getOrNull(skipEntries, index)),
                    parseLongOrZero(CollectionsKt.getOrNull(trimEntries, index))
                ));
            }
            // If no piece was produced, the method falls through to manifest_id instead of
            // returning an empty list.
            if (!parsed.isEmpty()) {
                return parsed;
            }
        }

        String manifestId = uri.getQueryParameter("manifest_id");
        // A blank id is treated like a missing one.
        if (manifestId == null || StringsKt.isBlank(manifestId)) {
            return CollectionsKt.emptyList();
        }
        MultipartManifest manifest = MultipartSessionRegistry.INSTANCE.getManifest(manifestId);
        if (manifest == null) {
            return CollectionsKt.emptyList();
        }

        List<VirtualPiece> pieces = new ArrayList<>(manifest.getParts().size());
        for (VirtualBinaryPart part : manifest.getParts()) {
            // The window spans the playable part plus the skipped and trimmed bytes. For example,
            // part 1000, skip 10 and trim 5 give 1015.
            long windowSize = part.getPartSizeBytes() + part.getStartSkipBytes() + part.getEndTrimBytes();
            pieces.add(new VirtualPiece(
                Uri.parse("tdfile://" + part.getFileId()),
                windowSize,
                part.getStartSkipBytes(),
                part.getEndTrimBytes()
            ));
        }
        return pieces;
    }

    /** Convierte el texto a long; null o no numérico da 0. */
    private static long parseLongOrZero(String value) {
        if (value == null) {
            return 0L;
        }
        Long parsed = StringsKt.toLongOrNull(value);
        return parsed != null ? parsed : 0L;
    }
}
