/*
 * Produces a fresh set of Glide request options on each call: prefer 16-bit RGB_565 decoding,
 * automatic disk caching, memory cache kept, no animation.
 */
package com.vellenix.plus

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

internal object BgOptionsProvider : () -> RequestOptions {
    override fun invoke(): RequestOptions = RequestOptions()
        .format(DecodeFormat.PREFER_RGB_565)
        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        .skipMemoryCache(false)
        .dontAnimate()
}
