/*
 * STAND-IN for the app's remote stores (telemetry-rtdb.example and theme-rtdb.example in the
 * code, Realtime-Database-style REST trees): a small local HTTP server holding one JSON tree,
 * loaded from a data file in stubs/remote/. GET /a/b.json reads a node ("null" when absent), PUT
 * sets it, PATCH merges into it, POST appends it under a new key; GET with
 * "Accept: text/event-stream" opens an event stream that sends the node at once and again after
 * every write. Other paths serve files from the "files" folder beside the data file. "{{host}}"
 * in the data stands for this server's own address. Writes stay in memory.
 *
 * The user profiles (/users/<id>) are a licence check: this server never serves one and refuses
 * writes there, so the app applies its fallback (demo) role. Only test code may override
 * userProfile() to serve another.
 */
package com.melritix.stubs.remote

import fi.iki.elonen.NanoHTTPD
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

open class RemoteStoreServer(dataFile: File, port: Int = 0) : NanoHTTPD("127.0.0.1", port) {

    private val filesDir = File(dataFile.parentFile, "files")
    private val root = JSONObject(dataFile.readText())
    private val streams = CopyOnWriteArrayList<EventStream>()
    private var pushCount = 0

    val url: String get() = "http://127.0.0.1:$listeningPort"

    fun startServer(): RemoteStoreServer = apply { start(SOCKET_READ_TIMEOUT, true) }

    override fun stop() {
        streams.forEach { it.close() }
        super.stop()
    }

    /** The profile node of a user: none, whatever the id. */
    protected open fun userProfile(telegramId: String): JSONObject? = null

    override fun useGzipWhenAccepted(r: Response) = false

    override fun serve(session: IHTTPSession): Response {
        val uri = session.uri.trim('/')
        if (!uri.endsWith(".json")) return serveFile(uri)
        val path = uri.removeSuffix(".json").split('/').filter { it.isNotEmpty() }
        if (path.firstOrNull() == "users") {
            if (session.method != Method.GET) return json(Response.Status.FORBIDDEN, """{"error":"Permission denied"}""")
            return json(Response.Status.OK, text(if (path.size == 2) userProfile(path[1]) else null))
        }
        synchronized(this) {
            return when (session.method) {
                Method.GET -> if (session.headers["accept"].orEmpty().contains("text/event-stream")) {
                    openStream(path)
                } else {
                    json(Response.Status.OK, text(node(path)))
                }
                Method.PUT -> {
                    val value = JSONTokener(body(session)).nextValue()
                    if (path.isEmpty()) return json(Response.Status.BAD_REQUEST, """{"error":"root"}""")
                    val parent = objectAt(path.dropLast(1))
                    if (value == JSONObject.NULL) parent.remove(path.last()) else parent.put(path.last(), value)
                    changed()
                    json(Response.Status.OK, text(value))
                }
                Method.PATCH -> {
                    val patch = JSONObject(body(session))
                    val target = objectAt(path)
                    patch.keys().forEach { target.put(it, patch.get(it)) }
                    changed()
                    json(Response.Status.OK, patch.toString())
                }
                Method.POST -> {
                    val key = "-N%06d".format(++pushCount)
                    objectAt(path).put(key, JSONTokener(body(session)).nextValue())
                    changed()
                    json(Response.Status.OK, JSONObject().put("name", key).toString())
                }
                else -> json(Response.Status.METHOD_NOT_ALLOWED, """{"error":"method"}""")
            }
        }
    }

    private fun node(path: List<String>): Any? {
        var current: Any? = root
        for (key in path) current = (current as? JSONObject)?.opt(key) ?: return null
        return current
    }

    // The object at path, created (or replacing a plain value) where missing.
    private fun objectAt(path: List<String>): JSONObject {
        var current = root
        for (key in path) {
            current = current.optJSONObject(key) ?: JSONObject().also { current.put(key, it) }
        }
        return current
    }

    // Any JSON value as text; "null" for none.
    private fun text(value: Any?): String =
        if (value == null) "null" else JSONArray().put(value).toString().removePrefix("[").removeSuffix("]").replace("{{host}}", url)

    private fun body(session: IHTTPSession): String {
        val bytes = ByteArray(session.headers["content-length"]?.toIntOrNull() ?: 0)
        DataInputStream(session.inputStream).readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun json(status: Response.Status, body: String) = newFixedLengthResponse(status, "application/json; charset=utf-8", body)

    private fun serveFile(name: String): Response {
        val file = File(filesDir, name)
        if (name.contains("..") || !file.isFile) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", file.inputStream(), file.length())
    }

    private fun openStream(path: List<String>): Response {
        val stream = EventStream(path)
        streams += stream
        stream.send(text(node(path)))
        return newChunkedResponse(Response.Status.OK, "text/event-stream", stream).apply { addHeader("Cache-Control", "no-cache") }
    }

    private fun changed() = streams.forEach { it.send(text(node(it.path))) }

    /** The body of one event-stream response: "put" events queued by writes, until closed. */
    private inner class EventStream(val path: List<String>) : InputStream() {
        private val queue = LinkedBlockingQueue<ByteArray>()
        private var current = ByteArray(0)
        private var pos = 0
        @Volatile private var closed = false

        fun send(data: String) {
            queue.put("event: put\ndata: {\"path\":\"/\",\"data\":$data}\n\n".toByteArray(Charsets.UTF_8))
        }

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (pos >= current.size) {
                if (closed || !isAlive) return -1
                current = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                pos = 0
            }
            val n = minOf(len, current.size - pos)
            System.arraycopy(current, pos, b, off, n)
            pos += n
            return n
        }

        override fun close() {
            closed = true
            streams.remove(this)
        }
    }
}
