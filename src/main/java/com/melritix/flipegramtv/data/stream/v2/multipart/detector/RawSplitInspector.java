/*
 * Decides whether a set of multipart descriptors is a raw byte split of one video file rather than
 * an archive. inspect rejects lists of fewer than two parts. It then passes the supplied header
 * bytes to ArchiveHeaderDetector to refuse compressed archives and to name the video container,
 * using its own MKV and MP4 byte checks when the detector finds neither. Next it sorts the parts
 * by number and requires an unbroken run starting at 0 or 1. It also checks that every part except
 * the last is within 1 MiB of the first part's size. The result is Valid, carrying the ordered
 * RawPartInput list, the container name and the summed size, or Invalid with a single reason.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart.detector;

import android.util.Log;

import com.melritix.flipegramtv.data.stream.v2.multipart.ArchiveHeaderDetector;
import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartPartDescriptor;
import com.melritix.flipegramtv.data.stream.v2.multipart.RawPartInput;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Inspector para validar y determinar un archivo multipart tipo Raw Split o Bytes Partidos.
 */
public final class RawSplitInspector {
    public static final int $stable = 0;
    
    private static final String TAG = "RawSplitInspector";
    /**
     * This is 1,048,576 bytes. A part other than the last may be larger or smaller than the first
     * part by up to this amount.
     */
    private static final long SIZE_TOLERANCE_BYTES = 1024 * 1024; // 1MB de tolerancia por bloque
    
    public static final RawSplitInspector INSTANCE = new RawSplitInspector();
    
    private RawSplitInspector() {}
    
    /**
     * Checks run in a fixed order and return at the first failure, so an Invalid result carries
     * only one reason.
     */
    public static RawSplitResult inspect(List<MultipartPartDescriptor> parts, byte[] firstThirtyTwoBytesOfPart0) {
        // Rejecting empty and single-part lists here also guarantees that sorted.get(0) below
        // exists.
        if (parts.size() < 2) {
            return new RawSplitResult.Invalid("Se requieren al menos 2 partes para Raw Split (encontradas: " + parts.size() + ")");
        }
        
        ArchiveHeaderDetector archiveDetector = ArchiveHeaderDetector.INSTANCE;
        ArchiveHeaderDetector.DetectedFormat detectedFormat = archiveDetector.detectFormat(firstThirtyTwoBytesOfPart0);
        
        // 1. Rechazar si es un archivo comprimido
        if (archiveDetector.isCompressedArchive(detectedFormat)) {
            return new RawSplitResult.Invalid("La primera parte corresponde a un archivo comprimido (" + detectedFormat + "). No es Raw Split.");
        }
        
        // 2. Identificar signatura de contenedor en los primeros bytes del volumen inicial
        String containerName;
        // Known video formats map directly to a display name; any other detected format falls
        // through to the raw byte checks in the default branch.
        switch (detectedFormat) {
            case MATROSKA_MKV:
                containerName = "Matroska (MKV)";
                break;
            case MP4_QUICKTIME:
                containerName = "MP4 / QuickTime";
                break;
            case AVI:
                containerName = "AVI";
                break;
            case MPEG_TS:
                containerName = "MPEG-TS";
                break;
            default:
                // Revisar si tiene EBML MKV firm adicional o MP4 ftyp box
                if (firstThirtyTwoBytesOfPart0.length >= 4 && 
                    firstThirtyTwoBytesOfPart0[0] == 0x1A && 
                    firstThirtyTwoBytesOfPart0[1] == 0x45 && 
                    firstThirtyTwoBytesOfPart0[2] == (byte)0xDF && 
                    firstThirtyTwoBytesOfPart0[3] == (byte)0xA3) {
                    // The bytes 1A 45 DF A3 at offset 0 are the EBML magic number that opens
                    // Matroska files.
                    containerName = "Matroska (MKV)";
                } else if (firstThirtyTwoBytesOfPart0.length >= 8 && 
                           firstThirtyTwoBytesOfPart0[4] == 0x66 && 
                           firstThirtyTwoBytesOfPart0[5] == 0x74 && 
                           firstThirtyTwoBytesOfPart0[6] == 0x79 && 
                           firstThirtyTwoBytesOfPart0[7] == 0x70) {
                    // The bytes at offsets 4 to 7 spell ASCII "ftyp", which marks an ISO base
                    // media file-type box.
                    containerName = "MP4";
                } else {
                    // Firma desconocida para un Raw Split
                    return new RawSplitResult.Invalid("No se detectó firma de contenedor de vídeo válida (MKV, MP4, AVI, TS) en el offset 0 del volumen inicial");
                }
                break;
        }
        
        // Ordenar partes
        List<MultipartPartDescriptor> sorted = CollectionsKt.sortedWith(parts, new PartNumberComparator());
        
        // Verificar números de partes consecutivos y que se inicien en 0 o 1
        int startPartNum = sorted.get(0).getPartNumber();
        // For example, parts numbered 2,3 fail here, while 0,1,2 and 1,2,3 pass.
        if (startPartNum != 1 && startPartNum != 0) {
            return new RawSplitResult.Invalid("La secuencia de partes debe iniciar en 1 o 0 (inicia en: " + startPartNum + ")");
        }
        
        // Because the list is sorted, gaps and duplicates both show up as mismatches. For example,
        // 1,3 fails at index 1 expecting 2, and 1,2,2 fails at index 2 expecting 3.
        for (int i = 0; i < sorted.size(); i++) {
            int expected = startPartNum + i;
            if (sorted.get(i).getPartNumber() != expected) {
                return new RawSplitResult.Invalid("Secuencia discontinua en partes Raw Split: se esperaba " + expected + " pero se encontró " + sorted.get(i).getPartNumber());
            }
        }
        
        // Validar tamaños consistentes
        long standardSize = sorted.get(0).getFileSize();
        if (standardSize <= 0) {
            return new RawSplitResult.Invalid("Tamaño de parte inválido (" + standardSize + " bytes)");
        }
        
        long totalSize = 0L;
        // The last part is excluded from this check, so its size is unrestricted. With a first
        // part of 10,000,000 bytes, a middle part of 10,500,000 passes (diff 500,000), but one of
        // 11,100,000 fails (diff 1,100,000 > 1,048,576).
        for (int i = 0; i < sorted.size() - 1; i++) {
            long size = sorted.get(i).getFileSize();
            long diff = Math.abs(size - standardSize);
            if (diff > SIZE_TOLERANCE_BYTES) {
                return new RawSplitResult.Invalid("Discrepancia de tamaño en parte intermedia " + i + " (" + size + " bytes vs " + standardSize + " de parte 0, diff=" + diff + " > " + SIZE_TOLERANCE_BYTES + ")");
            }
        }
        
        // Construir mapeo secuencial
        List<RawPartInput> orderedParts = new ArrayList<>(sorted.size());
        // Parts are renumbered from 0 in sorted order whether the original numbering began at 0 or
        // 1, and both trailing offsets are 0 for every part.
        int rawIndex = 0;
        for (MultipartPartDescriptor p : sorted) {
            orderedParts.add(new RawPartInput(
                rawIndex++,
                p.getFileId(),
                p.getFileName(),
                p.getFileSize(),
                0L,
                0L
            ));
            // The total includes the last part; for example, parts of 100, 100 and 40 bytes give
            // 240.
            totalSize += p.getFileSize();
        }
        
        Log.i(TAG, "Conjunto Raw Split validado con éxito: " + parts.size() + " partes, contenedor=" + containerName + 
                ", total=" + totalSize + " bytes");
        
        return new RawSplitResult.Valid(orderedParts, containerName, totalSize);
    }
}
