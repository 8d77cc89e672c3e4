package com.vellenix.plus.mobile

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject

class HomeActivity : FragmentActivity() {

    private lateinit var heroBackdrop: ImageView
    private lateinit var heroLogo: ImageView
    private lateinit var heroTitle: TextView

    private val exec: ExecutorService = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var heroMovieTitle: String = ""
    private var heroIndex = 0

    private val heroList = ArrayList<JSONObject>()
    private val heroBackdropOptions: RequestOptions = RequestOptions()
    private val heroLogoOptions: RequestOptions = RequestOptions()

    // Rotates the hero banner to the next item.
    private val heroRunnable = object : Runnable {
        override fun run() {
            if (heroList.isEmpty()) return
            // Wraps to 0 after the last item; an empty list returns without reposting, which stops
            // the rotation.
            heroIndex = (heroIndex + 1) % heroList.size
            atualizarHero(heroList[heroIndex])
            // Reposts itself, so each run schedules the next one 8 seconds later.
            mainHandler.postDelayed(this, 8000)
        }
    }

    private fun completarListaFilmes(
        base: List<MovieItem>,
        minimo: Int,
        maximo: Int
    ): ArrayList<MovieItem> {
        val resultado = ArrayList<MovieItem>(maximo)
        val vistos = HashSet<String>()

        fun adicionar(itens: List<MovieItem>) {
            itens.forEach { item ->
                if (resultado.size < maximo && item.url.isNotBlank() && !AdultContentFilter.isBlockedMovie(item)) {
                    val chave = item.url.trim().ifBlank { normalizarChaveHome(item.nome) }
                    if (vistos.add(chave)) resultado.add(item)
                }
            }
        }

        adicionar(base)
        // Extra sources are only queried while below minimo. For maximo = 15, they fetch 45 random
        // items, then 30 recent ones.
        if (resultado.size < minimo) adicionar(getIptvRepo().listRandomMovies(maximo * 3))
        if (resultado.size < minimo) adicionar(getIptvRepo().listRecentMoviesFromXtream(maximo * 2))

        return ArrayList(resultado.take(maximo))
    }

    private fun completarListaSeries(
        base: List<SeriesItem>,
        minimo: Int = 10,
        maximo: Int = 15
    ): ArrayList<SeriesItem> {
        val resultado = ArrayList<SeriesItem>(maximo)
        val vistos = HashSet<String>()

        fun adicionar(itens: List<SeriesItem>) {
            itens.forEach { item ->
                if (resultado.size < maximo && !AdultContentFilter.isBlockedSeries(item)) {
                    // Uses the series id as the key, falling back to the normalized name when the
                    // id is blank.
                    val chave = item.seriesId.trim().ifBlank { normalizarChaveHome(item.nome) }
                    if (vistos.add(chave)) resultado.add(item)
                }
            }
        }

        adicionar(base)
        if (resultado.size < minimo) adicionar(getIptvRepo().listRandomSeries(maximo * 3))
        if (resultado.size < minimo) adicionar(getIptvRepo().listRecentSeriesFromXtream(maximo * 2))

        return ArrayList(resultado.take(maximo))
    }

    private fun normalizarChaveHome(value: String): String {
        // Example: "Ação 2!" becomes "acao2". Accents are stripped after NFD decomposition, then
        // everything except a-z and 0-9 is dropped.
        return Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD)
            .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
            .replace("[^a-z0-9]".toRegex(), "")
    }

    fun abrirCategoriaCompleta(contentType: String, category: String, screenTitle: String) {
        abrirTela(
            Intent(this, CategoryContentsActivity::class.java)
            .putExtra("content_type", contentType)
            .putExtra("category", category)
            .putExtra("screen_title", screenTitle)
        )
    }

    fun String.tituloPremium(): String {
        val limpo = this.trim()
        // "em alta" and "alta" become "Em alta agora". Otherwise only the first letter is
        // capitalized, using pt-BR rules, so "séries" becomes "Séries".
        val texto = if (limpo.equals("em alta", ignoreCase = true) || limpo.equals("alta", ignoreCase = true)) "Em alta agora" else limpo
        return if (texto.isEmpty()) texto else texto.replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase(java.util.Locale("pt", "BR")) else char.toString()
        }
    }


    private fun restaurarHeroDoBanco() {
        exec.execute {
            try {
                val cached = getIptvRepo().getLatestHeroCache() ?: return@execute
                // The cache's first value is the backdrop file path. A blank or missing path
                // leaves the hero untouched.
                val filePath = cached.first?.takeIf { it.isNotBlank() } ?: return@execute

                mainHandler.post {
                    // The activity may have finished while the cache was read, and Glide cannot
                    // load into a destroyed activity.
                    if (isFinishing || isDestroyed) return@post
                    try {
                        Glide.with(this)
                            .load(File(filePath))
                            .apply(heroBackdropOptions)
                            .placeholder(ColorDrawable(Color.BLACK))
                            .error(ColorDrawable(Color.BLACK))
                            .into(heroBackdrop)

                        heroLogo.visibility = View.GONE
                    } catch (_: Exception) {}
                }
            } catch (_: Exception) {}
        }
    }


    private fun carregarHeroTMDB() {
        exec.execute {
            try {
                val endpoints = listOf(
                    "https://api.themoviedb.org/3/trending/movie/week?api_key=${getTMDB_KEY()}&language=pt-BR",
                    "https://api.themoviedb.org/3/movie/popular?api_key=${getTMDB_KEY()}&language=pt-BR&page=1"
                )

                val itens = mutableListOf<JSONObject>()
                val titulosAdicionados = mutableSetOf<String>()

                for (endpoint in endpoints) {
                    // Stops at 10 items across both endpoints; the second endpoint is only fetched
                    // if the first gives fewer than 10.
                    if (itens.size >= 10) break

                    val request = Request.Builder()
                        .url(endpoint)
                        .header("Cache-Control", "max-age=1800")
                        .build()

                    getHttp().newCall(request).execute().use { response ->
                        val body = response.body?.string().orEmpty()
                        if (body.isBlank()) return@use

                        val results = JSONObject(body).optJSONArray("results") ?: return@use

                        for (i in 0 until results.length()) {
                            if (itens.size >= 10) break

                            val obj = results.optJSONObject(i) ?: continue

                            if (obj.optBoolean("adult", false)) continue

                            val titulo = obj.optString("title").trim()
                            if (titulo.isBlank()) continue
                            if (AdultContentFilter.isBlockedText(titulo, obj.optString("overview"))) continue

                            val local = encontrarFilmeLocalHero(getIptvRepo(), titulo) ?: continue

                            if (local.nome.contains("legend", true)) continue
                            if (AdultContentFilter.isBlockedMovie(local)) continue

                            // Deduplicates by the matched local name, so two remote titles that
                            // resolve to the same local film add it only once.
                            val chave = local.nome.trim().lowercase(Locale.US)
                            if (titulosAdicionados.contains(chave)) continue

                            val backdrop = obj.optString("backdrop_path").trim()
                            if (backdrop.isBlank()) continue

                            val ano = obj.optString("release_date").take(4)
                            val tmdbId = obj.optInt("id", 0)

                            itens.add(
                                JSONObject().apply {
                                    put("title", local.nome)
                                    put("overview", obj.optString("overview"))
                                    put("year", ano)
                                    put("rating", obj.optDouble("vote_average", 0.0))
                                    put("category", limparCategoriaHero(local.category))
                                    put("classification", "")
                                    put("tmdb_id", tmdbId)
                                    put(
                                        "backdrop",
                                        "https://image.tmdb.org/t/p/${if (DevicePerformanceHelper.isLowRamDevice(this@HomeActivity)) "w780" else "w1280"}$backdrop"
                                    )
                                    put("logo", "")
                                }
                            )

                            titulosAdicionados.add(chave)
                        }
                    }
                }

                if (itens.isEmpty()) return@execute

                // Blocks this worker thread for up to 12 seconds so the first backdrop is usually
                // cached before the hero is shown. Timeouts and failures are ignored.
                preloadPrimeiroHeroBloqueante(itens.firstOrNull())

                try {
                    HomeImagePreloader.preloadUrls(
                        this@HomeActivity,
                        itens.map { it.optString("backdrop") },
                        if (DevicePerformanceHelper.isLowRamDevice(this@HomeActivity)) 3 else 7
                    )
                } catch (_: Throwable) {}

                // Only reached with at least one item, so the existing hero, such as one restored
                // from the cache, is never replaced by an empty list.
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post

                    heroList.clear()
                    heroList.addAll(itens)
                    heroIndex = 0

                    criarDots(heroList.size)
                    atualizarHero(heroList[0])
                    preloadHeroRange(0, minOf(4, heroList.size))

                    // Removes any pending rotation before scheduling a new one, so repeated loads
                    // never leave two chains running at once.
                    mainHandler.removeCallbacks(heroRunnable)
                    mainHandler.postDelayed(heroRunnable, 8000)
                }
            } catch (e: Exception) {
                Log.e("HomeActivity", "Erro carregarHeroTMDB: ${e.message}", e)
            }
        }
    }

    private fun encontrarFilmeLocalHero(repo: IPTVRepo, remoteTitle: String): MovieItem? {
        val termo = limparTituloHero(remoteTitle)

        // The direct name lookup is tried first. The broader search only runs if it finds nothing
        // usable, and its exceptions yield null.
        getIptvRepo().getMovieByNameLike(termo)?.let { direto ->
            if (!direto.nome.contains("legend", true) && !AdultContentFilter.isBlockedMovie(direto)) return direto
        }

        return try {
            getIptvRepo().searchMovies(termo).firstOrNull { item ->
                item.url.isNotBlank() &&
                    !item.nome.contains("legend", true) &&
                    !AdultContentFilter.isBlockedMovie(item) &&
                    limparTituloHero(item.nome).contains(termo, true)
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun preloadPrimeiroHeroBloqueante(item: JSONObject?) {
        val url = item?.optString("backdrop")?.trim().orEmpty()
        if (url.isBlank()) return
        try {
            // Uses the application context so the download is not tied to this activity's
            // lifecycle. This call must not run on the main thread.
            Glide.with(applicationContext)
                .downloadOnly()
                .load(url)
                .submit()
                .get(12, TimeUnit.SECONDS)
        } catch (_: Throwable) {}
    }

    private fun carregarLogosHeroEmSegundoPlano(itens: List<JSONObject>) {
        if (itens.isEmpty()) return
        exec.execute {
            // Fetches at most 4 logos on low-RAM devices and 10 otherwise, starting from the front
            // of the list.
            val limite = if (DevicePerformanceHelper.isLowRamDevice(this@HomeActivity)) itens.size.coerceAtMost(4) else itens.size.coerceAtMost(10)
            for (index in 0 until limite) {
                if (isFinishing || isDestroyed) return@execute
                val item = itens[index]
                val tmdbId = item.optInt("tmdb_id", 0)
                val title = item.optString("title").trim()
                if (tmdbId <= 0 || title.isBlank()) continue

                val logo = buscarLogoTmdb(tmdbId)
                if (logo.isBlank()) continue

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    // heroList may have been replaced since this batch started, so the item is
                    // looked up again by TMDB id or title.
                    val atual = heroList.firstOrNull {
                        it.optInt("tmdb_id", 0) == tmdbId || it.optString("title").equals(title, ignoreCase = true)
                    } ?: return@post
                    atual.put("logo", logo)
                    try {
                        Glide.with(this@HomeActivity).load(logo).apply(heroLogoOptions).preload()
                    } catch (_: Throwable) {}
                    // The view is only touched if this title is still the one on screen.
                    if (heroMovieTitle.equals(title, ignoreCase = true)) {
                        aplicarLogoHeroAtual(title, logo)
                    }
                }
            }
        }
    }

    private fun aplicarLogoHeroAtual(title: String, logoUrl: String) {
        if (!heroMovieTitle.equals(title, ignoreCase = true)) return
        heroLogo.visibility = View.GONE
        heroLogo.setImageDrawable(null)
        heroLogo.tag = null
        heroTitle.visibility = View.VISIBLE
    }

}
