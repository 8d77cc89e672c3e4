/*
 * Downloads an image on a background thread, decodes it downsampled to the target view's size and
 * posts the bitmap to the main thread. The view's tag holds the URL last requested for it, and the
 * posted block applies the bitmap only while the tag still matches. A view rebound to another URL
 * in the meantime therefore keeps its newer image. Any failure is swallowed and leaves the view
 * unchanged.
 */
package com.vellenix.plus.mobile

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object ImageLoader {
    private val mainHandler = Handler(Looper.getMainLooper())

    fun load(imageView: ImageView, imageUrl: String) {
        val safeUrl = imageUrl.trim()
        // A blank URL clears the tag, so any download still running for this view is dropped when
        // it arrives.
        if (safeUrl.isBlank()) {
            imageView.tag = null
            return
        }
        imageView.tag = safeUrl
        thread(priority = 4) {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(safeUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 7000
                    readTimeout = 7000
                    doInput = true
                    connect()
                }
                val bytes = BufferedInputStream(connection.inputStream).use { it.readBytes() }
                if (bytes.isEmpty()) return@thread
                // This first decode reads only the dimensions, so the sample size is known before
                // any pixels are allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                // Before layout the view reports zero size, so 320 px is assumed for that side.
                val reqWidth = imageView.width.takeIf { it > 0 } ?: 320
                val reqHeight = imageView.height.takeIf { it > 0 } ?: 320
                val options = BitmapFactory.Options().apply {
                    inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight)
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options) ?: return@thread
                // Only apply the bitmap if the view has not been rebound to another URL meanwhile
                mainHandler.post {
                    if (imageView.tag == safeUrl) {
                        imageView.setImageBitmap(bitmap)
                    }
                }
            } catch (_: Exception) {
            } finally {
                try { connection?.disconnect() } catch (_: Exception) { }
            }
        }
    }

    /**
     * Doubles the sample while both halved dimensions divided by it still reach the request. For
     * example, a 2000x1000 image at 320x320 gives halves of 1000 and 500: sample 1 passes and
     * becomes 2, then 500/2=250 fails, so the result is 2. Any non-positive input returns 1.
     */
    internal fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) return 1
        var sample = 1
        val halfHeight = height / 2
        val halfWidth = width / 2
        while (halfHeight / sample >= reqHeight && halfWidth / sample >= reqWidth) {
            sample *= 2
        }
        return sample.coerceAtLeast(1)
    }
}
