/*
 * Classifies a file from its first bytes into a DetectedFormat, with a filename-only check and an
 * archive test alongside. detectFormat compares the header against the signature constants in a
 * fixed order and returns the first match. The order is seven-zip, RAR, the three ZIP variants,
 * XZ, BZIP2, GZIP, the tar marker at offset 257, Matroska, MP4/QuickTime, AVI, and last a one-byte
 * MPEG-TS test, so archive signatures take precedence over media ones. isCompressedArchive then
 * says whether a result is an archive, while hasArchiveExtension judges only the name.
 */
package com.melritix.flipegramtv.data.stream.v2.multipart;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Magic-byte archive/media detection.
 */
public final class ArchiveHeaderDetector {

    private ArchiveHeaderDetector() {}

    public static final ArchiveHeaderDetector INSTANCE = new ArchiveHeaderDetector();

    public enum DetectedFormat {
        MATROSKA_MKV,
        MP4_QUICKTIME,
        AVI,
        MPEG_TS,
        ARCHIVE_7Z,
        ARCHIVE_RAR,
        ARCHIVE_ZIP,
        ARCHIVE_GZIP,
        ARCHIVE_BZIP2,
        ARCHIVE_XZ,
        ARCHIVE_TAR,
        UNKNOWN
    }

    private static final byte[] SIGNATURE_7Z = {
            (byte) 0x37, (byte) 0x7a, (byte) 0xbc, (byte) 0xaf, (byte) 0x27, (byte) 0x1c
    };
    private static final byte[] SIGNATURE_RAR_PREFIX = {
            (byte) 0x52, (byte) 0x61, (byte) 0x72, (byte) 0x21, (byte) 0x1a, (byte) 0x07
    };
    private static final byte[] SIGNATURE_ZIP = {(byte) 0x50, (byte) 0x4b, (byte) 0x03, (byte) 0x04};
    private static final byte[] SIGNATURE_ZIP_EMPTY = {(byte) 0x50, (byte) 0x4b, (byte) 0x05, (byte) 0x06};
    private static final byte[] SIGNATURE_ZIP_SPANNED = {(byte) 0x50, (byte) 0x4b, (byte) 0x07, (byte) 0x08};
    private static final byte[] SIGNATURE_GZIP = {(byte) 0x1f, (byte) 0x8b};
    private static final byte[] SIGNATURE_BZIP2 = {(byte) 0x42, (byte) 0x5a, (byte) 0x68};
    private static final byte[] SIGNATURE_XZ = {
            (byte) 0xfd, (byte) 0x37, (byte) 0x7a, (byte) 0x58, (byte) 0x5a, (byte) 0x00
    };
    private static final byte[] SIGNATURE_EBML_MKV = {
            (byte) 0x1a, (byte) 0x45, (byte) 0xdf, (byte) 0xa3
    };

    public static boolean hasArchiveExtension(@NonNull String filenameOrPath) {
        // Lowercasing with Locale.ROOT makes ".RAR" match on any device locale. The contains
        // checks also catch volume names such as "movie.7z.001" or "movie.zip.002", and
        // "movie.part2.rar" passes through the plain ".rar" suffix test.
        String lower = filenameOrPath.toLowerCase(Locale.ROOT);
        return lower.endsWith(".rar")
                || (lower.contains(".part") && lower.endsWith(".rar"))
                || lower.endsWith(".7z")
                || lower.contains(".7z.")
                || lower.endsWith(".zip")
                || lower.contains(".zip.")
                || lower.endsWith(".tar")
                || lower.endsWith(".gz")
                || lower.endsWith(".xz");
    }

    /**
     * Returns true for the seven ARCHIVE_ values, tar included. The media formats and UNKNOWN give
     * false.
     */
    public static boolean isCompressedArchive(@NonNull DetectedFormat format) {
        switch (format) {
            case ARCHIVE_7Z:
            case ARCHIVE_RAR:
            case ARCHIVE_ZIP:
            case ARCHIVE_GZIP:
            case ARCHIVE_BZIP2:
            case ARCHIVE_XZ:
            case ARCHIVE_TAR:
                return true;
            default:
                return false;
        }
    }

    public static DetectedFormat detectFormat(@NonNull byte[] header) {
        // This guard is needed because the final MPEG-TS check reads header[0], and an empty array
        // would otherwise throw ArrayIndexOutOfBoundsException.
        if (header.length == 0) {
            return DetectedFormat.UNKNOWN;
        }
        if (startsWith(header, SIGNATURE_7Z)) {
            return DetectedFormat.ARCHIVE_7Z;
        }
        if (startsWith(header, SIGNATURE_RAR_PREFIX)) {
            return DetectedFormat.ARCHIVE_RAR;
        }
        // The regular, empty and spanned ZIP markers are all reported as ARCHIVE_ZIP.
        if (startsWith(header, SIGNATURE_ZIP)
                || startsWith(header, SIGNATURE_ZIP_EMPTY)
                || startsWith(header, SIGNATURE_ZIP_SPANNED)) {
            return DetectedFormat.ARCHIVE_ZIP;
        }
        if (startsWith(header, SIGNATURE_XZ)) {
            return DetectedFormat.ARCHIVE_XZ;
        }
        if (startsWith(header, SIGNATURE_BZIP2)) {
            return DetectedFormat.ARCHIVE_BZIP2;
        }
        if (startsWith(header, SIGNATURE_GZIP)) {
            return DetectedFormat.ARCHIVE_GZIP;
        }
        // At least 262 bytes are required so that indices 257 to 261, where the five letters of
        // "ustar" are compared, exist. A 100-byte header skips the tar test and can still match a
        // later media check.
        if (header.length >= 262) {
            byte[] ustar = "ustar".getBytes(StandardCharsets.US_ASCII);
            boolean tar = true;
            for (int i = 0; i < ustar.length; i++) {
                if (header[257 + i] != ustar[i]) {
                    tar = false;
                    break;
                }
            }
            if (tar) {
                return DetectedFormat.ARCHIVE_TAR;
            }
        }
        if (startsWith(header, SIGNATURE_EBML_MKV)) {
            return DetectedFormat.MATROSKA_MKV;
        }
        // Bytes 4 to 7 are compared case-insensitively with "ftyp" or "moov". The 8-byte minimum
        // keeps the String constructor within bounds.
        if (header.length >= 8) {
            String ftyp = new String(header, 4, 4, StandardCharsets.US_ASCII);
            if (ftyp.equalsIgnoreCase("ftyp") || ftyp.equalsIgnoreCase("moov")) {
                return DetectedFormat.MP4_QUICKTIME;
            }
        }
        if (header.length >= 12) {
            String riff = new String(header, 0, 4, StandardCharsets.US_ASCII);
            String avi = new String(header, 8, 4, StandardCharsets.US_ASCII);
            // startsWith("AVI") accepts any fourth byte, so both "AVI " and "AVIX" at offset 8
            // pass.
            if (riff.equals("RIFF") && avi.startsWith("AVI")) {
                return DetectedFormat.AVI;
            }
        }
        // This check runs last, so every earlier signature takes precedence. Any remaining header
        // whose first byte equals this value is reported as MPEG_TS.
        if (header[0] == (byte) 0x47) {
            return DetectedFormat.MPEG_TS;
        }
        return DetectedFormat.UNKNOWN;
    }

    private static boolean startsWith(@NonNull byte[] data, @NonNull byte[] prefix) {
        // A header shorter than the signature never matches, so a two-byte header can be GZIP but
        // never seven-zip.
        if (data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
