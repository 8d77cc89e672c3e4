package com.vellenix.plus

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

/** Opções do Glide para carregar background */
internal object GlideOptsBg : Function0<RequestOptions> {
    /**
     * Prefers 2 bytes per pixel over 4 where the image allows. dontAnimate skips the fade-in.
     * dontAnimate skips Glide transitions so backgrounds appear at once; disk and memory caching
     * stay on.
     */
    override fun invoke(): RequestOptions {
        return RequestOptions()
            .format(DecodeFormat.PREFER_RGB_565)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .skipMemoryCache(false)
            .dontAnimate()
    }
}
