package com.vellenix.plus

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal object GlideOptsBg : Lambda<RequestOptions>(0), Function0<RequestOptions> {
  /**
   * dontAnimate skips Glide transitions so backgrounds appear at once; disk and memory caching
   * stay on.
   */
  override fun invoke(): RequestOptions = RequestOptions()
      .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
      .skipMemoryCache(false)
      .dontAnimate()
}
