package com.melritix.flipegramtv.ui.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.db.WatchProgressEntity
import com.melritix.flipegramtv.data.stream.LocalStreamingServer
import com.melritix.flipegramtv.data.stream.forgetInstance
import com.melritix.flipegramtv.data.stream.openTestDatabase
import com.melritix.flipegramtv.data.stream.getRange
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.stream.standInMedia
import com.melritix.flipegramtv.data.stream.v2.LocalStreamingServerV2
import com.melritix.flipegramtv.data.stream.waitFor
import com.melritix.flipegramtv.data.telegram.EpisodeItem
import com.melritix.flipegramtv.data.telegram.RealTelegramService
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager
import com.melritix.flipegramtv.ui.player.v2.VideoPlayerScreenV2
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The built-in players as MainActivity shows them for a PlaybackSession: the stand-in's film "Ojos
 * de verano" (file 4, 3 s) through tdfile:// in V2 and through the 8080 server in V1, with the app
 * (TeveFlipeApp) and its servers running. The first player also plays a test file of its own,
 * src/test/resources/two-audio-two-subtitles.mkv (5 KB, 31 s, seekable): two PCM audio tracks
 * (sound in the first 0.1 s) and two UTF-8 subtitle tracks, none tagged with a language, so each
 * takes Matroska's default, English.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class VideoPlayerScreensTest {

    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var app: TeveFlipeApp
    private val mediaId = "-1004296746003_3"
    private val unavailable = mutableListOf<Triple<String, Long, Long>>()
    private var playing by mutableStateOf(true)
    private val servers = mutableListOf<NanoHTTPD>()

    @Before
    fun signIn() {
        openTestDatabase()
        app = TeveFlipeApp.instance
        val manager = app.clientManager
        // The app's start may outlast the stand-in's QR delay: the "other device" then has
        // confirmed the QR login and only the password is left.
        waitFor("QR o contraseña") { manager.authState.value.let { it is TelegramAuthState.QrCodeReady || it is TelegramAuthState.PasswordRequested } }
        if (manager.authState.value is TelegramAuthState.QrCodeReady) {
            signInByPhone(manager)
        } else {
            manager.sendPassword("palomitas")
            waitFor("sesión") { manager.authState.value == TelegramAuthState.Authenticated }
        }
    }

    @After
    fun stop() {
        // The hand-off marks are process-wide; the next test starts with none.
        MainActivity.isExternalPlayerActive = false
        LocalStreamingServerV2.isExternalPlaybackActive = false
        // The app's own servers hold the fixed ports only if no other process had them.
        (servers + listOfNotNull(app.streamingServer8080, app.streamingServerV2)).forEach { it.stop() }
        app.clientManager.scope.cancel()
        app.clientManager.closeClient()
        forgetInstance(TelegramClientManager::class.java)
        forgetInstance(RealTelegramService::class.java)
    }

    private fun play(fileId: Int = 4, startPositionMs: Long = 0L, next: EpisodeItem? = null, onNext: ((EpisodeItem) -> Unit)? = null) =
        rule.setContent {
            if (playing) {
                VideoPlayerScreenV2(
                    "tdfile://$fileId?type=video%2Fmp4", "Ojos de verano", mediaId, null, next != null, 0, -1004296746003L, 3L,
                    fileId, 3000L, next, null, null, null, startPositionMs, onNext, { playing = false },
                    { id, messageId, chatId -> unavailable += Triple(id, messageId, chatId) }, null
                )
            }
        }

    /** Moves the player's (Robolectric) clock and the Compose clock on together until [condition]. */
    private fun advanceUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Sin llegar a: $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            rule.mainClock.advanceTimeBy(20)
            Thread.sleep(10)
        }
    }

    private fun player(): Player {
        fun find(view: View): PlayerView? = view as? PlayerView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(rule.activity.window.decorView)!!.player!!
    }

    /** The first player (V1) on [url], as the film "Ojos de verano". */
    private fun playFirstPlayer(url: () -> String) =
        rule.setContent {
            VideoPlayerScreen(url(), "Ojos de verano", mediaId, "", false, 0, -1004296746003L, 3L, 4, 3000L, null, null, {}, null, null)
        }

    private val twoTrackFile = Uri.fromFile(File("src/test/resources/two-audio-two-subtitles.mkv")).toString()

    /** Whether each track of [type] plays, in the order of the menu's list. */
    private fun selected(type: Int) = player().currentTracks.groups.filter { it.type == type }.map { it.isSelected }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun savedPosition() = runBlocking { WatchProgressDatabase.getDatabase(app).watchProgressDao().getProgress(mediaId) }?.lastPositionMs

    private fun press(keyCode: Int = KeyEvent.KEYCODE_MENU) {
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        rule.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test
    fun filmPlaysThroughTdfileAndSavesItsPositionOnExit() {
        play()
        advanceUntil("READY") { player().playbackState == Player.STATE_READY }
        assertEquals(3000L, player().duration / 100 * 100)
        advanceUntil("posición > 1,5 s") { player().currentPosition > 1500L }
        val position = player().currentPosition
        // Leaving the player (onBack) saves where it stood.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        advanceUntil("progreso guardado") { savedPosition() != null }
        assertTrue(savedPosition()!! >= position)
    }

    @Test
    fun aFilmLeftAtItsEndCountsAsWatched() {
        play()
        advanceUntil("final") { player().playbackState == Player.STATE_ENDED }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        advanceUntil("progreso guardado") { savedPosition() != null }
        assertTrue(runBlocking { WatchProgressDatabase.getDatabase(app).watchProgressDao().getProgress(mediaId) }!!.isCompleted)
    }

    @Test
    fun theLoadingScreenTakesTheSeasonalTheme() {
        app.getSharedPreferences("teveflipe_prefs", 0).edit().putString("pref_cached_theme_json", """{"activeThemeId": "HALLOWEEN", "name": "Halloween"}""").commit()
        SeasonalThemeManager.init(app)
        // The screen's clock moves only here, so a film that is ready at once still shows the screen fading.
        rule.mainClock.autoAdvance = false
        play()
        // Until the film plays, the loading screen shows one of the theme's messages.
        advanceUntil("mensaje de Halloween") { listOf("🎃", "👻", "🕯️", "🦇", "🔮").any { shown(it) } }
        SeasonalThemeManager.setSeasonalThemesEnabled(app, false)
    }

    @Test
    fun playingAgainResumesAtTheSavedPosition() {
        val dao = WatchProgressDatabase.getDatabase(app).watchProgressDao()
        runBlocking { dao.saveProgress(WatchProgressEntity(mediaId = mediaId, title = "Ojos de verano", lastPositionMs = 2000L, totalDurationMs = 3000L)) }
        // As "continue watching" does: the saved position is the start position.
        play(startPositionMs = runBlocking { dao.getProgress(mediaId) }!!.lastPositionMs)
        advanceUntil("READY") { player().playbackState == Player.STATE_READY }
        assertTrue(player().currentPosition in 2000L until 2500L)
    }

    @Test
    fun nextEpisodeKeyMarksThisOneWatchedAndOpensTheNext() {
        val next = EpisodeItem("-1004296746003_5", -1004296746003L, 5L, 2, 15, 3, "Los Vecinos S01E03", "Los.Vecinos.S01E03.mp4", 0L, 2, "0:02")
        val opened = mutableListOf<EpisodeItem>()
        play(next = next) { opened += it }
        advanceUntil("READY") { player().playbackState == Player.STATE_READY }
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals(listOf(next), opened)
        // Saved at its full length, so it counts as seen.
        advanceUntil("progreso guardado") { savedPosition() != null }
        assertEquals(3000L, savedPosition()!! / 100 * 100)
    }

    @Test
    fun firstPlayerPlaysTheLocalHttpStream() {
        // A server of its own like the app's 8080 one, on a free port.
        val server = LocalStreamingServer(0, app.clientManager).apply { start(30_000, false) }
        servers += server
        val port = server.listeningPort
        rule.setContent {
            VideoPlayerScreen(
                "http://127.0.0.1:$port/stream?file_id=4&size=0&name=Ojos.De.Verano.1971.mp4", "Ojos de verano", mediaId, "",
                false, 0, -1004296746003L, 3L, 4, 3000L, null, null, {}, null, null
            )
        }
        advanceUntil("READY") { player().playbackState == Player.STATE_READY }
        assertEquals(3000L, player().duration / 100 * 100)
    }

    @Test
    fun menuListsTheFileAudioTracks() {
        play()
        advanceUntil("pistas") { player().currentTracks.groups.any { it.type == C.TRACK_TYPE_AUDIO } }
        press()
        advanceUntil("menú") { shown("Pistas de Audio (1)") }
        rule.onNodeWithText("Audio y Subtítulos", substring = true).assertExists()
    }

    @Test
    fun brokenFileShowsTheClassifiedErrorAndIsPurged() {
        play(fileId = 999)
        advanceUntil("error") { shown("Contenido no disponible") }
        rule.onNodeWithText("Entendido").assertExists()
        // The item is reported to the caller, which purges it from the catalogue.
        assertEquals(listOf(Triple(mediaId, 3L, -1004296746003L)), unavailable)
    }

    @Test
    fun backOnAnUnreadableFileErrorLeavesAsVolverDoes() {
        // The stand-in's Marea.Negra.1984.mkv holds random bytes.
        play(fileId = 2306)
        advanceUntil("error") { shown("ESTRUCTURA DE VÍDEO NO VÁLIDA") }
        rule.onNodeWithText("Abrir con VLC").assertExists()
        press(KeyEvent.KEYCODE_BACK)
        rule.waitForIdle()
        assertFalse(playing)
    }

    @Test
    fun externalHandOffStartsActionViewOnThe8081Stream() {
        play()
        advanceUntil("pistas") { player().currentTracks.groups.isNotEmpty() }
        press()
        advanceUntil("menú") { shown("Abrir en reproductor externo") }
        rule.onNodeWithText("Abrir en reproductor externo", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val uri: Uri = intent.data!!
        assertEquals("127.0.0.1:8081", uri.authority)
        assertEquals("4", uri.getQueryParameter("file_id"))
        // That address serves the film's bytes (asked of a server like the app's, on a free port).
        val segments = LocalStreamingServerV2(app, app.clientManager, 0).apply { start(30_000, false) }
        servers += segments
        val (status, body) = getRange(segments.listeningPort, "${uri.path}?${uri.encodedQuery}", "bytes=0-99")
        assertEquals(206, status)
        assertArrayEquals(standInMedia("ojos-de-verano.mp4").copyOf(100), body)
        assertEquals(false, playing)
        // Marked as handed off, so leaving the player keeps the 8081 session for the other app.
        assertTrue(MainActivity.isExternalPlayerActive && LocalStreamingServerV2.isExternalPlaybackActive)
    }

    @Test
    fun anotherVideoOnTheSameScreenPlaysThroughANewPlayer() {
        val server = LocalStreamingServer(0, app.clientManager).apply { start(30_000, false) }
        servers += server
        val second = "http://127.0.0.1:${server.listeningPort}/stream?file_id=5&size=0&name=Rio.De.Plata.1949.mp4"
        var url by mutableStateOf("http://127.0.0.1:${server.listeningPort}/stream?file_id=4&size=0&name=Ojos.De.Verano.1971.mp4")
        playFirstPlayer({ url })
        advanceUntil("READY") { player().playbackState == Player.STATE_READY }
        url = second
        // The new player plays the new file to its end, which saves it at its full length.
        advanceUntil("segundo vídeo visto") {
            runBlocking { WatchProgressDatabase.getDatabase(app).watchProgressDao().getProgress(mediaId) }
                ?.let { it.videoStreamUrl == second && it.lastPositionMs == it.totalDurationMs } == true
        }
        // The view shows the new player, not the released one.
        assertEquals(Player.STATE_ENDED, player().playbackState)
    }

    @Test
    fun theNextEpisodeOnTheSameScreenStartsWithoutThePrompt() {
        // The next episode is a copy of the same 31 s file; the caller passes it with its own id.
        val second = Uri.fromFile(File(Uri.parse(twoTrackFile).path!!).copyTo(File(app.cacheDir, "S01E02.mkv"), true)).toString()
        val next = EpisodeItem("-1004296746003_5", -1004296746003L, 5L, 2, 15, 2, "Los Vecinos S01E02", "S01E02.mkv", 0L, 31, "0:31")
        var episode by mutableStateOf(mediaId to twoTrackFile)
        rule.setContent {
            VideoPlayerScreen(episode.second, "Los Vecinos", episode.first, "", true, 2, -1004296746003L, 3L, 4, 31_000L, next,
                { episode = it.id to second }, {}, null, null)
        }
        advanceUntil("READY") { player().playbackState == Player.STATE_READY }
        player().seekTo(30_000L)
        advanceUntil("final") { player().playbackState == Player.STATE_ENDED }
        advanceUntil("aviso") { shown("Siguiente episodio en") }
        rule.onNodeWithText("▶ Ver ahora").performSemanticsAction(SemanticsActions.OnClick)
        val later = rule.mainClock.currentTime + 1_000
        advanceUntil("1 s del siguiente") { rule.mainClock.currentTime >= later }
        assertFalse(shown("Siguiente episodio en"))
    }

    @Test
    fun menuPlaysTheChosenOfTwoAudioAndOfTwoSubtitleTracksInOneLanguage() {
        playFirstPlayer({ twoTrackFile })
        advanceUntil("READY") { player().playbackState == Player.STATE_READY }
        assertEquals(listOf(true, false), selected(C.TRACK_TYPE_AUDIO))
        assertEquals(listOf(true, false), selected(C.TRACK_TYPE_TEXT))
        press()
        advanceUntil("menú") { shown("Pistas de Audio (2)") }
        rule.onAllNodesWithText("EN")[1].performSemanticsAction(SemanticsActions.OnClick)
        advanceUntil("segunda pista de audio") { selected(C.TRACK_TYPE_AUDIO) == listOf(false, true) }

        press()
        advanceUntil("menú") { shown("Subtítulos (2)") }
        rule.onNodeWithText("EN 2").performSemanticsAction(SemanticsActions.OnClick)
        advanceUntil("segundos subtítulos") { selected(C.TRACK_TYPE_TEXT) == listOf(false, true) }
    }
}
