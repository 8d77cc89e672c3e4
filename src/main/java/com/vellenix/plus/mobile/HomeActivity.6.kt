package com.vellenix.plus.mobile

import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random
import okhttp3.Request
import org.json.JSONObject

/**
 * Home screen. The loaders below fetch trending and recent titles off the main thread, build the
 * home sections, cache them and post them to the main thread. The helpers filter adult content and
 * pick premium categories.
 */
class HomeActivity : FragmentActivity() {

    /**
     * Each loader submits one task here, so several sections can load at the same time.
     */
    private val exec: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Views are only touched from posts to this handler, which run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var filmesLancamentosHomeContainer: LinearLayout? = null
    private var top10SeriesHomeContainer: LinearLayout? = null
    private var seriesRecentesHomeContainer: LinearLayout? = null
    private var restanteHomeContainer: LinearLayout? = null

    private fun carregarTop10SeriesTMDB() {
        exec.execute {
            // Any network or JSON exception drops this section without notice.
            try {
                val req = Request.Builder()
                    .url("https://api.themoviedb.org/3/trending/tv/week?api_key=${getTMDB_KEY()}&language=pt-BR")
                    .header("Cache-Control", "max-age=1800")
                    .build()
                val resp = getHttp().newCall(req).execute()
                // The body is read into a string before close(); it can only be read while the
                // response is open.
                val body = resp.body?.string()
                resp.close()
                // A missing or empty body ends the task quietly, and no section is added.
                if (body.isNullOrEmpty()) return@execute
                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val encontrados = ArrayList<SeriesItem>()
                // Only the first 10 trending entries are looked at. Entries dropped by the filters
                // or with no local match are not replaced, so the row can hold fewer than 10.
                val limite = minOf(10, results.length())
                for (i in 0 until limite) {
                    val item = results.getJSONObject(i)
                    val nome = item.optString("name")
                    if (nome.isBlank()) continue
                    if (AdultContentFilter.isBlockedText(nome, item.optString("overview"))) continue
                    // A title with no local series that matches by name is skipped.
                    val local = iptvRepo.getSeriesByNameLike(nome) ?: continue
                    if (AdultContentFilter.isBlockedSeries(local)) continue
                    // The id comes from the local name, not from the trending entry.
                    encontrados.add(
                        SeriesItem(
                            local.nome,
                            local.logo,
                            local.category,
                            iptvRepo.getSeriesIdLocal(local.nome)
                        )
                    )
                }
                mainHandler.post {
                    // The activity may have finished before this post runs, so views are only
                    // added to a live screen.
                    if (isFinishing || isDestroyed) return@post
                    // An empty result adds no section, so no blank row is shown.
                    if (encontrados.isEmpty()) return@post
                    addSection(
                        "Top 10 séries em alta",
                        Top10SeriesAdapter(this@HomeActivity, encontrados, watchedLocal = true),
                        targetContainer = top10SeriesHomeContainer
                    )
                }
            } catch (_: Exception) {}
        }
    }

    private fun carregarEmAltaSemana() {
        exec.execute {
            try {
                val req = Request.Builder()
                    .url("https://api.themoviedb.org/3/trending/all/week?api_key=${getTMDB_KEY()}&language=pt-BR")
                    .header("Cache-Control", "max-age=1800")
                    .build()
                val resp = getHttp().newCall(req).execute()
                val body = resp.body?.string()
                resp.close()
                if (body.isNullOrEmpty()) return@execute
                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val encontrados = ArrayList<MovieItem>()
                // Up to 20 entries are scanned, and the scan stops once 15 matches are found. For
                // example, if entries 1 to 17 give 15 matches, entries 18 to 20 are never looked
                // at.
                val limite = minOf(20, results.length())
                for (i in 0 until limite) {
                    val item = results.getJSONObject(i)
                    // Entries flagged adult are dropped before any local lookup.
                    if (item.optBoolean("adult", false)) continue
                    // Movie entries carry "title" and TV entries carry "name"; trending/all mixes
                    // both kinds.
                    val nome = item.optString("title", item.optString("name"))
                    if (AdultContentFilter.isBlockedText(nome, item.optString("overview"))) continue

                    val localFilme = iptvRepo.getMovieByNameLike(nome)
                    // A missing or blocked local movie is skipped, and the scan goes on.
                    if (localFilme != null && !AdultContentFilter.isBlockedMovie(localFilme)) {
                        encontrados.add(localFilme)
                    }
                    // The size check follows the add, so the list never goes past 15.
                    if (encontrados.size == 15) break
                }
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (encontrados.isEmpty()) return@post
                    addSection("Em alta da semana", Top10Adapter(this@HomeActivity, encontrados))
                }
            } catch (_: Exception) {}
        }
    }

    private fun carregarFaixasExtrasPremium() {
        exec.execute {
            try {
                // Matching is a case-insensitive substring test, so accented and unaccented
                // spellings are both listed.
                val categoriasFilmes = escolherCategoriasPremium(
                    iptvRepo.listMovieCategories(),
                    listOf("lançamentos", "lancamentos", "em alta", "alta", "marvel", "ação", "acao"),
                    maxItens = 3
                )

                val categoriasSeries = escolherCategoriasPremium(
                    iptvRepo.listSeriesCategories(),
                    listOf("novelas", "novela", "doramas", "dorama", "animes", "anime"),
                    maxItens = 3
                )

                val recentesFilmes: List<MovieItem> =
                    safeMovies(iptvRepo.listRecentMoviesFromXtream(15))

                val recentesSeries: List<SeriesItem> =
                    safeSeries(iptvRepo.listRecentSeriesFromXtream(15))

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    if (recentesFilmes.isNotEmpty()) {
                        addSection(
                            "Recém adicionados",
                            Top10Adapter(this, ArrayList(recentesFilmes)),
                            onMore = { recemAdicionadosMais(this, recentesFilmes) }
                        )
                    }

                    categoriasFilmes.forEach { categoria ->
                        val lista = safeMovies(iptvRepo.listMoviesByCategory(categoria).shuffled())
                            .take(15)

                        if (lista.isNotEmpty()) {
                            val tituloPremium = tituloPremium(categoria)
                            addSection(
                                tituloPremium,
                                Top10Adapter(this, ArrayList(lista)),
                                onMore = {
                                    categoriaFilmesMais(this, categoria)
                                }
                            )
                        }
                    }

                    if (recentesSeries.isNotEmpty()) {
                        addSection(
                            "Séries recém adicionadas",
                            Top10SeriesAdapter(this, ArrayList(recentesSeries)),
                            onMore = { seriesRecemAdicionadasMais(this, recentesSeries) }
                        )
                    }

                    categoriasSeries.forEach { categoria ->
                        val lista = safeSeries(iptvRepo.listSeriesByCategory(categoria).shuffled())
                            .take(15)

                        if (lista.isNotEmpty()) {
                            val tituloPremium = tituloPremium(categoria)
                            addSection(
                                tituloPremium,
                                Top10SeriesAdapter(this, ArrayList(lista)),
                                onMore = {
                                    categoriaSeriesMais(this, categoria)
                                }
                            )
                        }
                    }
                }
            } catch (_: Exception) {}
        }
    }

    private fun carregarTop10SeriesHome() {
        // On a cache hit the network is not contacted at all during this call.
        if (tryRenderHomeSectionCache("top10_series")) return

        exec.execute {
            try {
                val req = Request.Builder()
                    .url("https://api.themoviedb.org/3/trending/tv/week?api_key=${getTMDB_KEY()}&language=pt-BR")
                    .header("Cache-Control", "max-age=1800")
                    .build()

                val resp = getHttp().newCall(req).execute()
                val body = resp.body?.string()
                resp.close()

                if (body.isNullOrEmpty()) return@execute

                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val encontrados = ArrayList<SeriesItem>()
                val limite = minOf(10, results.length())

                for (i in 0 until limite) {
                    val item = results.getJSONObject(i)
                    val nome = item.optString("name")
                    if (nome.isBlank()) continue
                    if (AdultContentFilter.isBlockedText(nome, item.optString("overview"))) continue

                    val local = iptvRepo.getSeriesByNameLike(nome) ?: continue
                    if (AdultContentFilter.isBlockedSeries(local)) continue

                    encontrados.add(
                        SeriesItem(
                            local.nome,
                            local.logo,
                            local.category,
                            iptvRepo.getSeriesIdLocal(local.nome)
                        )
                    )
                }

                // finalItems, not encontrados, is both cached and shown, so a later cache render
                // matches this one.
                val finalItems = completarListaSeries(encontrados, 10, 15)
                // An empty result is not cached, so the next call tries the network again.
                if (finalItems.isNotEmpty()) {
                    saveHomeSectionCache(
                        "top10_series",
                        HomeCacheSection(
                            title = "Top 10 séries em alta",
                            type = "series",
                            isSeries = true,
                            seriesItems = finalItems
                        )
                    )
                }

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (finalItems.isEmpty()) return@post
                    addSection(
                        "Top 10 séries em alta",
                        Top10SeriesAdapter(this@HomeActivity, finalItems, watchedLocal = true),
                        targetContainer = top10SeriesHomeContainer
                    )
                }
            } catch (_: Exception) {
            }
        }
    }


    private fun carregarEmAltaSemanaHome() {
        if (tryRenderHomeSectionCache("em_alta_semana")) return

        exec.execute {
            try {
                val req = Request.Builder()
                    .url("https://api.themoviedb.org/3/trending/all/week?api_key=${getTMDB_KEY()}&language=pt-BR")
                    .header("Cache-Control", "max-age=1800")
                    .build()

                val resp = getHttp().newCall(req).execute()
                val body = resp.body?.string()
                resp.close()

                if (body.isNullOrEmpty()) return@execute

                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val encontrados = ArrayList<MovieItem>()
                val limite = minOf(20, results.length())

                for (i in 0 until limite) {
                    val item = results.getJSONObject(i)
                    if (item.optBoolean("adult", false)) continue

                    val nome = item.optString("title", item.optString("name"))
                    if (AdultContentFilter.isBlockedText(nome, item.optString("overview"))) continue

                    val localFilme = iptvRepo.getMovieByNameLike(nome)
                    if (localFilme != null && !AdultContentFilter.isBlockedMovie(localFilme)) {
                        encontrados.add(localFilme)
                    }

                    if (encontrados.size == 15) break
                }

                val finalItems = completarListaFilmes(encontrados, 10, 15)
                if (finalItems.isNotEmpty()) {
                    saveHomeSectionCache(
                        "em_alta_semana",
                        HomeCacheSection(
                            title = "Em alta da semana",
                            type = "movie",
                            isSeries = false,
                            movies = finalItems
                        )
                    )
                }

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (finalItems.isEmpty()) return@post
                    addSection(
                        "Em alta da semana",
                        Top10Adapter(this@HomeActivity, finalItems),
                        targetContainer = restanteHomeContainer
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun carregarFaixasExtrasHome() {
        // All extra rows are stored together under one key, so a hit restores them all at once.
        if (tryRenderHomeCompositeCache("faixas_extras_home")) return

        exec.execute {
            try {
                val categoriasFilmes = escolherCategoriasPremium(
                    iptvRepo.listMovieCategories(),
                    listOf("lancamentos", "em alta", "alta", "marvel", "acao"),
                    maxItens = 3
                )

                val categoriasSeries = escolherCategoriasPremium(
                    iptvRepo.listSeriesCategories(),
                    listOf("novelas", "novela", "doramas", "dorama", "animes", "anime"),
                    maxItens = 3
                )

                val recentesFilmes = completarListaFilmes(iptvRepo.listRecentMoviesFromXtream(15), 10, 15)
                val recentesSeries = completarListaSeries(iptvRepo.listRecentSeriesFromXtream(15), 10, 15)

                // Category rows are only shown when they have at least 10 titles.
                val faixasFilmes = categoriasFilmes.mapNotNull { categoria ->
                    val lista = safeMovies(iptvRepo.listMoviesByCategory(categoria).shuffled())
                        .take(15)

                    // The limit of 10 is also checked for the recent lists in both the cache build
                    // and the display. All of these checks must stay equal, or a cache render
                    // would differ from a fresh one.
                    if (lista.size >= 10) categoria to ArrayList(lista) else null
                }

                val faixasSeries = categoriasSeries.mapNotNull { categoria ->
                    val lista = safeSeries(iptvRepo.listSeriesByCategory(categoria).shuffled())
                        .take(15)

                    if (lista.size >= 10) categoria to ArrayList(lista) else null
                }

                // Sections are cached in the same order they are added below.
                val cacheSections = ArrayList<HomeCacheSection>()
                if (recentesFilmes.size >= 10) {
                    cacheSections.add(
                        HomeCacheSection(
                            title = "Filmes em lançamentos",
                            type = "movie",
                            moreScreen = "movies_screen",
                            movies = recentesFilmes
                        )
                    )
                }
                faixasFilmes.forEach { (categoria, lista) ->
                    cacheSections.add(
                        HomeCacheSection(
                            title = tituloPremium(categoria),
                            type = "movie",
                            moreScreen = "movie",
                            category = categoria,
                            titulo = tituloPremium(categoria),
                            movies = lista
                        )
                    )
                }
                if (recentesSeries.size >= 10) {
                    cacheSections.add(
                        HomeCacheSection(
                            title = "Series recentes",
                            type = "series",
                            moreScreen = "series_screen",
                            seriesItems = recentesSeries
                        )
                    )
                }
                faixasSeries.forEach { (categoria, lista) ->
                    cacheSections.add(
                        HomeCacheSection(
                            title = tituloPremium(categoria),
                            type = "series",
                            moreScreen = "series",
                            category = categoria,
                            titulo = tituloPremium(categoria),
                            seriesItems = lista
                        )
                    )
                }
                // This is saved before the post, and it is saved even when no row qualifies.
                saveHomeCompositeCache("faixas_extras_home", cacheSections)

                // The launch and recent rows go to their own containers. Category rows are added
                // to restanteHomeContainer, movies first and then series.
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    if (recentesFilmes.size >= 10) {
                        addSection(
                            "Filmes em lançamentos",
                            Top10Adapter(this, recentesFilmes),
                            onMore = { filmesLancamentosMais(this) },
                            targetContainer = filmesLancamentosHomeContainer
                        )
                    }

                    faixasFilmes.forEach { (categoria, lista) ->
                        addSection(
                            tituloPremium(categoria),
                            Top10Adapter(this, lista),
                            onMore = { categoriaFilmesHomeMais(this, categoria) },
                            targetContainer = restanteHomeContainer
                        )
                    }

                    if (recentesSeries.size >= 10) {
                        addSection(
                            "Series recentes",
                            Top10SeriesAdapter(this, recentesSeries),
                            onMore = { seriesRecentesMais(this) },
                            targetContainer = seriesRecentesHomeContainer
                        )
                    }

                    faixasSeries.forEach { (categoria, lista) ->
                        addSection(
                            tituloPremium(categoria),
                            Top10SeriesAdapter(this, lista),
                            onMore = { categoriaSeriesHomeMais(this, categoria) },
                            targetContainer = restanteHomeContainer
                        )
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Every list taken from the repository for a row passes through these filters first.
     */
    private fun safeMovies(items: List<MovieItem>): List<MovieItem> = AdultContentFilter.filterMovies(items)
    private fun safeSeries(items: List<SeriesItem>): List<SeriesItem> = AdultContentFilter.filterSeries(items)

    /**
     * Picks up to [maxItens] categories: first the ones matching [preferidas], then random others.
     */
    private fun escolherCategoriasPremium(
        originais: List<String>,
        preferidas: List<String>,
        maxItens: Int = 2
    ): List<String> {
        // Names are trimmed before the duplicate check, so " Ação " and "Ação" count as one. Blank
        // and blocked categories are removed.
        val limpas = originais
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { AdultContentFilter.isBlockedCategory(it) }
            .distinct()

        // With no usable category the result is empty, even if there are preferences.
        if (limpas.isEmpty()) return emptyList()

        val escolhidas = linkedSetOf<String>()

        // Each keyword adds at most its first matching category, in keyword order. Several
        // keywords can hit the same category, and the set keeps it once. For example, "novelas"
        // and "novela" both matching "Novelas BR" give one entry.
        preferidas.forEach { alvo ->
            val encontrada = limpas.firstOrNull {
                it.contains(alvo, ignoreCase = true)
            }
            if (encontrada != null) escolhidas.add(encontrada)
        }

        // The other categories are shuffled with a time-based seed, so the fill changes between
        // calls. The break comes after the add, so when preferences already fill maxItens, one
        // extra category still gets added here.
        for (categoria in limpas.filterNot { it in escolhidas }.shuffled(Random(System.currentTimeMillis()))) {
            escolhidas.add(categoria)
            if (escolhidas.size >= maxItens) break
        }

        // The linked set keeps insertion order, so take() keeps preferred matches first. For
        // example, with maxItens 3 and 4 preferred matches, the loop adds a fifth entry and take
        // keeps the first 3 preferred.
        return escolhidas.take(maxItens)
    }

}
