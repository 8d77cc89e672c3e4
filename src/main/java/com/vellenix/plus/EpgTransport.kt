/*
 * Sends Xtream player_api EPG requests through the app's shared OkHttpClient and turns every
 * outcome into a RawResult passed to a callback. get puts stream_id and an optional limit in the
 * URL query for any action, while postShortEpg sends credentials, action and parameters as a
 * multipart form. Each method reports a URL-building failure, a network failure, a synchronous
 * enqueue failure or a completed HTTP response through exactly one callback call. Network results
 * arrive asynchronously on OkHttp's callback thread, so callers must not assume the UI thread.
 */
package com.vellenix.plus

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Xtream EPG transport; URLs are built via XtreamEndpoint.
 */
object EpgTransport {

    /**
     * Looked up on every call instead of cached, so requests always use whatever client
     * networkManager currently holds.
     */
    private fun client(): OkHttpClient =
        TheFullTvApp.instance.networkManager.okHttpClient

    fun get(
        dns: String,
        user: String,
        pass: String,
        action: String,
        streamId: Int,
        limit: Int? = null,
        callback: (RawResult) -> Unit
    ) {
        // If building the URL throws, the callback gets code 0 with an error prefixed "url_" plus
        // the exception class name, and no request is sent.
        val url = try {
            val query = linkedMapOf("stream_id" to streamId.toString())
            // A null, zero or negative limit is left out of the query entirely.
            if (limit != null && limit > 0) query["limit"] = limit.toString()
            XtreamEndpoint.playerApi(dns, user, pass, action, query)
        } catch (e: Throwable) {
            callback(RawResult(false, 0, "", "url_${e.javaClass.simpleName}"))
            return
        }

        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json, text/plain, */*")
            .build()

        try {
            client().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(RawResult(false, 0, "", e.javaClass.simpleName))
                }
                override fun onResponse(call: Call, response: Response) {
                    // use closes the response after the body is read, which releases the
                    // connection. A body that fails to read becomes an empty string.
                    response.use { resp ->
                        val body = runCatching { resp.body?.string().orEmpty() }.getOrDefault("")
                        // Non-2xx responses still have error null. Callers must check successful
                        // and code, not error, to detect HTTP failures.
                        callback(
                            RawResult(
                                successful = resp.isSuccessful,
                                code = resp.code,
                                body = body,
                                error = null
                            )
                        )
                    }
                }
            })
        } catch (e: Throwable) {
            // Catches failures thrown synchronously by client lookup or enqueue, reporting them
            // with code 0 and the exception class name.
            callback(RawResult(false, 0, "", e.javaClass.simpleName))
        }
    }

    /** POSTs get_short_epg as a multipart form to player_api. */
    fun postShortEpg(
        dns: String,
        user: String,
        pass: String,
        streamId: Int,
        limit: Int? = null,
        callback: (RawResult) -> Unit
    ) {
        // The URL has no action or query here because the credentials and parameters are sent in
        // the POST form body.
        val url = try {
            XtreamEndpoint.playerApi(dns, user, pass)
        } catch (e: Throwable) {
            callback(RawResult(false, 0, "", "url_${e.javaClass.simpleName}"))
            return
        }

        val formBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("username", user)
            .addFormDataPart("password", pass)
            .addFormDataPart("action", "get_short_epg")
            .addFormDataPart("stream_id", streamId.toString())
        // As in get, the limit field is only added when it is positive.
        if (limit != null && limit > 0) formBuilder.addFormDataPart("limit", limit.toString())
        val body = formBuilder.build()

        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Accept", "application/json, text/plain, */*")
            .build()

        try {
            client().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(RawResult(false, 0, "", e.javaClass.simpleName))
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        val text = runCatching { resp.body?.string().orEmpty() }.getOrDefault("")
                        callback(
                            RawResult(
                                successful = resp.isSuccessful,
                                code = resp.code,
                                body = text,
                                error = null
                            )
                        )
                    }
                }
            })
        } catch (e: Throwable) {
            callback(RawResult(false, 0, "", e.javaClass.simpleName))
        }
    }

    /**
     * A code of 0 means no HTTP response was received. In that case error holds an exception class
     * name, optionally prefixed "url_".
     */
    data class RawResult(
        val successful: Boolean,
        val code: Int,
        val body: String,
        val error: String? = null
    )
}
