/*
 * Compares version strings after removing spaces and a leading v or V; a blank panel version never
 * counts as a mismatch.
 */
package com.vellenix.plus

object AppVersionPolicy {
    fun normalize(value: String?): String {
        return value.orEmpty()
            .trim()
            .removePrefix("v")
            .removePrefix("V")
            .replace(" ", "")
    }

    fun isMismatch(localVersion: String?, panelVersion: String?): Boolean {
        val local = normalize(localVersion)
        val panel = normalize(panelVersion)
        return panel.isNotBlank() && local != panel
    }
}
