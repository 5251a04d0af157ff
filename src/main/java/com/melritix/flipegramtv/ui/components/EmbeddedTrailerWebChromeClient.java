/*
 * Gives embedded video a blank 1×1 ARGB bitmap as its poster in place of the WebView default.
 */
package com.melritix.flipegramtv.ui.components;

import android.graphics.Bitmap;
import android.webkit.WebChromeClient;

public final class EmbeddedTrailerWebChromeClient extends WebChromeClient {
    @Override
    public final Bitmap getDefaultVideoPoster() {
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }
}
