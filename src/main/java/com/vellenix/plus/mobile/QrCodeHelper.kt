package com.vellenix.plus.mobile

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * QR codes drawn on the phone screens (block screen, expiry modal). Null when the payload is blank
 * or cannot be encoded, so callers fall back to the panel's QR image.
 */
object QrCodeHelper {

    /** White modules on a transparent background, for dark screens. */
    fun createWhiteTransparent(payload: String, size: Int): Bitmap? =
        render(payload, size, Color.WHITE, Color.TRANSPARENT)

    /** Black modules on white, with the quiet zone. */
    fun createBlackOnWhite(payload: String, size: Int): Bitmap? =
        render(payload, size, Color.BLACK, Color.WHITE)

    private fun render(payload: String, size: Int, on: Int, off: Int): Bitmap? {
        val text = payload.trim()
        if (text.isEmpty() || size <= 0) return null
        return try {
            val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(matrix.width * matrix.height)
            for (y in 0 until matrix.height) {
                val row = y * matrix.width
                for (x in 0 until matrix.width) pixels[row + x] = if (matrix.get(x, y)) on else off
            }
            Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
        } catch (_: Exception) {
            null
        }
    }
}
