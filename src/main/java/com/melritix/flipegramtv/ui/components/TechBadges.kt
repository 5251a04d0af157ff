package com.melritix.flipegramtv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.melritix.flipegramtv.data.model.MediaItem
import com.melritix.flipegramtv.data.parser.TitleParser
import com.melritix.flipegramtv.ui.detail.TechBadge
import com.melritix.flipegramtv.ui.detail.TechBadgeType

/** Row of small badges, each in its own accent colour over its container colour. */
@Composable
fun TechBadgesRow(badges: List<TechBadge>, modifier: Modifier? = null) {
    Row(
        modifier = modifier ?: Modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        badges.forEach { badge ->
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(badge.containerColor)
                    .border(1.dp, badge.accentColor.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp)
            ) {
                Text(text = badge.label, color = badge.accentColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Badges read from the item's title and file name (quality, audio, language, age rating) and its
 * duration, in that order; a kind that is not found is left out.
 */
fun extractBadges(item: MediaItem): List<TechBadge> {
    val text = "${item.title} ${item.rawFileName}"
    fun has(pattern: String) = Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(text)
    val badges = mutableListOf<TechBadge>()
    val quality = TitleParser.parse(item.title, item.rawFileName).qualityTag
    if (quality.isNotEmpty()) {
        val accent = if (quality.startsWith("4K")) Color(0xFFFFD54F) else Color(0xFF00E5FF)
        badges += TechBadge(quality, TechBadgeType.QUALITY, accent, accent.copy(alpha = 0.15f))
    }
    val audio = when {
        has("\\batmos\\b") -> "Dolby Atmos"
        has("(?<![\\d.])7\\.1(?!\\d)") -> "7.1"
        has("(?<![\\d.])5\\.1(?!\\d)|\\bac3\\b") -> "5.1"
        has("\\bdts\\b") -> "DTS"
        has("\\baac\\b") -> "AAC"
        else -> ""
    }
    if (audio.isNotEmpty()) badges += TechBadge(audio, TechBadgeType.AUDIO, Color(0xFFB388FF), Color(0x26B388FF))
    val language = when {
        has("\\b(dual|multi)\\b") -> "Dual"
        has("\\blatino\\b") -> "Latino"
        has("\\b(castellano|español|spanish)\\b") -> "Castellano"
        has("\\b(vose|subtitulad[ao]s?|subs?)\\b") -> "VOSE"
        else -> ""
    }
    if (language.isNotEmpty()) badges += TechBadge(language, TechBadgeType.LANGUAGE, Color(0xFF81C784), Color(0x2681C784))
    Regex("(?<![\\w+])\\+(7|12|13|16|18)\\b").find(text)?.let {
        badges += TechBadge(it.value, TechBadgeType.AGE_RATING, Color(0xFFFF8A80), Color(0x26FF8A80))
    }
    formatDuration(item.durationMs, item.durationText)?.let {
        badges += TechBadge(it, TechBadgeType.DURATION, Color.White.copy(alpha = 0.85f), Color.White.copy(alpha = 0.1f))
    }
    return badges
}

/**
 * Running time as "1 h 44 min" or "44 min" from a positive duration in milliseconds; null without
 * one, so the caller keeps the item's own duration text.
 */
fun formatDuration(durationMs: Long, durationText: String): String? {
    if (durationMs <= 0L) return null
    val minutes = durationMs / 60_000L
    return if (minutes >= 60) "${minutes / 60} h ${minutes % 60} min" else "$minutes min"
}
