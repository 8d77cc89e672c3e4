package com.vellenix.plus

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pré-carga do catálogo depois que a home abre: listas de categorias e a primeira página
 * (catalogWarmPageSize do perfil) de filmes, séries e do primeiro grupo de canais, que ficam no
 * CatalogMemoryCache. Roda uma vez por sessão; clear() no logout libera para a próxima conta.
 */
object VxCoreStartupPreloader {
    private val started = AtomicBoolean(false)

    fun start(context: Context, repo: IPTVRepo, profile: TvPerformanceProfile) {
        val prefs = context.applicationContext.getSharedPreferences("iptv", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("cache_pronto", false)) return
        if (!started.compareAndSet(false, true)) return
        val pageSize = profile.catalogWarmPageSize.coerceAtLeast(1)
        // Cada etapa isolada: uma falha não impede as outras.
        val liveCategories = runCatching { repo.listLiveCategories() }.getOrDefault(emptyList())
        runCatching { repo.listIndexedMovieCategoriesFast() }
        runCatching { repo.listSeriesCategories() }
        liveCategories.firstOrNull()?.let { first -> runCatching { repo.listLiveFastPaged(first, 0, pageSize) } }
        runCatching { repo.listAllMoviesPaged(0, pageSize) }
        runCatching { repo.listAllSeriesPaged(0, pageSize) }
    }

    fun clear() {
        started.set(false)
        CatalogMemoryCache.clear()
    }
}
