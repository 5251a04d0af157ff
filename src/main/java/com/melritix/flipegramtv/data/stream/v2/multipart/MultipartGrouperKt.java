package com.melritix.flipegramtv.data.stream.v2.multipart;

import androidx.annotation.NonNull;

import java.util.Locale;

import kotlin.text.StringsKt;

public final class MultipartGrouperKt {

    /** Normalizes a filename for multipart grouping. */
    @NonNull
    public static String normalizeMultipartIdentity(@NonNull String fileName) {
        // Only one trailing video extension is stripped, case-insensitively;
        // "Movie.Name.[1080p].part1.mkv" ends as "movie name part1".
        String s = fileName.replaceAll("(?i)\\.(mkv|mp4|avi|mov|webm|ts|m4v)$", "");
        // Replace separators (. _ whitespace -) and bracketed/parenthesized text with spaces
        s = s.replaceAll("[._\\s\\-]+|\\[.*?\\]|\\(.*?\\)", " ");
        s = StringsKt.trim(s.replaceAll("\\s+", " ")).toString().toLowerCase(Locale.ROOT);
        return s;
    }
}
