package com.melritix.flipegramtv.data.telemetry

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue

/** Writes a node of a store replacement the way its admin would (PUT of a JSON value). */
internal fun putJson(url: String, json: String) {
    val request = Request.Builder().url(url).put(json.toRequestBody("application/json".toMediaType())).build()
    OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
}

/** Waits up to five seconds for work the app does in the background. */
internal fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
    assertTrue("no llegó a tiempo", condition())
}
