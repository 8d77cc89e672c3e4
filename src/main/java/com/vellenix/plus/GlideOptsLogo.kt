package com.vellenix.plus

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/** Opções do Glide para carregar logo */
internal object GlideOptsLogo : Function0<RequestOptions> {
    /**
     * Same settings as the background. A fresh instance each call keeps one caller's changes from
     * reaching another.
     * Prefers 2-byte RGB_565 pixels over 4-byte ARGB, e.g. a 200x300 logo uses 120 KB, not 240 KB.
     */
    override fun invoke(): RequestOptions {
        return RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
    }
}
