/*
 * Keeps a per-type category order and hidden set in SharedPreferences and applies them to incoming
 * category lists. Every name is compared through normalizeName keys, so stored entries and live
 * names match regardless of case, accents or punctuation. mergeRows builds editable rows from the
 * live list and stored state, and saveRows writes them back. apply turns stored state into the
 * displayed list. Every write also bumps one shared revision counter, which callers can poll
 * through revision to detect changes.
 */
package com.vellenix.plus

import android.content.Context
import org.json.JSONArray
import java.text.Normalizer
import java.util.Locale

object CategoryOrderManager {
    private const val PREF_NAME = "category_order_prefs"
    /**
     * Shared by all types, so a save or clear of any type increments the same counter.
     */
    private const val KEY_REVISION = "category_order_revision"

    const val TYPE_LIVE = "live"
    const val TYPE_MOVIES = "movies"
    const val TYPE_SERIES = "series"
    const val TYPE_KIDS = "kids"
    const val TYPE_ANIME = "anime"
    const val TYPE_NOVELAS = "novelas"

    /**
     * Example: "Ação & Aventura" is lowercased, NFD splits off the accents, which are removed, "&"
     * becomes a space and the runs of spaces collapse, giving "acao aventura". Null or blank input
     * gives a blank key, which every caller skips.
     */
    fun normalizeName(value: String?): String {
        val raw = value?.trim().orEmpty()
        if (raw.isBlank()) return ""
        return try {
            Normalizer.normalize(raw.lowercase(Locale.ROOT), Normalizer.Form.NFD)
                .replace(Regex("[\\p{InCombiningDiacriticalMarks}]"), "")
                .replace(Regex("[^a-z0-9 ]"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        } catch (_: Exception) {
            // Fallback only lowercases, without stripping accents or symbols.
            raw.lowercase(Locale.ROOT)
        }
    }

    // Special categories come first, then saved order, then the remaining visible categories.
    fun apply(
        context: Context,
        type: String,
        categories: List<String>
    ): List<String> {
        // Keyed by normalized name, and the first spelling wins, so "Ação" followed by "acao"
        // leaves one entry holding "Ação".
        val cleanMap = linkedMapOf<String, String>()
        categories.forEach { original ->
            val clean = original.trim()
            val key = normalizeName(clean)
            if (clean.isNotBlank() && key.isNotBlank() && !cleanMap.containsKey(key)) {
                cleanMap[key] = clean
            }
        }
        if (cleanMap.isEmpty()) return emptyList()

        val saved = loadOrder(context, type)
        val hidden = loadHidden(context, type)
        val ordered = mutableListOf<String>()
        val normalMap = linkedMapOf<String, String>()

        // Special categories keep their input order and ignore the hidden set, so they are always
        // shown.
        cleanMap.forEach { (key, value) ->
            if (isSpecialCategory(key)) {
                ordered.add(value)
            } else if (key !in hidden) {
                normalMap[key] = value
            }
        }

        // The seen set stops a key repeated in the saved order from appearing twice and keeps the
        // second pass from re-adding saved keys.
        val seen = hashSetOf<String>()
        // Saved keys missing from the current list are skipped, so stale entries do no harm.
        saved.forEach { key ->
            val value = normalMap[key] ?: return@forEach
            if (seen.add(key)) ordered.add(value)
        }

        // Categories absent from the saved order are appended in input order.
        normalMap.forEach { (key, value) ->
            if (seen.add(key)) ordered.add(value)
        }

        return ordered
    }


    /**
     * hidden is mutable so an editor can toggle rows before passing them to saveRows.
     */
    data class CategoryRow(
        val name: String,
        var hidden: Boolean = false
    )

    /**
     * Unlike apply, this drops special categories entirely and keeps hidden ones, flagged, so they
     * can be re-enabled.
     */
    fun mergeRows(
        context: Context,
        type: String,
        categories: List<String>
    ): ArrayList<CategoryRow> {
        val cleanMap = linkedMapOf<String, String>()
        categories.forEach { original ->
            val clean = original.trim()
            val key = normalizeName(clean)
            if (clean.isNotBlank() && key.isNotBlank() && !isSpecialCategory(key) && !cleanMap.containsKey(key)) {
                cleanMap[key] = clean
            }
        }
        val saved = loadOrder(context, type)
        val hidden = loadHidden(context, type)
        val rows = arrayListOf<CategoryRow>()
        val seen = hashSetOf<String>()
        saved.forEach { key ->
            val value = cleanMap[key] ?: return@forEach
            if (seen.add(key)) rows.add(CategoryRow(value, key in hidden))
        }
        cleanMap.forEach { (key, value) ->
            if (seen.add(key)) rows.add(CategoryRow(value, key in hidden))
        }
        return rows
    }

    @Synchronized
    fun saveRows(context: Context, type: String, rows: List<CategoryRow>) {
        val arr = JSONArray()
        val hidden = linkedSetOf<String>()
        rows.forEach { row ->
            val key = normalizeName(row.name)
            if (key.isBlank()) return@forEach
            arr.put(key)
            if (row.hidden) hidden.add(key)
        }
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // Order, hidden set and revision go in one synchronous commit, so they are written
        // together.
        prefs.edit()
            .putString(orderKey(type), arr.toString())
            .putStringSet(hiddenKey(type), hidden)
            .putLong(KEY_REVISION, prefs.getLong(KEY_REVISION, 0L) + 1L)
            .commit()
    }

    /**
     * Removing both keys makes apply and mergeRows fall back to input order with nothing hidden.
     */
    @Synchronized
    fun clear(context: Context, type: String) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(orderKey(type))
            .remove(hiddenKey(type))
            .putLong(KEY_REVISION, prefs.getLong(KEY_REVISION, 0L) + 1L)
            .commit()
    }

    /**
     * Returns 0 until the first save or clear.
     */
    fun revision(context: Context): Long {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getLong(KEY_REVISION, 0L)
    }

    fun isHidden(context: Context, type: String, category: String?): Boolean {
        val key = normalizeName(category)
        // Special and blank names are never reported as hidden.
        if (key.isBlank() || isSpecialCategory(key)) return false
        return key in loadHidden(context, type)
    }

    fun isVisible(context: Context, type: String, category: String?): Boolean {
        return !isHidden(context, type, category)
    }

    /**
     * Substring matches on the normalized name, so "Animes" matches through "anime" and "Japanese"
     * through "japan".
     */
    fun isAnimeCategory(value: String?): Boolean {
        val clean = normalizeName(value)
        return clean.contains("anime") ||
            clean.contains("animes") ||
            clean.contains("crunchyroll") ||
            clean.contains("animacao japonesa") ||
            clean.contains("japan") ||
            clean.contains("japones") ||
            clean.contains("japonesa") ||
            clean.contains("otaku") ||
            clean.contains("donghua")
    }

    fun isNovelaCategory(value: String?): Boolean {
        val clean = normalizeName(value)
        return clean.contains("novela") ||
            clean.contains("novelas") ||
            clean.contains("telenovela") ||
            clean.contains("telenovelas") ||
            clean.contains("dorama") ||
            clean.contains("doramas") ||
            clean.contains("k drama") ||
            clean.contains("kdrama") ||
            clean.contains("coreano") ||
            clean.contains("asiatico")
    }

    fun isKidsCategory(value: String?): Boolean {
        val clean = normalizeName(value)
        if (clean.isBlank()) return false
        // Checked first because "Animação Japonesa" normalizes to "animacao japonesa", which would
        // otherwise match "animacao" below. Anime names are therefore never kids.
        if (isAnimeCategory(value)) return false
        return clean.contains("infant") ||
            clean.contains("animacao") ||
            clean.contains("cartoon") ||
            clean.contains("desenho") ||
            clean.contains("kids") ||
            clean.contains("kid") ||
            clean.contains("crian") ||
            clean.contains("famil") ||
            clean.contains("family")
    }

    private fun isSpecialCategory(key: String): Boolean {
        return key.contains("mosaico") ||
            key.contains("favoritos") ||
            key.contains("continuar assistindo") ||
            key == "todos"
    }

    /**
     * Gives each type its own key, e.g. "order_live".
     */
    private fun orderKey(type: String): String = "order_$type"
    private fun hiddenKey(type: String): String = "hidden_$type"

    /**
     * Stored entries are normalized again. Malformed JSON yields an empty list, so ordering falls
     * back to input order.
     */
    private fun loadOrder(context: Context, type: String): List<String> {
        val raw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(orderKey(type), "") ?: ""
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<String>(arr.length())
            for (i in 0 until arr.length()) {
                val key = normalizeName(arr.optString(i, ""))
                if (key.isNotBlank()) out.add(key)
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Stored entries are normalized again, and blank ones are dropped before membership tests.
     */
    private fun loadHidden(context: Context, type: String): Set<String> {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getStringSet(hiddenKey(type), emptySet())
            .orEmpty()
            .map { normalizeName(it) }
            .filter { it.isNotBlank() }
            .toSet()
    }
}
