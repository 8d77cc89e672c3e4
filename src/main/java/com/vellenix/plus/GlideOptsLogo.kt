package com.vellenix.plus

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal object GlideOptsLogo : Lambda<RequestOptions>(0), Function0<RequestOptions> {
  /**
   * Prefers 2-byte RGB_565 pixels over 4-byte ARGB, e.g. a 200x300 logo uses 120 KB, not 240 KB.
   */
  override fun invoke(): RequestOptions = RequestOptions()
      .format(DecodeFormat.PREFER_RGB_565)
      .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
      .skipMemoryCache(false)
      .dontAnimate()
}
