/*
 * An ImageView that never keeps or draws a BitmapDrawable whose bitmap is recycled, and clears its
 * image instead. setImageDrawable filters incoming drawables. onDraw checks again, because a
 * bitmap can be recycled after it was set. A draw-time RuntimeException whose message mentions a
 * recycled bitmap is absorbed by clearing the drawable, and any other one is rethrown.
 */
package com.vellenix.plus

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

class SafeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private fun hasRecycledBitmap(drawable: Drawable?): Boolean {
        // Null and non-bitmap drawables count as not recycled.
        val bitmap = (drawable as? BitmapDrawable)?.bitmap ?: return false
        return bitmap.isRecycled
    }

    private fun dropUnsafeDrawable() {
        try {
            // Goes through the override below, where null passes straight to super.
            setImageDrawable(null)
        } catch (_: Exception) {
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        if (hasRecycledBitmap(drawable)) {
            super.setImageDrawable(null)
            return
        }
        super.setImageDrawable(drawable)
    }

    override fun onDraw(canvas: Canvas) {
        try {
            val current = drawable
            if (hasRecycledBitmap(current)) {
                dropUnsafeDrawable()
                return
            }
            super.onDraw(canvas)
        } catch (error: RuntimeException) {
            val message = error.message.orEmpty()
            val isRecycledBitmapCrash =
                message.contains("recycled bitmap", ignoreCase = true) ||
                    message.contains("trying to use a recycled bitmap", ignoreCase = true)

            if (!isRecycledBitmapCrash) {
                throw error
            }

            dropUnsafeDrawable()
        }
    }
}
