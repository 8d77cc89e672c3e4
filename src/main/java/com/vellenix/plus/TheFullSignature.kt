/*
 * Builds a centered signature label. text() turns a stored int table back into a UTF-8 string.
 * view() wraps that string in a TextView styled at a full or a compact size.
 */
package com.vellenix.plus

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.TextView

object TheFullSignature {
    // Signature text bytes, each XOR-ed with 0x5a.
    private val encodedBytes = intArrayOf(
        30, 63, 41, 53, 52, 44, 53, 54, 44, 51, 62, 53, 122, 57, 53, 55, 122, 170, 197, 200,
        198, 122, 42, 53, 40, 122, 14, 18, 31, 28, 15, 22, 22
    )

    fun text(): String = try {
        // Each int is XOR-ed and passed through toByte(), which keeps its low 8 bits. The
        // resulting byte array is then decoded as UTF-8, and any exception yields an empty string.
        encodedBytes.map { (it xor 0x5a).toByte() }.toByteArray().toString(Charsets.UTF_8)
    } catch (e: Exception) {
        ""
    }

    fun view(context: Context, compact: Boolean = false): TextView {
        return TextView(context).apply {
            text = this@TheFullSignature.text()
            // Compact mode lowers both the text alpha (150 instead of 210) and the view alpha
            // (0.72 instead of 0.94). It also uses 9.5 sp normal text instead of 12.5 sp bold.
            setTextColor(Color.argb(if (compact) 150 else 210, 255, 255, 255))
            textSize = if (compact) 9.5f else 12.5f
            typeface = Typeface.create(Typeface.DEFAULT, if (compact) Typeface.NORMAL else Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            alpha = if (compact) 0.72f else 0.94f
            setPadding(dp(context, 4), dp(context, 2), dp(context, 4), dp(context, 2))
            background = null
        }
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 2 dp at density 1.75 gives 3.5 + 0.5 =
     * 4 px.
     */
    private fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()
}
