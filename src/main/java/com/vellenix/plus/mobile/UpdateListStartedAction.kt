/*
 * Adds extras to an Intent that mark a manual list update started from the settings screen. They
 * carry the server generation and namespace, plus the dns and credentials when a server is
 * selected.
 */
package com.vellenix.plus.mobile

import android.content.Intent

internal class UpdateListStartedAction(
    private val currentGeneration: Long,
    private val namespace: String?,
    private val selected: MultiServerManager.ServerProfile?,
    private val configActivity: ConfigActivity
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("server_generation", currentGeneration)
        intent.putExtra("server_namespace", namespace)
        selected?.let {
            intent.putExtra("saved_dns", it.dns)
            intent.putExtra("saved_user", it.username)
            intent.putExtra("saved_pass", it.password)
        }
        intent.putExtra("manual_update", true)
        // Follows the "cache_pronto" flag in iptvPrefs, which is false when that key has never
        // been written.
        intent.putExtra("preserve_existing_cache", configActivity.iptvPrefs.getBoolean("cache_pronto", false))
        intent.putExtra("update_reason", "settings_screen")
    }
}
