package com.vellenix.plus

import android.content.Context
import com.bumptech.glide.Glide
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pré-carga do catálogo para as seções da home (canais, filmes, séries), feita uma vez por sessão
 * depois que a ponte abre: listas de categorias, a primeira página de filmes e séries no tamanho
 * do perfil do aparelho e os primeiros pôsteres no Glide. clear() no logout libera uma nova carga.
 */
object VxCoreStartupPreloader {

    private val started = AtomicBoolean(false)

    fun start(context: Context, repo: IPTVRepo, profile: TvPerformanceProfile) {
        val app = context.applicationContext
        val cachePronto = app.getSharedPreferences("iptv", Context.MODE_PRIVATE).getBoolean("cache_pronto", false)
        if (!cachePronto) return
        if (!started.compareAndSet(false, true)) return
        try {
            repo.listLiveCategories()
            val movieCats = repo.listIndexedMovieCategoriesFast()
            val seriesCats = repo.listSeriesCategories()
            val pageSize = profile.catalogWarmPageSize.coerceAtLeast(1)
            val movies = movieCats.firstOrNull()?.let { repo.listMoviesByCategoryPaged(it, 0, pageSize) }.orEmpty()
            val series = seriesCats.firstOrNull()?.let { repo.listSeriesByCategoryPaged(it, 0, pageSize) }.orEmpty()

            // Só os primeiros pôsteres, no tamanho dos cards do aparelho.
            val posters = (movies.map { it.logo } + series.map { it.logo })
                .map { RemoteImageFailureGuard.sanitize(it) }
                .filter { it.isNotBlank() }
                .take(profile.posterPreloadCount.coerceAtLeast(0))
            if (posters.isNotEmpty()) {
                val glide = Glide.with(app)
                posters.forEach { url ->
                    try { glide.load(url).preload(profile.posterWidthPx, profile.posterHeightPx) } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {
            // Falhou no meio: a próxima abertura da ponte tenta de novo.
            started.set(false)
        }
    }

    fun clear() {
        started.set(false)
    }
}
