/*
 * Caches detail JSON text per server, user, type and id in two layers: a bounded in-memory map
 * checked first, then one file per key under cacheDir. get falls back from memory to disk and
 * copies a fresh disk hit back into memory, while put writes both layers. Every access to the map
 * goes through synchronized(memory).
 */
package com.vellenix.plus

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Cache das respostas de detalhe do Xtream (get_series_info / get_vod_info) por servidor ativo:
 * memória para a sessão e arquivo em cache/xtream_detail por 24 h.
 */
object XtreamDetailCache {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val TTL_MS = 24L * 60L * 60L * 1000L
    private const val MAX_MEMORY = 40

    /**
     * The third argument (true) makes the map access-ordered, so each get moves an entry to the
     * end; removeEldestEntry then drops the least recently used entry when a 41st is inserted.
     */
    private val memory = object : LinkedHashMap<String, Pair<Long, String>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Pair<Long, String>>?): Boolean =
            size > MAX_MEMORY
    }

    // A chave inclui host e usuário, assim outro servidor não lê o detalhe do anterior.
    private fun key(context: Context, type: String, id: String): String {
        val sp = context.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val raw = sp.getString("host", "").orEmpty().trim().trimEnd('/') + "|" +
            sp.getString("user", "").orEmpty().trim() + "|" + type + "|" + id.trim()
        // The hex digest is cut to its first 32 characters (16 bytes), which gives a file-safe
        // name; a blank host or user still produces a key.
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    private fun file(context: Context, key: String): File =
        File(File(context.cacheDir, "xtream_detail").apply { mkdirs() }, "$key.json")

    fun get(context: Context, type: String, id: String): String? {
        if (id.isBlank()) return null
        val k = key(context, type, id)
        val now = System.currentTimeMillis()
        synchronized(memory) {
            // An expired memory entry is removed, and the lookup goes on to the disk file.
            memory[k]?.let { (at, value) -> if (now - at <= TTL_MS) return value else memory.remove(k) }
        }
        return try {
            val f = file(context.applicationContext, k)
            if (!f.exists() || now - f.lastModified() > TTL_MS) return null
            val value = f.readText()
            if (value.isBlank()) return null
            // The file's own lastModified is stored instead of now, so an entry reloaded from disk
            // still expires 24 h after it was written.
            synchronized(memory) { memory[k] = f.lastModified() to value }
            value
        } catch (_: Exception) {
            null
        }
    }

    fun put(context: Context, type: String, id: String, value: String?) {
        if (id.isBlank() || value.isNullOrBlank()) return
        val k = key(context, type, id)
        synchronized(memory) { memory[k] = System.currentTimeMillis() to value }
        // If the disk write fails, the entry lives only in memory for this process.
        try { file(context.applicationContext, k).writeText(value) } catch (_: Exception) {}
    }
}
