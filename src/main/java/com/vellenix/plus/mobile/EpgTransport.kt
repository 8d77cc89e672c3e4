/*
 * Fetches one stream's short program guide from a server's player_api.php endpoint and passes the
 * raw response text to a callback. fetchShortEpg validates its inputs, builds the endpoint from
 * the host string and sends a GET with the fields as query parameters. If that request fails, gets
 * a non-success status or returns a blank body, the same fields are sent again as a POST form.
 * Both requests go through execute on one lazily built OkHttp client, so callbacks run on OkHttp's
 * background threads. The callback runs once per call and gets null on bad input, a bad host or a
 * failed fallback.
 */
package com.vellenix.plus.mobile

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object EpgTransport {

    /**
     * Built on first use: 8 s connect, 12 s read and 10 s write timeouts, retries on connection
     * failure, and redirects followed even between http and https.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    fun fetchShortEpg(
        dns: String,
        user: String,
        pass: String,
        streamId: Int,
        callback: (String?) -> Unit
    ) {
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) {
            callback(null)
            return
        }

        val endpoint = playerApiUrl(dns)
        if (endpoint == null) {
            callback(null)
            return
        }

        // HttpUrl's builder percent-encodes each value, so credentials with special characters are
        // sent intact.
        val url = endpoint.newBuilder()
            .addQueryParameter("username", user)
            .addQueryParameter("password", pass)
            .addQueryParameter("action", "get_short_epg")
            .addQueryParameter("stream_id", streamId.toString())
            .build()

        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", "THEFULLTV-Android")
            .build()

        // Fall back to a POST request when the GET answer is unusable
        execute(request) { body, ok ->
            if (ok && !body.isNullOrBlank()) {
                callback(body)
            } else {
                // The fallback reuses the already parsed endpoint, so the host string is not
                // parsed again.
                fetchShortEpgPost(endpoint, user, pass, streamId, callback)
            }
        }
    }

    private fun fetchShortEpgPost(
        endpoint: HttpUrl,
        user: String,
        pass: String,
        streamId: Int,
        callback: (String?) -> Unit
    ) {
        val body = FormBody.Builder()
            .add("username", user)
            .add("password", pass)
            .add("action", "get_short_epg")
            .add("stream_id", streamId.toString())
            .build()

        val request = Request.Builder()
            .url(endpoint)
            .post(body)
            .header("Accept", "application/json, text/plain, */*")
            .header("User-Agent", "THEFULLTV-Android")
            .build()

        // Unlike the GET path, a successful but blank body is passed on as it is rather than
        // turned into null.
        execute(request) { responseBody, ok ->
            callback(if (ok) responseBody else null)
        }
    }

    private fun execute(
        request: Request,
        result: (String?, Boolean) -> Unit
    ) {
        client.newCall(request).enqueue(object : Callback {
            // Network errors, timeouts and cancellations all come back as (null, false).
            override fun onFailure(call: Call, e: IOException) {
                result(null, false)
            }

            override fun onResponse(call: Call, response: Response) {
                // use() closes the response. A body that cannot be read becomes null, while the
                // success flag still follows the status code, so a 200 can yield (null, true).
                response.use {
                    result(runCatching { it.body?.string() }.getOrNull(), it.isSuccessful)
                }
            }
        })
    }

    private fun playerApiUrl(dns: String): HttpUrl? {
        val clean = dns.trim()
        if (clean.isBlank()) return null

        val withScheme = when {
            clean.lowercase(Locale.ROOT).startsWith("http://") -> clean
            clean.lowercase(Locale.ROOT).startsWith("https://") -> clean
            else -> "http://$clean"
        }.trimEnd('/')

        return "$withScheme/player_api.php".toHttpUrlOrNull()
    }
}
