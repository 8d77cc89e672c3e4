/*
 * Detects the kind of TV device the app runs on: Fire TV through an Amazon system feature or
 * "aft"-prefixed build identifiers and model names, and generic TV through leanback or television
 * features.
 */
package com.vellenix.plus

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object FireTvCompat {

    fun isFireTv(context: Context): Boolean {
        val app = context.applicationContext
        val pm = app.packageManager
        val model = Build.MODEL.orEmpty().lowercase()
        val device = Build.DEVICE.orEmpty().lowercase()
        val product = Build.PRODUCT.orEmpty().lowercase()
        // A package manager failure counts as the feature being absent.
        val amazonFeature = runCatching { pm.hasSystemFeature("amazon.hardware.fire_tv") }.getOrDefault(false)
        return amazonFeature ||
            model.startsWith("aft") ||
            device.startsWith("aft") ||
            product.startsWith("aft") ||
            model.contains("fire tv")
    }

    fun hasLeanback(context: Context): Boolean {
        return runCatching {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        }.getOrDefault(false)
    }

    /**
     * Every device not detected as Fire TV is treated as supporting these services.
     */
    fun supportsGoogleTvServices(context: Context): Boolean = !isFireTv(context)
}
