/*
 * Sends one heartbeat POST to BaseUrl.heartbeat() with a prepared form body through the activity's
 * panelHttp client.
 */
package com.vellenix.plus.mobile

import okhttp3.FormBody
import okhttp3.Request

class HeartbeatSender(
    private val body: FormBody,
    private val activity: SeriesPlayerActivity
) : () -> Unit {
    override fun invoke() {
        try {
            val request = Request.Builder()
                .url(BaseUrl.heartbeat())
                .post(body)
                .build()
            // execute() blocks the calling thread; closing the response frees the connection, and
            // any failure is swallowed with no retry.
            activity.panelHttp.newCall(request).execute().close()
        } catch (_: Exception) {
        }
    }
}
