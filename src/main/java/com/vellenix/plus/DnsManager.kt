/*
 * Tracks which server base from a list is in use and keeps it in its own preferences file across
 * restarts. setDnsList keeps the stored base when an entry matches it, fallback rotates to the
 * next entry, and clear forgets the choice.
 */
package com.vellenix.plus

import android.content.Context
import android.content.SharedPreferences

class DnsManager(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("DNS_PREFS", Context.MODE_PRIVATE)
    private var dnsList: List<String> = emptyList()
    private var currentDns: String? = XtreamEndpoint.normalizeBase(prefs.getString("CURRENT_DNS", null)).takeIf { it.isNotBlank() }

    fun setDnsList(list: List<String>) {
        dnsList = XtreamEndpoint.normalizeDnsList(list)
        val saved = XtreamEndpoint.normalizeBase(currentDns)
        currentDns = when {
            saved.isBlank() -> dnsList.firstOrNull()
            // The matching list entry replaces the saved value, so currentDns takes the list's
            // form; an empty list leaves it null.
            dnsList.any { XtreamEndpoint.sameAccountBase(it, saved) } -> dnsList.first { XtreamEndpoint.sameAccountBase(it, saved) }
            else -> dnsList.firstOrNull()
        }
        saveCurrentDns()
    }

    fun getCurrentDns(): String? = currentDns

    fun getDnsCount(): Int = dnsList.size

    fun fallback(): Boolean {
        if (dnsList.size <= 1) return false

        val idx = dnsList.indexOfFirst { XtreamEndpoint.sameAccountBase(it, currentDns) }
        // Example: with three entries and the current one at index 2, the next is index 0; a
        // current value missing from the list restarts at 0.
        val nextIndex = if (idx < 0) 0 else (idx + 1) % dnsList.size
        val nextDns = dnsList[nextIndex]

        // An entry sharing an account base with the current one counts as no change, so nothing is
        // saved and false is returned.
        if (XtreamEndpoint.sameAccountBase(nextDns, currentDns)) {
            return false
        }

        currentDns = nextDns
        saveCurrentDns()
        return true
    }

    fun clear() {
        currentDns = null
        prefs.edit().remove("CURRENT_DNS").apply()
    }

    private fun saveCurrentDns() {
        prefs.edit().putString("CURRENT_DNS", currentDns).apply()
    }
}
