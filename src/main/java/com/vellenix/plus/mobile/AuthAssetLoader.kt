/*
 * Loads images for the login screens: the fixed local background, remote backgrounds sized to the
 * screen, and panel logos resolved through the branding manager. It can also preload an image into
 * Glide's cache. Local loads also start a background sync. Remote loads cap the image size,
 * disable animation, set a timeout and cache everything on disk, so repeat loads can come from
 * cache.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.util.TypedValue
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.vellenix.plus.AppBackgroundManager
import com.vellenix.plus.R

object AuthAssetLoader {
    fun loadPremium3Background(activity: Activity, imageView: ImageView) {
        // Premium 3 usa sempre o drawable local fixo R.drawable.fundo.
        AppBackgroundManager.loadInto(imageView, R.drawable.fundo)
        // Passing the application context keeps the sync from holding a reference to the activity.
        AppBackgroundManager.syncAsync(activity.applicationContext, false)
    }

    fun loadLocalBackground(activity: Activity, imageView: ImageView, @DrawableRes resId: Int = R.drawable.fundo) {
        // Ignora resId e sempre aponta para R.drawable.fundo.
        AppBackgroundManager.loadInto(imageView, R.drawable.fundo)
        AppBackgroundManager.syncAsync(activity.applicationContext, false)
    }

    fun loadBackground(activity: Activity, imageView: ImageView, url: String) {
        val dm = activity.resources.displayMetrics
        // The target is the screen size clamped to 360–900 by 640–1600; a 1080x2400 screen decodes
        // at 900x1600, which keeps memory bounded.
        val targetW = dm.widthPixels.coerceIn(360, 900)
        val targetH = dm.heightPixels.coerceIn(640, 1600)

        Glide.with(activity)
            .load(url)
            .apply(
                RequestOptions()
                    .override(targetW, targetH)
                    .downsample(DownsampleStrategy.CENTER_OUTSIDE)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .centerCrop()
                    .dontAnimate()
                    .timeout(7000)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            )
            .into(imageView)
    }

    fun loadLogo(activity: Activity, imageView: ImageView, url: String, sizeDp: Int) {
        // Converts dp to pixels, then clamps the result to 48–260; 120dp at density 3 gives 360px,
        // which is clamped to 260.
        val sizePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            sizeDp.toFloat(),
            activity.resources.displayMetrics
        ).toInt().coerceIn(48, 260)

        val finalUrl = PanelBrandingManager.resolveLogoUrl(activity, url)

        Glide.with(activity)
            .load(finalUrl)
            .apply(
                RequestOptions()
                    .override(sizePx, sizePx)
                    .fitCenter()
                    .dontAnimate()
                    .timeout(7000)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            )
            .into(imageView)
    }

    fun preload(activity: Activity, url: String) {
        if (url.isBlank()) return

        // Only URLs that carry both logo markers are rewritten through the branding manager, as
        // loadLogo does; any other URL is loaded as given.
        val finalUrl = if (
            url.contains("logo.php") && url.contains("app_image=1")
        ) {
            PanelBrandingManager.resolveLogoUrl(activity, url)
        } else {
            url
        }

        try {
            // Uses the application context, so the preload is not bound to the activity; any
            // exception is dropped, which makes the preload best effort.
            Glide.with(activity.applicationContext)
                .load(finalUrl)
                .apply(
                    RequestOptions()
                        .override(360, 360)
                        .fitCenter()
                        .dontAnimate()
                        .timeout(5000)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                )
                .preload()
        } catch (ignored: Exception) {
        }
    }
}
