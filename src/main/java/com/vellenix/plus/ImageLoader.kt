/*
 * Loads a trimmed image URL into an ImageView through Glide, decoding as RGB_565 with a 0.18
 * thumbnail, center crop and no animation. When the URL is blank, any Glide request on the view is
 * cleared and the fallback resource is shown, or no drawable if there is none. When the layout
 * params carry positive width and height, the decode is sized to them. Every exception is
 * swallowed, and the last resort is to set the fallback resource directly.
 */
package com.vellenix.plus

import android.app.Activity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy

object ImageLoader {

    @JvmOverloads
    fun load(imageView: ImageView, imageUrl: String, fallbackRes: Int? = null) {
        val url = imageUrl.trim()

        // Si la Activity est√° cerrando o destruida, NO tocar Glide.
        val activity = imageView.context as? Activity
        // Returning early keeps loads from starting for an Activity that is going away, and a
        // context that is not an Activity skips this check.
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) return

        if (url.isBlank()) {
            // Limpiar la vista y mostrar el fallback, ignorando errores
            try {
                Glide.with(imageView).clear(imageView)
                if (fallbackRes != null) imageView.setImageResource(fallbackRes) else imageView.setImageDrawable(null)
            } catch (e: Exception) {
                // ignore
            }
            return
        }

        try {
            // MATCH_PARENT and WRAP_CONTENT are stored as negative values, so a size of, for
            // example, -2 x 300 takes the branch without override below.
            val w = imageView.layoutParams?.width ?: 0
            val h = imageView.layoutParams?.height ?: 0

            // RGB_565 para menos RAM + thumbnail r√°pido
            val req = Glide.with(imageView)
                .load(url)
                .format(DecodeFormat.PREFER_RGB_565)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .thumbnail(0.18f)
                .centerCrop()

            if (fallbackRes != null) {
                req.placeholder(fallbackRes)
                    .error(fallbackRes)
                    .fallback(fallbackRes)
            }

            // Usar override solo si tenemos medidas reales
            if (w > 0 && h > 0) {
                req.override(w, h).into(imageView)
            } else {
                req.into(imageView)
            }
        } catch (e: Exception) {
            // Si Glide falla, fallback simple y silencioso.
            if (fallbackRes != null) {
                try {
                    imageView.setImageResource(fallbackRes)
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
    }
}
