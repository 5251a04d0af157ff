package com.melritix.flipegramtv.ui.components

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.tv.material3.Text

/**
 * Full-screen YouTube player for a trailer over the detail screen. [keyOrUrl] is a YouTube video
 * key or a YouTube address (watch, youtu.be or embed form); the embedded player is loaded in a
 * WebView with autoplay. Back closes it through [onDismiss].
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun EmbeddedTrailerOverlay(keyOrUrl: String, title: String, onDismiss: () -> Unit) {
    val videoKey = remember(keyOrUrl) { youtubeKeyOf(keyOrUrl) }
    val isLoading = remember(videoKey) { mutableStateOf(true) }
    val focusRequester = remember { FocusRequester() }

    BackHandler { onDismiss() }
    // The overlay holds focus, so the D-pad no longer moves between the buttons behind it.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(focusRequester)
            .focusable()
    ) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.domStorageEnabled = true
                    webViewClient = EmbeddedTrailerWebViewClient(isLoading)
                    webChromeClient = EmbeddedTrailerWebChromeClient()
                    loadUrl("https://www.youtube.com/embed/$videoKey?autoplay=1&rel=0&modestbranding=1")
                }
            },
            onRelease = { it.destroy() },
            modifier = Modifier.fillMaxSize()
        )
        if (isLoading.value) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color(0xFF00E5FF))
        }
        Text(
            text = "Tráiler: $title",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(24.dp)
        )
        Text(
            text = "[ATRÁS] para cerrar",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 12.sp,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(24.dp)
        )
    }
}

/** The video key of a YouTube address, or the text itself when it is already a key. */
private fun youtubeKeyOf(keyOrUrl: String): String {
    val value = keyOrUrl.trim()
    if (!value.startsWith("http")) return value
    val uri = Uri.parse(value)
    return uri.getQueryParameter("v")
        ?: uri.lastPathSegment?.takeIf { uri.host?.contains("youtu") == true }
        ?: value
}
