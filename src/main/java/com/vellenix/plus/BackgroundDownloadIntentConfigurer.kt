package com.vellenix.plus

import android.content.Intent

/**
 * Always sets skip_auth_validation. update_reason is added only when preserveExistingCache is
 * true.
 */
internal class BackgroundDownloadIntentConfigurer(
    private val preserveExistingCache: Boolean
) : Function1<Intent, Unit> {
    override fun invoke(intent: Intent) {
        intent.putExtra("skip_auth_validation", true)
        // Tag the update reason when the existing cache should be kept.
        if (preserveExistingCache) {
            intent.putExtra("update_reason", "login_due_24h")
        }
    }
}
