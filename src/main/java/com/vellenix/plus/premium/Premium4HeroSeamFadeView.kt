/*
 * Draws a non-interactive horizontal gradient across the whole view and keeps it hidden from
 * accessibility services. The shader is built lazily in onDraw and cached together with the size
 * it was built for. onSizeChanged clears that cached size, so the next draw rebuilds the gradient
 * for the new dimensions.
 */
package com.vellenix.plus.premium

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import kotlin.math.min

class Premium4HeroSeamFadeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        isDither = true
    }

    /**
     * A value of -1 means no shader has been built for the current size.
     */
    private var shaderWidth = -1
    private var shaderHeight = -1

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) {
            shaderWidth = -1
            shaderHeight = -1
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return

        // The shader is also rebuilt if it was never set.
        if (shaderWidth != w || shaderHeight != h || paint.shader == null) {
            // Density is floored at 1, so the bounds below never fall under 260 and 430 pixels.
            val density = resources.displayMetrics.density.coerceAtLeast(1f)
            // The blend is 46% of the width, clamped to 260–430 dp. At density 2 and w=1000, 460
            // is raised to 520 pixels.
            val desiredWidth = (w * 0.46f).coerceIn(260f * density, 430f * density)
            // The blend is capped at the view width and is at least one pixel. On a 400-pixel view
            // at density 2, the 520 pixels become 400.
            val blendWidth = min(w.toFloat(), desiredWidth).coerceAtLeast(1f)

            // CLAMP repeats the end colour past blendWidth, across the rest of the rectangle.
            paint.shader = LinearGradient(
                0f,
                0f,
                blendWidth,
                0f,
                intArrayOf(),
                floatArrayOf(0f, 0.20f, 1f),
                Shader.TileMode.CLAMP,
            )
            shaderWidth = w
            shaderHeight = h
        }

        // Fills the whole view; the gradient changes only along x.
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
    }
}
