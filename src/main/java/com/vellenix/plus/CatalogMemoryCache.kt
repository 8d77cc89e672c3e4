package com.vellenix.plus

import android.content.Context
import android.os.Looper

/**
 * Páginas e listas de categorias do catálogo em memória, por servidor ativo (namespace +
 * geração das preferências "iptv"), para reabrir telas sem voltar ao SQLite. clear() após
 * nova indexação ou troca de conta.
 */
object CatalogMemoryCache {
    private const val MAX_ENTRIES = 64

    private val entries = object : LinkedHashMap<String, List<Any?>>(MAX_ENTRIES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Any?>>?): Boolean =
            size > MAX_ENTRIES
    }

    private fun scopedKey(context: Context, key: String): String {
        val prefs = context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        val ns = prefs.getString("active_server_namespace", "default").orEmpty()
        val generation = prefs.getLong("server_generation", 0L)
        return "$ns#$generation|$key"
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(context: Context, key: String): List<T>? {
        val scoped = scopedKey(context, key)
        return synchronized(entries) { entries[scoped] } as List<T>?
    }

    /** Guarda uma cópia e a devolve, para o chamador usar como retorno. */
    fun <T> put(context: Context, key: String, value: List<T>): List<T> {
        val copy = value.toList()
        val scoped = scopedKey(context, key)
        synchronized(entries) { entries[scoped] = copy }
        return copy
    }

    fun clear() {
        synchronized(entries) { entries.clear() }
    }

    /**
     * Pré-carrega as listas de categorias do catálogo pronto (live, filmes, séries). Chamado na
     * thread principal, a leitura vai para uma thread própria.
     */
    fun warmAfterIndex(context: Context) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("cache_pronto", false)) return
        val warm = {
            val repo = IPTVRepo(app)
            repo.listLiveCategories()
            repo.listIndexedMovieCategoriesFast()
            repo.listSeriesCategories()
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Thread({ runCatching { warm() } }, "catalog-warm").start()
        } else {
            warm()
        }
    }
}
