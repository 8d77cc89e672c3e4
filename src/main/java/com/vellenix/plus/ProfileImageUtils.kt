/*
 * Turns an image picked by content Uri into a JPEG in the app cache that is sized for upload.
 * decodeScaled first reads the image already shrunk toward MAX_EDGE. It uses ImageDecoder on API
 * 28 and above, and two-pass BitmapFactory sampling below that. createUploadFile then scales the
 * longest edge down to MAX_EDGE if it is still larger, compresses at quality 88 and checks the
 * written size. Decode errors, images that are too large and output outside the size limit all
 * come back as null rather than as an exception.
 */
package com.vellenix.plus

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

object ProfileImageUtils {
    /**
     * Longest allowed edge in pixels, so for example a 4000x3000 image ends up as 1280x960.
     */
    private const val MAX_EDGE = 1280
    /**
     * Upper bound of 5 MiB on the written JPEG; a larger file fails the check and the call returns
     * null.
     */
    private const val MAX_BYTES = 5L * 1024L * 1024L

    /**
     * Each call creates a new cache file; nothing in this object deletes it afterwards, so the
     * caller owns it.
     */
    fun createUploadFile(context: Context, uri: Uri): File? {
        return runCatching {
            // This return leaves createUploadFile itself with null when decoding produced no
            // bitmap.
            val original = decodeScaled(context, uri) ?: return null
            try {
                // Second shrink step, needed because BitmapFactory's power-of-two sampling can
                // leave an edge up to twice MAX_EDGE.
                val scaled = if (max(original.width, original.height) > MAX_EDGE) {
                    val scale = MAX_EDGE.toFloat() / max(original.width, original.height).toFloat()
                    // coerceAtLeast(1) keeps very thin images valid: a 5000x2 image scales by
                    // 0.256 to 1280x0, and the guard raises the height to 1.
                    val width = (original.width * scale).toInt().coerceAtLeast(1)
                    val height = (original.height * scale).toInt().coerceAtLeast(1)
                    Bitmap.createScaledBitmap(original, width, height, true)
                } else {
                    original
                }

                try {
                    // The nanoTime suffix gives each call its own file name, so repeated uploads
                    // do not overwrite one another.
                    val outputFile = File(context.cacheDir, "profile_upload_${System.nanoTime()}.jpg")
                    FileOutputStream(outputFile).use { output ->
                        check(scaled.compress(Bitmap.CompressFormat.JPEG, 88, output))
                        output.flush()
                    }
                    val outputSize = outputFile.length()
                    // Empty output or output above MAX_BYTES throws IllegalStateException, which
                    // runCatching turns into null.
                    check(outputSize in 1L..MAX_BYTES)
                    outputFile
                } finally {
                    // Only a separately created scaled bitmap is recycled here; the original is
                    // freed in the outer finally block.
                    if (scaled !== original && !scaled.isRecycled) {
                        scaled.recycle()
                    }
                }
            } finally {
                // Runs on success and on failure alike, so the decoded bitmap is released before
                // the method returns.
                if (!original.isRecycled) {
                    original.recycle()
                }
            }
        }.getOrNull()
    }

    /**
     * Returns a bitmap whose longest edge is at most MAX_EDGE on API 28+, or at most twice
     * MAX_EDGE below it. Images above 40 million pixels are refused: by exception on the first
     * path and by null on the second.
     */
    private fun decodeScaled(context: Context, uri: Uri): Bitmap? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(context.contentResolver, uri)
            ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                val width = info.size.width.coerceAtLeast(1)
                val height = info.size.height.coerceAtLeast(1)
                val pixels = width.toLong() * height.toLong()
                // Thrown from the header listener before any pixels are allocated;
                // createUploadFile's runCatching maps it to null.
                if (pixels > 40_000_000L) throw IllegalArgumentException("Imagem com resolução muito alta")
                // min(1f, ...) never upscales: an 800x600 image keeps scale 1, while a 4000x3000
                // image gets 0.32 and decodes at 1280x960.
                val scale = min(1f, MAX_EDGE.toFloat() / max(width, height).toFloat())
                decoder.setTargetSize(
                    (width * scale).toInt().coerceAtLeast(1),
                    (height * scale).toInt().coerceAtLeast(1)
                )
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        } else {
            // The first pass reads only the dimensions, so the pixel-count guard runs before any
            // pixel memory is allocated.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // A stream that could not be opened or parsed leaves non-positive bounds, which also
            // ends the call with null.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth.toLong() * bounds.outHeight.toLong() > 40_000_000L) return null
            var sampleSize = 1
            // Doubles the sample size until the sampled longest edge is at most 2*MAX_EDGE. For
            // 6000x4000: 6000 and then 3000 are above 2560, so the size stops at 4, giving 1500.
            while (max(bounds.outWidth / sampleSize, bounds.outHeight / sampleSize) > MAX_EDGE * 2) {
                sampleSize *= 2
            }
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // A second stream is opened because the bounds pass consumed the first; the result is
            // null if the provider cannot open it.
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        }
    }
}
