package com.vellenix.plus

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class VxLauncherBridgeActivity : LocalizedActivity() {

    // ================= REPOSITÓRIO =================
    private lateinit var repo: IPTVRepo

    // ================= HOME PREMIUM 3 =================
    private var top10Container: LinearLayout? = null
    private var txtTop10Label: TextView? = null
    private var txtFeaturedBadge: TextView? = null
    private var txtGreeting: TextView? = null
    private lateinit var bgHome: ImageView
    private var activityAtiva = false
    private val recentExec: ExecutorService = Executors.newSingleThreadExecutor()

    // Aplica o resultado da busca de um tile premium 4: usa os itens encontrados
    // ou, sem itens, o fallback local e, por último, só o título da seção.
    private fun aplicarResultadoPremium4Tile(
        items: List<TmdbShelfItem>,
        fallbackSection: String,
        card: View,
        image: ImageView,
        titleView: TextView,
        onLoaded: (TmdbShelfItem) -> Unit,
        cacheKey: String
    ) {
        // Results can arrive after the screen has gone away, so views are touched only while the
        // activity is active and not finishing or destroyed.
        if (!activityAtiva || isFinishing || isDestroyed) return
        if (items.isEmpty()) {
            val fallback = premium4LocalFallback(fallbackSection, card.id)
            if (fallback != null) {
                startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
            } else {
                // Without items or a local fallback, the card is dimmed and shows only the
                // capitalised section name.
                card.alpha = 0.55f
                configurarTituloPremium4(
                    titleView,
                    fallbackSection.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                )
            }
        } else {
            try {
                // Only the first item is cached under cacheKey, and a caching failure still lets
                // the tile rotate.
                Premium4HomeCache.putAll(this, mapOf(cacheKey to items.first()))
            } catch (_: Exception) { }
            startPremium4TileRotation(card, image, titleView, items, onLoaded)
        }
    }

    // Fallback de um tile premium 4 quando a busca falha.
    private fun falharPremium4Tile(
        fallbackSection: String,
        card: View,
        image: ImageView,
        titleView: TextView,
        onLoaded: (TmdbShelfItem) -> Unit
    ) {
        val fallback = premium4LocalFallback(fallbackSection, card.id)
        if (fallback != null) {
            startPremium4TileRotation(card, image, titleView, listOf(fallback), onLoaded)
        } else {
            configurarTituloPremium4(
                titleView,
                fallbackSection.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            )
            card.alpha = 0.55f
        }
    }

    private fun atualizarBackgroundPremium4(item: TmdbShelfItem?, force: Boolean = false) {
        item ?: return
        // The backdrop is preferred and the poster is the fallback. If both are blank, the current
        // background stays as it is.
        val url = item.backdropUrl.ifBlank { item.posterUrl }
        if (url.isBlank()) return

        try {
            bgHome.visibility = View.VISIBLE
            // Forced updates set the alpha at once. Otherwise the alpha dips to 0.08 over 120 ms
            // and then rises to 0.22 over 420 ms.
            if (force) {
                bgHome.alpha = 0.24f
            } else {
                // Cancelling first stops an earlier fade from finishing after this one and
                // overriding its alpha.
                bgHome.animate().cancel()
                bgHome.animate().alpha(0.08f).setDuration(120).withEndAction {
                    bgHome.animate().alpha(0.22f).setDuration(420).start()
                }.start()
            }
            bgHome.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            // The app background is used as the thumbnail, so something shows while the remote
            // image loads.
            Glide.with(this)
                .load(url)
                .dontAnimate()
                .thumbnail(
                    Glide.with(this)
                        .load(AppBackgroundManager.imageSource(this))
                        .dontAnimate()
                        .centerCrop()
                )
                .centerCrop()
                .into(bgHome)
        } catch (_: Exception) {
            // If the remote load throws, only the app background is loaded.
            try {
                Glide.with(this)
                    .load(AppBackgroundManager.imageSource(this))
                    .dontAnimate()
                    .centerCrop()
                    .into(bgHome)
            } catch (_: Exception) { }
        }
    }

    private fun renderizarRecentAddedCache() {
        try {
            // Memória primeiro; senão o disco, que também repõe a memória.
            val cached = HomeMemoryCache.top10Movies
                ?: HomeDiskCache.loadTopMovies(this)
                    .takeIf { it.isNotEmpty() }
                    ?.also { HomeMemoryCache.putTop10Movies(it) }
                ?: emptyList()
            val base = completarTopMoviesAte10(cached)
            if (base.isEmpty()) {
                clearTop10MoviesSection()
                return
            }
            // The shelf shows at most 10 entries, while the hero uses the first item of the full
            // list.
            val top = ArrayList(base.take(10))
            txtTop10Label?.text = "Top Filmes"
            txtTop10Label?.visibility = View.VISIBLE
            top10Container?.visibility = View.VISIBLE
            txtGreeting?.text = "FILMES EM ALTA"
            txtFeaturedBadge?.visibility = View.VISIBLE
            txtFeaturedBadge?.text = "EM ALTA"
            bindTop10Movies(top, "Top Filmes")
            // The cached hero is tried first. The fallback forbids network, so rendering from
            // cache never starts a request.
            if (!aplicarHeroPremium3DoCache(base.firstOrNull())) {
                atualizarHeroPremium3(base.firstOrNull(), allowNetwork = false)
            }
        } catch (_: Exception) { }
    }

    private fun carregarRecentAddedPremium3(forceRefresh: Boolean = false) {
        try {
            // With enough cached movies and no forced refresh, the cache is rendered and no list
            // fetch starts. The hero goes to the network only when it is stale or incomplete.
            if (!forceRefresh && hasTopMoviesMinItems()) {
                renderizarRecentAddedCache()
                val staleHero = HomeMemoryCache.getPremium3HeroStaleOrNull()
                if (!HomeMemoryCache.hasFreshPremium3Hero() || !Premium3TmdbHeroResolver.isComplete(staleHero)) {
                    atualizarHeroPremium3(HomeMemoryCache.top10Movies?.firstOrNull(), allowNetwork = true)
                }
                return
            }
        } catch (_: Exception) {}

        // A single-thread executor runs fetches one after another, never in parallel, and keeps
        // network and repository calls off the UI thread.
        recentExec.execute {
            val tmdbResults = ArrayList<MovieItem>(10)
            val seen = HashSet<String>()
            var heroData: HomeMemoryCache.Premium3HeroData? = null

            // This skips blank names or URLs, subtitled or adult titles, and duplicates by trimmed
            // lower-case name.
            fun addFilme(item: MovieItem?) {
                item ?: return
                if (item.nome.isBlank() || item.url.isBlank()) return
                if (isLegendado(item.nome) || isConteudoAdultoNome(item.nome)) return
                val key = item.nome.trim().lowercase(Locale.getDefault())
                if (seen.add(key)) tmdbResults.add(item)
            }

            try {
                val url = "https://api.themoviedb.org/3/trending/movie/week?api_key=${PREMIUM3_TMDB_KEY}&language=${AppLanguageManager.tmdbLanguage()}&include_adult=false"
                val req = Request.Builder().url(url).header("Accept", "application/json").header("Cache-Control", "no-cache").build()
                try {
                    http.newCall(req).execute().use { resp ->
                        if (resp.isSuccessful) {
                            val raw = resp.body?.string().orEmpty()
                            if (raw.isNotBlank()) {
                                val results = JSONObject(raw).optJSONArray("results") ?: JSONArray()
                                val maxResults = results.length()
                                for (i in 0 until maxResults) {
                                    if (tmdbResults.size >= 10) break
                                    val obj = results.optJSONObject(i) ?: continue
                                    if (isConteudoAdultoTmdb(obj)) continue
                                    val title = obj.optString("title", "").trim()
                                    val originalTitle = obj.optString("original_title", "").trim()
                                    if (title.isBlank()) continue
                                    if (isConteudoAdultoNome(title)) continue
                                    // The localised title is tried first, then the original title,
                                    // both without language suffixes. The first repository match
                                    // wins, and distinct avoids querying the same name twice.
                                    val candidateNames = listOf(title, originalTitle)
                                        .map { titulo -> limparSufixosIdioma(titulo).trim() }
                                        .filter { it.isNotBlank() }
                                        .distinct()
                                    var match: MovieItem? = null
                                    for (candidate in candidateNames) {
                                        match = try { repo.getMovieByNameLike(candidate) } catch (_: Exception) { null }
                                        if (match != null) break
                                    }
                                    // The TMDB id and rating replace the local values only when
                                    // they are positive.
                                    val matched = match?.copy(
                                        tmdbId = obj.optInt("id", match.tmdbId).takeIf { it > 0 } ?: match.tmdbId,
                                        tmdb_rating = obj.optDouble("vote_average", 0.0).takeIf { it > 0.0 }?.toFloat() ?: match.tmdb_rating
                                    )
                                    addFilme(matched)
                                    // The hero is resolved only until one complete result is
                                    // found. Later matches skip the extra request.
                                    if (heroData == null && matched != null && matched.tmdbId > 0) {
                                        val resolvedHero = Premium3TmdbHeroResolver.resolve(
                                            http = http,
                                            item = matched,
                                            logoFallback = normalizarUrlImagem(matched.logo),
                                            titleFallback = limparSufixosIdioma(matched.nome),
                                            apiKey = PREMIUM3_TMDB_KEY,
                                            language = AppLanguageManager.tmdbLanguage()
                                        )
                                        if (Premium3TmdbHeroResolver.isComplete(resolvedHero)) heroData = resolvedHero
                                    }
                                }
                            }
                        }
                    }
                } catch (_: Exception) {}
            } catch (_: Exception) {}

            try {
                // Local candidates fill the list up to 10 after TMDB, and also replace it entirely
                // when the request fails.
                if (tmdbResults.size < 10) {
                    val localCandidates = try { repo.listHomeMovieCandidates(limit = 120) } catch (_: Exception) { emptyList<MovieItem>() }
                    for (candidate in localCandidates) {
                        if (tmdbResults.size >= 10) break
                        addFilme(candidate)
                    }
                }
                val finalList = completarTopMoviesAte10(tmdbResults)
                // An empty result leaves both caches untouched, so earlier data survives a failed
                // refresh.
                if (finalList.isNotEmpty()) {
                    try {
                        HomeMemoryCache.putTop10Movies(finalList)
                        HomeDiskCache.saveTopMovies(this, finalList)
                    } catch (_: Exception) { }

                    // A complete hero is stored and its assets preloaded. Otherwise the hero is
                    // refreshed from the first movie with network allowed.
                    if (heroData != null && Premium3TmdbHeroResolver.isComplete(heroData)) {
                        HomeMemoryCache.putPremium3Hero(heroData)
                        try { HomeDiskCache.savePremium3Hero(this, heroData) } catch (_: Exception) { }
                        preloadPremium3HeroAssets(heroData, finalList.firstOrNull())
                    } else {
                        atualizarHeroPremium3(finalList.firstOrNull(), allowNetwork = true)
                    }
                }
                runOnUiThread {
                    if (!activityAtiva || isFinishing || isDestroyed) return@runOnUiThread
                    // With nothing new, whatever the cache holds is rendered again. That path
                    // clears the section when the cache is empty too.
                    if (finalList.isEmpty()) { renderizarRecentAddedCache(); return@runOnUiThread }
                    txtTop10Label?.text = "Top Filmes"
                    txtTop10Label?.visibility = View.VISIBLE
                    top10Container?.visibility = View.VISIBLE
                    txtGreeting?.text = "FILMES EM ALTA"
                    txtFeaturedBadge?.visibility = View.VISIBLE
                    txtFeaturedBadge?.text = "EM ALTA"
                    bindTop10Movies(finalList, "Top Filmes")
                    // The return value is ignored, because the hero was already stored or
                    // refreshed on the worker thread.
                    aplicarHeroPremium3DoCache(finalList.firstOrNull())
                }
            } catch (_: Exception) { }
        }
    }

}
