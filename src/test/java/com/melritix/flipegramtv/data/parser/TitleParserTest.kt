package com.melritix.flipegramtv.data.parser

import com.melritix.flipegramtv.data.stream.v2.multipart.MultipartGrouperKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TitleParserTest {

    @Test
    fun seasonAndEpisodeMarkersMakeASeries() {
        val p = TitleParser.parse("Breaking.Bad.S02E05.1080p.mkv")
        assertTrue(p.isSeries)
        assertEquals(2, p.season)
        assertEquals(5, p.episode)
        assertEquals("Breaking Bad", p.cleanTitle)
        assertEquals("1080p", p.qualityTag)

        val x = TitleParser.parse("Dark 3x07 Latino.mp4")
        assertEquals(3, x.season)
        assertEquals(7, x.episode)
        assertTrue(x.hasMultiAudio)
    }

    @Test
    fun bareEpisodeNumberTakesTheSeasonFromTheTopic() {
        val p = TitleParser.parse("Capitulo 4", topicName = "Temporada 2")
        assertTrue(p.isSeries)
        assertEquals(2, p.season)
        assertEquals(4, p.episode)
    }

    @Test
    fun filmKeepsItsYearAndLosesTags() {
        val p = TitleParser.parse("The Matrix (1999) [Dual] 4K.mkv")
        assertFalse(p.isSeries)
        assertNull(p.season)
        assertEquals("1999", p.year)
        assertEquals("The Matrix", p.cleanTitle)
        assertEquals("4K UHD", p.qualityTag)
        assertEquals("The Matrix", TitleParser.cleanMovieTitle("The.Matrix.1999.1080p.mkv"))
        // A release group after the tags goes; a hyphenated title word stays.
        assertEquals("Arrival", TitleParser.cleanMovieTitle("Arrival.1080p.x264-RARBG.mkv"))
        assertEquals("Spider-Man", TitleParser.cleanMovieTitle("Spider-Man.mkv"))

        val dash = TitleParser.parse("Amelie - 2001.mkv")
        assertFalse(dash.isSeries)
        assertNull(dash.episode)
        assertEquals("2001", dash.year)
    }

    @Test
    fun multipartSuffixesFoldToOneName() {
        assertEquals("Movie", TitleParser.stripExtensionAndMultipart("Movie.mkv.001"))
        assertEquals("Movie", TitleParser.stripExtensionAndMultipart("Movie.part1.rar"))
        assertEquals(
            MultipartGrouperKt.normalizeMultipartIdentity("Movie.Name.[1080p].mkv"),
            MultipartGrouperKt.normalizeMultipartIdentity("movie_name (1080p).MKV")
        )
    }

    @Test
    fun channelNamesPickTheirTab() {
        assertEquals("series", TitleParser.classifyChannelTab("Series HD/4K Latino"))
        assertEquals("peliculas", TitleParser.classifyChannelTab("Películas 4K"))
        assertNull(TitleParser.classifyChannelTab("Noticias"))
    }
}
