package com.melritix.flipegramtv.data.stream

import androidx.test.core.app.ApplicationProvider
import com.melritix.flipegramtv.data.db.WatchProgressDatabase
import com.melritix.flipegramtv.data.telegram.TelegramAuthState
import com.melritix.flipegramtv.data.telegram.TelegramClientManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** The chat of the sample account that holds the split and 7z sets. */
const val SAGAS_CHAT_ID = -1004170022462L

fun waitFor(what: String, timeoutMs: Long = 8000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("Sin llegar a: $what")
        Thread.sleep(20)
    }
}

/** Drops a process singleton, so the next getInstance builds one on this test's app dirs. */
fun forgetInstance(type: Class<*>) {
    type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
}

/**
 * Opens the app's process-wide database on this test's application at once, under the lock that
 * getDatabase takes: work an earlier test left running (a player's save on exit, which the app
 * runs on a scope of its own) that asks for the database later gets this one, never one opened on
 * that test's application. The earlier database is left open for that work to finish on.
 */
fun openTestDatabase(): WatchProgressDatabase = synchronized(WatchProgressDatabase) {
    forgetInstance(WatchProgressDatabase::class.java)
    WatchProgressDatabase.getDatabase(ApplicationProvider.getApplicationContext())
}

/** A Telegram manager of its own, signed in to the TDLib stand-in's sample account. */
fun signedInManager(): TelegramClientManager {
    forgetInstance(TelegramClientManager::class.java)
    return TelegramClientManager.getInstance(ApplicationProvider.getApplicationContext()).also { signInByPhone(it) }
}

/** The manager starts with a QR login; typing a phone number switches to the code flow. */
fun signInByPhone(manager: TelegramClientManager) {
    waitFor("QR") { manager.authState.value is TelegramAuthState.QrCodeReady }
    manager.sendPhoneNumber("+34 600 111 222")
    waitFor("código") { manager.authState.value is TelegramAuthState.CodeRequested }
    manager.checkAuthenticationCode("24680")
    waitFor("contraseña") { manager.authState.value is TelegramAuthState.PasswordRequested }
    manager.sendPassword("palomitas")
    waitFor("sesión") { manager.authState.value == TelegramAuthState.Authenticated }
}

/** The bytes of a media file of the sample account. */
fun standInMedia(name: String): ByteArray = File("stubs/tdlib-data/media/$name").readBytes()

/** A GET with a Range header: the status and the body. */
fun getRange(port: Int, path: String, range: String): Pair<Int, ByteArray> {
    val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
    connection.setRequestProperty("Range", range)
    val status = connection.responseCode
    val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
    connection.disconnect()
    return status to (body ?: ByteArray(0))
}
