package com.melritix.flipegramtv.data.theme;

import androidx.compose.ui.graphics.ColorKt;

import kotlin.TuplesKt;
import kotlin.text.StringsKt;

public final class SeasonalThemeManagerKt {

    // Accepts "RRGGBB" or "AARRGGBB" with an optional leading '#'; anything else yields the fallback.
    public static final long parseHexColor_4WTKRHQ(String hex, long fallback) {
        try {
            String digits = StringsKt.removePrefix(StringsKt.trim(hex).toString(), "#");
            TuplesKt.checkRadix(16);
            // Non-hex characters or an empty string throw here, and the catch falls through to the
            // fallback.
            long value = Long.parseLong(digits, 16);
            int length = digits.length();
            if (length == 6) {
                // Six digits carry no alpha, so it is forced opaque: "FF8800" becomes 0xFFFF8800.
                return ColorKt.Color(value | 0xff000000L);
            }
            if (length == 8) {
                return ColorKt.Color(value);
            }
        } catch (Exception e) {
        }
        return fallback;
    }
}
