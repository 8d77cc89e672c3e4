/*
 * Checks that the Retro API base URL starts with https and that the token is not blank. If either
 * fails, or reading them throws, it opens RetroIntegrityLockActivity, finishes the caller and
 * returns false.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import com.vellenix.plus.RetroIntegrityLockActivity

object RetroEndpointGuard {
    val baseUrl: String get() = com.vellenix.plus.RetroApiSmartCache.BASE_URL

    fun enforce(activity: Activity): Boolean {
        val valid = runCatching {
            val url = com.vellenix.plus.RetroApiSmartCache.BASE_URL
            val token = com.vellenix.plus.RetroApiSmartCache.apiToken()
            url.startsWith("https://", ignoreCase = true) && token.isNotBlank()
        }.getOrElse { false }
        if (valid) return true
        // A failure to open the lock screen is swallowed, and the result stays false.
        runCatching {
            activity.startActivity(Intent(activity, RetroIntegrityLockActivity::class.java))
            activity.finish()
        }
        return false
    }
}
