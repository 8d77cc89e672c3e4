package com.vellenix.plus

/**
 * Catálogo de ROMs já carregado, em memória, por plataforma + consulta; some quando o processo morre.
 */
object RetroRomMemoryStore {
    data class Entry(val items: List<RetroCatalogGameItem>, val updatedAt: Long)

    private const val MAX_KEYS = 24
    private val entries = object : LinkedHashMap<String, Entry>(MAX_KEYS, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>?): Boolean = size > MAX_KEYS
    }

    private fun key(platformSlug: String, queryKey: String) = "${platformSlug.trim().lowercase()}|${queryKey.trim()}"

    @Synchronized
    fun put(platformSlug: String, queryKey: String, items: List<RetroCatalogGameItem>, updatedAt: Long) {
        if (items.isEmpty()) return
        entries[key(platformSlug, queryKey)] = Entry(items.toList(), updatedAt)
    }

    @Synchronized
    fun get(platformSlug: String, queryKey: String): Entry? = entries[key(platformSlug, queryKey)]
}
