/*
 * castOrConnect looks up the current Cast session. Without a connected one, it opens the chooser
 * through openDeviceChooser and loads nothing. With a connection, it builds the metadata and media
 * info from its arguments, sends an autoplay load to the remote client and opens
 * ExpandedControlsActivity. Errors are shown as toasts instead of being thrown.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.common.images.WebImage

/**
 * Sends a title to the connected Cast device. Without a session the device chooser opens first
 * (CastConnectActivity); the user taps Cast again once connected.
 */
object CastMediaHelper {

    fun openDeviceChooser(activity: Activity) {
        try {
            activity.startActivity(Intent(activity, CastConnectActivity::class.java))
        } catch (_: Exception) {
            Toast.makeText(activity, "Transmissão indisponível neste aparelho", Toast.LENGTH_SHORT).show()
        }
    }

    fun castOrConnect(
        activity: Activity,
        title: String,
        channel: String,
        url: String,
        logoUrl: String,
        isM3U8: Boolean,
        isLive: Boolean
    ) {
        val session = try {
            CastContext.getSharedInstance(activity).sessionManager.currentCastSession
        } catch (_: Throwable) {
            null
        }
        // A session that exists but is not connected is treated the same as no session.
        val client = session?.takeIf { it.isConnected }?.remoteMediaClient
        if (client == null) {
            openDeviceChooser(activity)
            return
        }
        // Live titles use the generic metadata type and STREAM_TYPE_LIVE; everything else is sent
        // as a movie with a buffered stream.
        val metadata = MediaMetadata(if (isLive) MediaMetadata.MEDIA_TYPE_GENERIC else MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, title)
            putString(MediaMetadata.KEY_SUBTITLE, channel)
            // A blank logo URL adds no image.
            if (logoUrl.isNotBlank()) addImage(WebImage(Uri.parse(logoUrl)))
        }
        // Only two content types are sent: HLS when isM3U8 is true, otherwise video/mp4.
        val info = MediaInfo.Builder(url)
            .setStreamType(if (isLive) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(if (isM3U8) "application/x-mpegURL" else "video/mp4")
            .setMetadata(metadata)
            .build()
        try {
            // The load result is not awaited, so the controls screen opens right after the request
            // is sent.
            client.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build())
            activity.startActivity(Intent(activity, ExpandedControlsActivity::class.java))
        } catch (_: Exception) {
            Toast.makeText(activity, "Não foi possível transmitir", Toast.LENGTH_SHORT).show()
        }
    }
}
