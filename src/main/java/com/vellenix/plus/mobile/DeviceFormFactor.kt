/*
 * Decides whether the app runs on a television or a phone-type device, and exposes that as a wire
 * value ("tv" or "mobile") and as a display label. isTv tries, in order, the UI mode, the leanback
 * feature, the television feature, and then substring hints in the lowercased Build model, product
 * and device names. It stops at the first match. Each system lookup is wrapped so that an
 * exception counts as "not TV" and the next check still runs.
 */
package com.vellenix.plus.mobile

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

object DeviceFormFactor {

    const val MOBILE = "mobile"
    const val TV = "tv"

    @JvmStatic
    fun isTv(context: Context): Boolean {
        val appContext = context.applicationContext

        val uiModeTv = runCatching {
            val uiModeManager = appContext.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        }.getOrDefault(false)

        if (uiModeTv) return true

        val packageManager = appContext.packageManager

        val hasLeanback = runCatching {
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        }.getOrDefault(false)

        if (hasLeanback) return true

        val hasTelevisionFeature = runCatching {
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        }.getOrDefault(false)

        if (hasTelevisionFeature) return true

        // A missing Build field becomes an empty string, which matches no hint.
        val model = (Build.MODEL ?: "").lowercase()
        val product = (Build.PRODUCT ?: "").lowercase()
        val device = (Build.DEVICE ?: "").lowercase()

        val tvHints = listOf(
            "android tv",
            "google tv",
            "tv box",
            "smart tv",
            "bravia",
            "aft",
            "mibox",
            "mi box",
            "mxq"
        )

        // The hints are substrings, so any model, product or device name containing one of them
        // counts as a TV.
        return tvHints.any { hint ->
            model.contains(hint) || product.contains(hint) || device.contains(hint)
        }
    }

    @JvmStatic
    fun type(context: Context): String {
        // realtimeCheck sends this value as device_type.
        return if (isTv(context)) TV else MOBILE
    }

    @JvmStatic
    fun label(context: Context): String {
        return if (isTv(context)) "Android TV" else "Celular"
    }
}
