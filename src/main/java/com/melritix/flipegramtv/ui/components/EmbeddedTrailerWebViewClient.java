/*
 * Drives a caller-owned Compose MutableState loading flag from WebView callbacks. It sets the flag
 * to false when a page finishes loading and also when an error is reported, so a loading indicator
 * tied to it clears on either outcome.
 */
package com.melritix.flipegramtv.ui.components;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.compose.runtime.MutableState;

public final class EmbeddedTrailerWebViewClient extends WebViewClient {
    /**
     * This client only ever writes Boolean.FALSE here. Whoever starts a load must set the flag to
     * true.
     */
    public final MutableState isLoadingState;

    public EmbeddedTrailerWebViewClient(MutableState isLoadingState) {
        this.isLoadingState = isLoadingState;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.isLoadingState.setValue(Boolean.FALSE);
    }

    @Override // android.webkit.WebViewClient
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // This overload is called for errors on any request the page makes, not only the main
        // page.
        this.isLoadingState.setValue(Boolean.FALSE);
    }
}
