package com.melritix.flipegramtv.run

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import com.melritix.flipegramtv.MainActivity
import com.melritix.flipegramtv.TeveFlipeApp
import com.melritix.flipegramtv.data.stream.signInByPhone
import com.melritix.flipegramtv.data.telemetry.FirebaseTelemetryManager
import com.melritix.flipegramtv.data.theme.SeasonalThemeManager
import com.melritix.flipegramtv.data.tmdb.TmdbRepository
import com.melritix.stubs.remote.RemoteStoreServer
import com.melritix.stubs.tmdb.TmdbServer
import java.io.File
import java.time.Duration
import org.drinkless.tdlib.TdApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The start: the Android host's part, played by Robolectric (Maven profile `run`, never part of
 * `mvn test`). It starts the stand-ins on 127.0.0.1, points the app's settings at them, launches
 * TeveFlipeApp and MainActivity, plays the remote-control steps of -Dkeys (comma-separated: UP DOWN
 * LEFT RIGHT CENTER LONG_CENTER BACK MENU PLAY_PAUSE as keys to the top window, text:… typed into
 * the focused field, wait:N ms, unlist-topic:chatId:topicId on Telegram's side) and after the start
 * and each step prints the visible texts (the focused ones marked »), the current screen, started
 * Intents, WebView URLs and Toasts, and writes
 * target/run/step-NN.png. -Dsigned-in=true starts from the stand-in's sample account signed in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppRun {

    private val keys = mapOf(
        "UP" to KeyEvent.KEYCODE_DPAD_UP, "DOWN" to KeyEvent.KEYCODE_DPAD_DOWN,
        "LEFT" to KeyEvent.KEYCODE_DPAD_LEFT, "RIGHT" to KeyEvent.KEYCODE_DPAD_RIGHT,
        "CENTER" to KeyEvent.KEYCODE_DPAD_CENTER, "LONG_CENTER" to KeyEvent.KEYCODE_DPAD_CENTER,
        "BACK" to KeyEvent.KEYCODE_BACK, "MENU" to KeyEvent.KEYCODE_MENU,
        "PLAY_PAUSE" to KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    )
    private val composeRoots = mutableListOf<ViewRootForTest>()
    private var toastsSeen = 0
    private lateinit var activity: MainActivity

    @Test
    fun run() {
        val steps = System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEach { require(it in keys || it.startsWith("text:") || it.startsWith("unlist-topic:") || it.startsWith("wait:") && it.removePrefix("wait:").toLongOrNull() != null) { "Unknown step: $it (steps: ${keys.keys.joinToString(" ")}, text:…, wait:N, unlist-topic:chatId:topicId)" } }
        val store = RemoteStoreServer(File("stubs/remote/telemetry-rtdb.json")).startServer()
        val themeStore = RemoteStoreServer(File("stubs/remote/theme-rtdb.json")).startServer()
        val tmdb = TmdbServer(File("stubs/tmdb/tmdb.json")).startServer()
        FirebaseTelemetryManager.baseUrl = store.url
        SeasonalThemeManager.baseUrl = themeStore.url
        TmdbRepository.apiBase = tmdb.apiBase
        TmdbRepository.imageBase = tmdb.imageBase
        println("[run] remote store ${store.url}, theme store ${themeStore.url}, TMDB ${tmdb.url}")
        if (System.getProperty("signed-in") == "true") signInByPhone(TeveFlipeApp.instance.clientManager)

        File("target/run").deleteRecursively()
        ViewRootForTest.onViewCreatedCallback = { composeRoots += it }
        // The TV's remote: a D-pad input device of its own (not the virtual keyboard), which text
        // fields let move the focus on.
        shadowOf(TeveFlipeApp.instance.getSystemService(InputManager::class.java)).addInputDevice(
            InputDeviceBuilder.newBuilder().setId(REMOTE).setName("remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD)
                .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build()
        )
        // A TV is never in touch mode: its window gives the first focusable view the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(100)
        report(0, "start")
        steps.forEachIndexed { i, step ->
            play(step)
            report(i + 1, step)
        }
        ViewRootForTest.onViewCreatedCallback = null
        tmdb.stop()
        themeStore.stop()
        store.stop()
    }

    private fun play(step: String) {
        when {
            step.startsWith("wait:") -> settle(step.removePrefix("wait:").toLong())
            step.startsWith("unlist-topic:") -> {
                // Telegram's side, not a key: the forum's topic leaves its topic list and still answers by id.
                val (chatId, topicId) = step.removePrefix("unlist-topic:").split(':')
                println("[run] $step: " + activity.viewModel.telegramService.client?.execute(TdApi.RemoveTopicFromList(chatId.toLong(), TdApi.TopicListMain(), topicId.toInt())))
            }
            step.startsWith("text:") -> {
                val field = visibleNodes().firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true && SemanticsActions.SetText in it.config }
                if (field == null) println("[run] no focused text field for $step")
                else field.config.getOrNull(SemanticsActions.InsertTextAtCursor)?.action?.invoke(AnnotatedString(step.removePrefix("text:")))
                    ?: field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(textOf(field) + step.removePrefix("text:")))
                settle(300)
            }
            else -> {
                val code = keys.getValue(step)
                // The window manager hands keys to the top focusable window: a dialog over the activity.
                val window = composeRoots.map { it.view.rootView }.lastOrNull {
                    it.isAttachedToWindow && it !== activity.window.decorView &&
                        (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0
                } ?: activity.window.decorView
                val down = SystemClock.uptimeMillis()
                // Sent from the remote's D-pad device, as the TV's remote sends them (Robolectric's
                // KeyEvent answers getDevice() with the device its shadow is given, not by the id).
                fun remoteKey(at: Long, action: Int, repeat: Int = 0, flags: Int = 0) =
                    KeyEvent(down, at, action, code, repeat, 0, REMOTE, 0, flags, InputDevice.SOURCE_DPAD)
                        .also { Shadow.extract<ShadowInputEvent>(it).setDevice(InputDevice.getDevice(REMOTE)) }
                if (!window.dispatchKeyEvent(remoteKey(down, KeyEvent.ACTION_DOWN))) moveFocus(window, code)
                if (step == "LONG_CENTER") {
                    // A held key: the system repeats the down event and flags it as a long press.
                    settle(700)
                    window.dispatchKeyEvent(remoteKey(SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, 1, KeyEvent.FLAG_LONG_PRESS))
                } else settle(60)
                window.dispatchKeyEvent(remoteKey(SystemClock.uptimeMillis(), KeyEvent.ACTION_UP))
                settle(400)
            }
        }
    }

    /**
     * Lets [ms] pass, on the main looper's clock (frames, delays) and for the background threads.
     * Bounded: each 20 ms runs only the tasks due by its end, one by one, for at most a second, so
     * an animation that never ends (its frames move the clock themselves) does not hold the runner.
     */
    private fun settle(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 20).toInt().coerceAtLeast(1)) {
            Thread.sleep(20)
            val end = SystemClock.uptimeMillis() + 20
            val deadline = System.nanoTime() + 1_000_000_000
            while (System.nanoTime() < deadline) {
                // A frame asked for moves the clock at once; its task then falls past the end.
                val next = looper.nextScheduledTaskTime.toMillis()
                if (next > end || next == 0L && looper.isIdle) break
                looper.runOneTask()
            }
            if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        }
    }

    private fun report(index: Int, step: String) {
        println("\n===== step %02d: %s =====".format(index, step))
        // Laid out first, so a text just composed is printed with the step whose PNG shows it.
        composeRoots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        visibleNodes().forEach { node ->
            val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[campo: ${it.text}]" }) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
            val focused = generateSequence(node) { it.parent }.any { it.config.getOrNull(SemanticsProperties.Focused) == true }
            texts.filter { it.isNotBlank() }.forEach { println((if (focused) "» " else "  ") + it.replace("\n", " ⏎ ")) }
        }
        println("screen: ${activity.viewModel.currentScreen.value}")
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedActivity }.forEach { println("intent: ${describe(it)}") }
        generateSequence { app.nextStartedService }.forEach { println("service: ${describe(it)}") }
        composeRoots.map { it.view.rootView }.distinct().filter { it.isAttachedToWindow }.flatMap { webViews(it) }
            .forEach { println("webview: ${shadowOf(it).lastLoadedUrl}") }
        if (activity.isFinishing) println("activity: finishing")
        app.shownToasts.drop(toastsSeen).forEach { println("toast: ${toastText(it)}") }
        toastsSeen = app.shownToasts.size
        val file = File("target/run/step-%02d.png".format(index)).apply { parentFile!!.mkdirs() }
        file.outputStream().use { screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: $file")
    }

    /** The semantics nodes of every attached Compose root (the activity's, dialogs, popups) that lie on the screen. */
    private fun visibleNodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode, window: View) {
            val bounds = node.boundsInWindow
            if (bounds.width <= 0f || bounds.height <= 0f || bounds.right <= 0f || bounds.bottom <= 0f || bounds.left >= window.width || bounds.top >= window.height) return
            out += node
            node.children.forEach { walk(it, window) }
        }
        composeRoots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode, it.view) }
        return out
    }

    private fun describe(intent: Intent) = listOfNotNull(intent.action, intent.dataString, intent.type, intent.component?.className).joinToString(" ") +
        intent.extras?.let { extras -> " " + extras.keySet().associateWith { extras.get(it) } }.orEmpty()

    private fun webViews(view: View): List<WebView> =
        if (view is WebView) listOf(view) else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { webViews(group.getChildAt(it)) } }.orEmpty()

    private fun textOf(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    private fun toastText(toast: Toast): String =
        ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(Shadow.extract<ShadowToast>(toast)) as String? ?: "(vista propia)"

    /** The activity's window, with each other attached window (dialogs, popups) drawn over it where it lies. */
    private fun screenshot(): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        composeRoots.map { it.view.rootView }.filter { it !== decor && it.isAttachedToWindow }.distinct().forEach { window: View ->
            // Placed and dimmed as the window manager would: by the window's gravity and offsets.
            val params = window.layoutParams as WindowManager.LayoutParams
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect().also { Gravity.apply(params.gravity, window.width, window.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, it) }
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }
}

/** The input device id of the remote's D-pad (the virtual keyboard's is -1). */
private const val REMOTE = 1

/**
 * What the device's window (ViewRootImpl) does with an arrow key that no view handled: focus
 * moves from the focused view to the next one in that direction, or into the window when
 * nothing has focus.
 */
internal fun moveFocus(window: View, code: Int) {
    val direction = mapOf(KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT)[code] ?: return
    val focused = window.findFocus() ?: return run { window.restoreDefaultFocus() }
    val next = focused.focusSearch(direction)
    if (next != null && next !== focused) {
        val rect = Rect().also { focused.getFocusedRect(it) }
        (window as ViewGroup).offsetDescendantRectToMyCoords(focused, rect)
        window.offsetRectIntoDescendantCoords(next, rect)
        if (next.requestFocus(direction, rect)) return
    }
    window.dispatchUnhandledMove(focused, direction)
}
