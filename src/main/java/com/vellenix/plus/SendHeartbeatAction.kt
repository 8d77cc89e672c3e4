/*
 * Posts one series playback heartbeat as a form to the heartbeat endpoint, taking the title,
 * cover, owner id, version and HTTP client from the player activity. It is a function value, so
 * invoking it sends one request, and that request blocks the calling thread because it uses
 * execute().
 */
package com.vellenix.plus

import okhttp3.FormBody
import okhttp3.Request

// Envia o heartbeat de reprodução da série
class SendHeartbeatAction(
    private val mac: String,
    private val activity: SeriesPlayerActivity,
    private val url: String,
    private val positionMs: Long,
    private val durationMs: Long,
    private val isPlaying: String
) : () -> Unit {
    override fun invoke() {
        sendRequest()
    }
    
    fun sendRequest() {
        try {
            val requestBody = FormBody.Builder()
                .add("mac", mac)
                .add("device_type", "tv")
                .add("revendedor_id", activity.resolveHeartbeatOwnerId().toString())
                .add("content_type", "series")
                .add("content_title", activity.serieName.ifBlank { activity.currentEpisodeLabel() })
                .add("content_logo", activity.serieCover)
                .add("content_url", url)
                .add("position_ms", positionMs.toString())
                .add("duration_ms", durationMs.toString())
                .add("is_playing", isPlaying)
                .add("app_screen", "SeriesPlayerActivity")
                .add("app_version", activity.getAppVersionSafe())
                .build()
            
            val request = Request.Builder()
                .url(VxEndpointRuntime.Api.getHEARTBEAT())
                .post(requestBody)
                .build()
            
            // The response is closed unread so its connection is released. Every exception is
            // swallowed, so a failed heartbeat is dropped without a retry.
            activity.getClient().newCall(request).execute().close()
        } catch (e: Exception) {
            // Ignorar erros de heartbeat
        }
    }
}
