/*
 * Supplies the Cast framework's configuration. getCastOptions builds notification options, wraps
 * them with PosterImagePicker and media session support into media options, then adds launch
 * options and the receiver id from string resources. Both the notification and the expanded
 * controller open ExpandedControlsActivity.
 */
package com.vellenix.plus.mobile

import android.content.Context
import com.google.android.gms.cast.LaunchOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.ImageHints
import com.google.android.gms.cast.framework.media.ImagePicker
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationOptions
import com.google.android.gms.common.images.WebImage
import com.vellenix.plus.R

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        // The indices from compactActionIndices point into the list from notificationActions, so
        // reordering that list changes which buttons the compact notification shows.
        val notificationOptions = NotificationOptions.Builder()
            .setActions(
                notificationActions(),
                compactActionIndices()
            )
            .setTargetActivityClassName(ExpandedControlsActivity::class.java.name)
            .build()
        val mediaOptions = CastMediaOptions.Builder()
            .setImagePicker(PosterImagePicker())
            .setMediaSessionEnabled(true)
            .setNotificationOptions(notificationOptions)
            .setExpandedControllerActivityClassName(ExpandedControlsActivity::class.java.name)
            .build()

        val launchOptions = LaunchOptions.Builder()
            .setAndroidReceiverCompatible(true)
            .build()

        return CastOptions.Builder()
            .setLaunchOptions(launchOptions)
            .setEnableReconnectionService(true)
            .setReceiverApplicationId(context.getString(R.string.mobile_cast_app_id))
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null

    private fun notificationActions(): List<String> = listOf(
        MediaIntentReceiver.ACTION_REWIND,
        MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
        MediaIntentReceiver.ACTION_STOP_CASTING
    )

    /**
     * Indices 1 and 2 select toggle playback and stop casting, so rewind at index 0 appears only
     * in the expanded notification.
     */
    private fun compactActionIndices(): IntArray = intArrayOf(1, 2)

    private class PosterImagePicker : ImagePicker() {
        override fun onPickImage(mediaMetadata: MediaMetadata?, type: ImageHints): WebImage? {
            // Null metadata or an empty image list yields null, so no image is offered.
            val images = mediaMetadata?.images
            if (images.isNullOrEmpty()) return null
            // A single image serves every request; with two or more, hint type 0 gets the first
            // and any other type the second, e.g. images [a, b] give b for type 1.
            return when {
                images.size == 1 -> images[0]
                type.type == 0 -> images[0]
                else -> images[1]
            }
        }
    }
}
