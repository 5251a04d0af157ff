/*
 * Draws a full-screen overlay with a dimmed backdrop, a radial vignette, a one-line title label at
 * the top left and a central logo, plus optional pills for a Halloween message, a badge and a
 * resume time. The raw title goes through TitleParser and local regexes to produce a display title
 * and an optional "Capítulo N" label, both remembered per title. The logo, or an uppercase text
 * fallback, is drawn twice in the same box: a faint copy at 22% opacity, and a crisp copy over it
 * whose lower part is erased by a jagged mask that rises and falls with an endless animation. The
 * only mutable state is isLogoError, set by the first image request's error listener; both layers
 * read it, so both switch to the text fallback together.
 */
package com.melritix.flipegramtv.ui.player.v2

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager

/**
 * An empty backdropUrl is replaced by fallbackBackdropUrl, a blank logoUrl switches both logo
 * layers to text, a null or blank badge hides the badge pill, and resumeMillis shows the resume
 * pill only when it is above zero.
 */
@Composable
fun StremioLoadingOverlay(
    title: String,
    backdropUrl: String,
    fallbackBackdropUrl: String,
    logoUrl: String,
    resumeMillis: Long,
    badge: String? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // ifEmpty replaces only an empty string, so a whitespace-only backdropUrl is kept, then fails
    // the isNotBlank check below, and no backdrop is drawn.
    val safeBackdropUrl = backdropUrl.ifEmpty { fallbackBackdropUrl }
    // Keyed on logoUrl, so a new logo URL resets the flag to false and the image is tried again,
    // while an error on the same URL stays sticky.
    var isLogoError by remember(logoUrl) { mutableStateOf(false) }

    // Runs only when one of the three keys changes, not on every recomposition.
    LaunchedEffect(title, logoUrl, backdropUrl) {
        Log.d("StremioLoadingOverlay", "title=$title, logo=$logoUrl, backdrop=$backdropUrl")
    }

    // Mensajes temáticos de Halloween
    val halloweenLoadingMessages = remember {
        listOf(
            "🎃 Abriendo la cripta...",
            "👻 Invocando película...",
            "🕯️ Despertando a los espíritus...",
            "🦇 Preparando la noche de brujas...",
            "🔮 Cargando hechizo de reproducción..."
        )
    }
    // Unkeyed remember picks one message each time the overlay enters composition and keeps it
    // across recompositions.
    val selectedLoadingMessage = remember { halloweenLoadingMessages.random() }

    // Análisis del título
    val parsed = remember(title) { TitleParser.parse(title) }
    // Unkeyed remember reads the theme value once, so a theme change while the overlay stays
    // composed does not update isHalloween or adaptiveColor.
    val themeConfig = remember { SeasonalThemeManager.themeConfig.value }
    val isHalloween = themeConfig.activeThemeId == "HALLOWEEN"
    // With no seasonal theme active, text accents use a fixed cyan.
    val adaptiveColor = if (themeConfig.isSeasonalActive) themeConfig.parsedAccentColor else Color(0xFF00E5FF)

    // Título limpio de la serie o película
    val displayTitle = remember(title, parsed) {
        // The series title extracted by TitleParser is used only when it is non-blank and differs
        // from the raw title; otherwise the parsed clean title is used, and cleanMovieTitle is the
        // last fallback.
        val series = TitleParser.extractCleanSeriesTitle(title).takeIf { it.isNotBlank() && it != title }
            ?: parsed.cleanTitle.takeIf { it.isNotBlank() }
            ?: TitleParser.cleanMovieTitle(title)

        // Splits on " - ", trims each part and drops repeated parts; for example "Show - Temporada
        // 2 - Capítulo 4" becomes ["Show", "Temporada 2", "Capítulo 4"], and the filter below
        // keeps only "Show".
        val parts = series.split(" - ").map { it.trim() }.distinct()
        // Drops a segment that starts, case-insensitively, with an episode or season keyword or
        // with t/s followed by digits, when no letter follows the match; "Capitán X" is kept
        // because a letter follows "Cap", while "S01E02" is dropped through backtracking to "S0"
        // followed by a digit.
        val filtered = parts.filter { segment ->
            !Regex("(?i)^(?:cap[ií]tulo|cap|ep|episodio|temporada|temp|t\\d+|s\\d+)(?!\\p{L})").containsMatchIn(segment)
        }

        (if (filtered.isNotEmpty()) filtered.first() else series).ifBlank { title }
    }

    // Episodio interior "Capítulo 4"
    val episodeTitle = remember(title, parsed) {
        // The parser's episode number wins; otherwise the regex captures either the number after a
        // keyword (group 1, e.g. "Ep. 7" gives "Capítulo 7") or the second number of an NxM pair
        // (group 3, e.g. "2x05" gives "Capítulo 05", keeping the leading zero). No match yields
        // null, which hides every episode label.
        parsed.episode?.let { episode ->
            "Capítulo $episode"
        } ?: Regex("(?i)(?:cap[ií]tulo|cap|ep|episodio)\\s*[.:-]?\\s*(\\d+)|(\\d+)x(\\d+)").find(title)?.let { match ->
            val captEp = match.groupValues[1].takeIf { it.isNotBlank() } ?: match.groupValues[3]
            "Capítulo $captEp"
        }
    }

    // Animación de relleno (pulsación suave)
    val infiniteTransition = rememberInfiniteTransition(label = "StremioTitleGlow")
    // Swings from 0.05 to 0.95 and back, 2200 ms each way, so the mask never fully covers or fully
    // clears the crisp layer.
    val animatedFillProgress by infiniteTransition.animateFloat(
        initialValue = 0.05f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "FillProgress"
    )

    // Configuración de Coil para transparencia total (ARGB_8888)
    val imageRequest = remember(context, logoUrl) {
        // ARGB_8888 with RGB565 disallowed keeps the logo's alpha channel, so transparent logo
        // areas stay transparent under the faint layer and under the DstOut erase. This is the
        // only request whose error listener sets isLogoError.
        ImageRequest.Builder(context)
            .data(logoUrl)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .allowRgb565(false)
            .crossfade(true)
            .listener(
                onError = { _, _ ->
                    isLogoError = true
                }
            )
            .build()
    }

    // Same request without the listener; the crisp layer uses it and follows the flag set by the
    // faint layer's request.
    val plainImageRequest = remember(context, logoUrl) {
        ImageRequest.Builder(context)
            .data(logoUrl)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .allowRgb565(false)
            .crossfade(true)
            .build()
    }

    // Children paint in order: black base, backdrop, vignette, top label, then the central column
    // on top.
    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        // Backdrop Cinemático
        if (safeBackdropUrl.isNotBlank()) {
            // Backdrop fades in over 400 ms and is drawn at 40% opacity, cropped to fill the
            // screen.
            val overlayBackdropRequest = ImageRequest.Builder(context)
                .data(safeBackdropUrl)
                .crossfade(400)
                .build()
            AsyncImage(
                model = overlayBackdropRequest,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .alpha(0.40f),
                contentScale = ContentScale.Crop
            )
        }

        // Viñeta oscura radial
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0x80000000),
                            Color(0xD9000000),
                            Color(0xFA000000)
                        ),
                        radius = 1400f
                    )
                )
        )

        // Etiqueta Superior Fina
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 48.dp, top = 36.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Prefixed with an arrow glyph; the episode label is appended after a bullet only when
            // present, and the whole line is cut to one line with an ellipsis.
            Text(
                text = if (!episodeTitle.isNullOrBlank()) "‹   $displayTitle • $episodeTitle" else "‹   $displayTitle",
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        // Logo/Marca Central
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 64.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Both layers are children of this centered box, so they stack exactly on top of each
            // other; the box is at least 580 dp wide and between 90 and 160 dp tall.
            Box(
                modifier = Modifier
                    .widthIn(min = 580.dp)
                    .heightIn(min = 90.dp, max = 160.dp),
                contentAlignment = Alignment.Center
            ) {
                // 1. Capa de Relleno/Matización Tenue (Opacidad 22%)
                Box(modifier = Modifier.alpha(0.22f)) {
                    // Uses the same condition as the crisp layer, so both layers always show the
                    // same kind of content.
                    if (logoUrl.isNotBlank() && !isLogoError) {
                        AsyncImage(
                            model = imageRequest,
                            contentDescription = title,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.heightIn(max = 160.dp).widthIn(min = 380.dp)
                        )
                    } else {
                        // Text fallback for a blank or failed logo: the uppercase display title
                        // and, when known, the episode label.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = displayTitle.uppercase(),
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = TextStyle(
                                    color = Color.White,
                                    fontSize = 38.sp,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 2.sp
                                )
                            )
                            // The episode subtitle appears only in the text fallback; in logo mode
                            // the episode shows only in the top label.
                            if (!episodeTitle.isNullOrBlank()) {
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = episodeTitle,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = adaptiveColor.copy(alpha = 0.90f),
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Medium,
                                        letterSpacing = 1.sp
                                    )
                                )
                            }
                        }
                    }
                }

                // 2. Capa de Trazado Nítido + Máscara de Relleno Irregular
                Box(
                    modifier = Modifier
                        .alpha(0.98f)
                        .drawWithContent {
                            // The content is painted first, so the erase below works on pixels
                            // already drawn.
                            drawContent()
                            // The wave line is measured from the top; with a 100 px tall box and
                            // progress 0.25 it sits at y=75, so the crisp copy survives in rows 0
                            // to 75 and the faint layer shows through below. At 0.95 only the top
                            // 5 px stay crisp.
                            val fillHeight = size.height * (1f - animatedFillProgress)
                            val strokePath = Path()
                            strokePath.moveTo(0f, fillHeight)
                            // Twelve segments give 13 points; interior points alternate 9 px above
                            // (even i) and 9 px below (odd i) the line, while both end points stay
                            // on it so the edge meets the sides level.
                            val steps = 12
                            val stepWidth = size.width / steps
                            for (i in 0..steps) {
                                val x = i * stepWidth
                                val offset = if (i % 2 == 0) -9f else 9f
                                val currentY = if (i == 0 || i == steps) fillHeight else fillHeight + offset
                                strokePath.lineTo(x, currentY)
                            }
                            // Closes the polygon along the bottom edge, so the clip region is
                            // everything below the wave.
                            strokePath.lineTo(size.width, size.height)
                            strokePath.lineTo(0f, size.height)
                            strokePath.close()
                            // DstOut with an opaque color removes destination alpha, so the
                            // clipped area turns transparent; the 0.98 alpha puts this box in its
                            // own graphics layer, so only the crisp copy is erased, not the faint
                            // layer or backdrop beneath.
                            clipPath(path = strokePath, clipOp = ClipOp.Intersect) {
                                // Borra los píxeles opacos bajo la línea de relleno
                                drawRect(color = Color.Black, size = size, blendMode = BlendMode.DstOut)
                            }
                        }
                ) {
                    if (logoUrl.isNotBlank() && !isLogoError) {
                        AsyncImage(
                            model = plainImageRequest,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier.heightIn(max = 160.dp).widthIn(min = 380.dp)
                        )
                    } else {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = displayTitle.uppercase(),
                                textAlign = TextAlign.Center,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = TextStyle(
                                    color = Color.White,
                                    fontSize = 38.sp,
                                    fontWeight = FontWeight.Black,
                                    letterSpacing = 2.sp
                                )
                            )
                            if (!episodeTitle.isNullOrBlank()) {
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = episodeTitle,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    style = TextStyle(
                                        color = adaptiveColor.copy(alpha = 0.90f),
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Medium,
                                        letterSpacing = 1.sp
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Cartel de Halloween
            if (isHalloween) {
                // Shown only when the active theme id is exactly "HALLOWEEN"; the message is the
                // one picked when the overlay entered composition.
                Spacer(modifier = Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.55f))
                        .padding(horizontal = 14.dp, vertical = 5.dp)
                ) {
                    Text(
                        text = selectedLoadingMessage,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = adaptiveColor.copy(alpha = 0.95f),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.8.sp
                        )
                    )
                }
            }

            // Gold-bordered pill showing the caller's badge text as given.
            if (!badge.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(14.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.65f))
                        .border(
                            width = 1.dp,
                            color = Color(0xFFFFD700).copy(alpha = 0.75f),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .padding(horizontal = 14.dp, vertical = 6.dp)
                ) {
                    Text(
                        text = badge,
                        textAlign = TextAlign.Center,
                        style = TextStyle(
                            color = Color(0xFFFFD700),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.5.sp
                        )
                    )
                }
            }

            // Hidden for zero or negative values.
            if (resumeMillis > 0) {
                Spacer(modifier = Modifier.height(18.dp))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color.White.copy(alpha = 0.1f))
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                ) {
                    // Integer division drops the milliseconds; for example 3,725,000 ms gives 3725
                    // s, so h=1, m=2, s=5.
                    val totalSecs = (resumeMillis / 1000).coerceAtLeast(0)
                    val h = totalSecs / 3600
                    val m = (totalSecs % 3600) / 60
                    val s = totalSecs % 60
                    // The hours field appears only from one hour upward, so 3725 s reads
                    // "01:02:05" while 125 s reads "02:05".
                    val timeString = if (h > 0) "%02d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
                    Text(
                        text = "Reanudando en $timeString",
                        color = adaptiveColor.copy(alpha = 0.90f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp
                    )
                }
            }
        }
    }
}
