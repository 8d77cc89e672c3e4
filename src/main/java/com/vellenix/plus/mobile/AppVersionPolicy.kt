/*
 * Compares an installed version string with one reported by a panel, after trimming, dropping a
 * leading v and removing spaces.
 */
package com.vellenix.plus.mobile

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

        // A blank panel version never counts as a mismatch; otherwise "v1.2" and " 1.2 " compare
        // equal, while "1.2" and "1.3" differ.
        if (panel.isBlank()) {
            return false
        }

        return local != panel
    }
}
