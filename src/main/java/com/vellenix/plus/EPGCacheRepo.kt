package com.vellenix.plus

import android.content.Context
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

/**
 * Leitura do cache de EPG que o EPGCacheService grava em files/epg/epg_cache.json
 * (channels + programmes_by_channel). O arquivo é lido uma vez e fica em memória até
 * invalidateMemoryCache().
 */
class EPGCacheRepo(context: Context) {
    private val appCtx = context.applicationContext

    data class EPGItemLocal(
        val title: String?,
        val startTime: Long,
        val endTime: Long
    )

    private class Snapshot(val byKey: Map<String, List<EPGItemLocal>>)

    fun getProgramsForChannel(channelName: String): List<EPGItemLocal> {
        val key = compact(channelName)
        if (key.isBlank()) return emptyList()
        return snapshot().byKey[key].orEmpty()
    }

    /** Programas de todos os nomes que existirem no cache, sem repetir, em ordem de início. */
    fun getProgramsForChannels(channelNames: List<String>): List<EPGItemLocal> {
        val data = snapshot().byKey
        val out = LinkedHashMap<String, EPGItemLocal>()
        channelNames.map { compact(it) }.filter { it.isNotBlank() }.distinct().forEach { key ->
            data[key]?.forEach { item -> out.putIfAbsent("${item.startTime}|${item.title.orEmpty()}", item) }
        }
        return out.values.sortedBy { it.startTime }
    }

    private fun snapshot(): Snapshot {
        memory?.let { return it }
        synchronized(lock) {
            memory?.let { return it }
            val loaded = load()
            memory = loaded
            return loaded
        }
    }

    private fun load(): Snapshot {
        val file = EPGCacheService.epgCacheFile(appCtx)
        if (!file.isFile) return Snapshot(emptyMap())
        return try {
            val root = JSONObject(file.readText())
            val programmes = root.optJSONObject("programmes_by_channel") ?: JSONObject()
            val channels = root.optJSONArray("channels")
            val byKey = HashMap<String, List<EPGItemLocal>>()
            for (i in 0 until (channels?.length() ?: 0)) {
                val ch = channels?.optJSONObject(i) ?: continue
                val arr = programmes.optJSONArray(ch.optString("id")) ?: continue
                val items = ArrayList<EPGItemLocal>(arr.length())
                for (j in 0 until arr.length()) {
                    val p = arr.optJSONObject(j) ?: continue
                    items.add(EPGItemLocal(p.optString("title").ifBlank { null }, p.optLong("startTime"), p.optLong("endTime")))
                }
                // Nome exibido, nome normalizado e nome base apontam para os mesmos programas.
                listOf(ch.optString("name"), ch.optString("name_norm"), ch.optString("base_norm"))
                    .map { compact(it) }
                    .filter { it.isNotBlank() }
                    .forEach { byKey.putIfAbsent(it, items) }
            }
            Snapshot(byKey)
        } catch (_: Exception) {
            Snapshot(emptyMap())
        }
    }

    // "São Paulo HD" -> "saopaulohd": minúsculas, sem acentos, só letras e números.
    private fun compact(value: String?): String {
        val lower = value.orEmpty().trim().lowercase(Locale.ROOT)
        val noMarks = Normalizer.normalize(lower, Normalizer.Form.NFD).replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        return noMarks.replace(Regex("[^a-z0-9]"), "")
    }

    companion object {
        private val lock = Any()
        @Volatile private var memory: Snapshot? = null

        fun invalidateMemoryCache() {
            memory = null
        }
    }
}
