/*
 * Draws the inside of the play button row: a 22dp play icon, an 8dp spacer, then a bold 15sp
 * label. Only the label varies, and it is picked from the loading, resume and episode state, with
 * movie wording when isMovie is set.
 */
package com.melritix.flipegramtv.ui.series

import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.SizeKt
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.IconKt
import androidx.tv.material3.TextKt
import kotlin.ResultKt

import com.melritix.flipegramtv.data.telegram.EpisodeItem

internal class PlayButtonContent(
    private val loading: Boolean,
    private val item: EpisodeItem?,
    private val loadingCount: Int,
    private val isMovie: Boolean,
    private val canResume: Boolean,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, i: Int) {
        val string: String
        IconKt.Icon_ww6aTOc(SizeKt.getPlayArrow(), null, Modifier.Companion.size(22.dp), 0L, composer, 432, 8)
        OffsetKt.Spacer(composer, Modifier.Companion.width(8.dp))
        // The checks run in order. Loading with no item wins, so a loadingCount of 3 shows
        // "Cargando (3)...". Once an item exists, loading is ignored and canResume decides: a
        // series episode numbered 5 reads "Continuar Cap. 5" when resumable and "Reproducir Cap.
        // 5" otherwise.
        string = if (loading && item == null) {
            if (loadingCount > 0) "Cargando (" + loadingCount + ")..." else if (isMovie) "Cargando películas..." else "Cargando capítulos..."
        } else if (canResume) {
            (if (isMovie) "Continuar Película " + (if (item != null) Integer.valueOf(item.episodeNumber) else "") else "Continuar Cap. " + (if (item != null) Integer.valueOf(item.episodeNumber) else "")).toString()
        } else if (item != null) {
            val episodeNumber: Int = item.episodeNumber
            if (isMovie) {
                // A movie numbered 1 gets the ordinal form "Ver 1ª Película", while 2 gives "Ver
                // Película 2".
                if (episodeNumber == 1) "Ver 1ª Película" else "Ver Película " + item.episodeNumber
            } else {
                "Reproducir Cap. $episodeNumber"
            }
        } else {
            if (isMovie) "Ver Película" else "Reproducir"
        }
        TextKt.Text_fLXpl1I(
            string,
            null,
            0L,
            ResultKt.getSp(15),
            FontWeight.Bold,
            null,
            0L,
            null,
            0L,
            0,
            false,
            0,
            null,
            null,
            composer,
            199680,
            0,
            65494
        )
    }
}
