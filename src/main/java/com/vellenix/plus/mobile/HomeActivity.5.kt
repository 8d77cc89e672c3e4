package com.vellenix.plus.mobile

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.vellenix.plus.R
import java.util.Locale
import java.util.concurrent.Executors
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : FragmentActivity() {

    private var canaisHomeContainer: LinearLayout? = null
    private var jogosFutebolHomeContainer: LinearLayout? = null
    private var top10FilmesHomeContainer: LinearLayout? = null
    private var streamingsHomeContainer: LinearLayout? = null
    private var continuarHomeContainer: LinearLayout? = null
    private var homeForceRefresh = false

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single worker thread runs the section loads one at a time, in the order they were
     * submitted.
     */
    private val exec = Executors.newSingleThreadExecutor()

    private fun tryRenderHomeCompositeCache(key: String): Boolean {
        // A forced refresh always skips the cache and loads fresh data.
        if (homeForceRefresh) return false
        return try {
            val file = homeSectionCacheFile(key)
            if (!file.exists()) return false
            val root = JSONObject(file.readText())
            if (!cacheFresh(root)) return false
            val sections = root.optJSONArray("sections") ?: return false
            var rendered = false
            for (i in 0 until sections.length()) {
                val obj = sections.optJSONObject(i) ?: continue
                val section = sectionFromJson(obj) ?: continue
                // Returns true only if at least one section actually rendered. A cache whose
                // sections all fail to parse or render counts as a miss.
                if (renderHomeCacheSection(section)) rendered = true
            }
            rendered
        } catch (_: Throwable) {
            false
        }
    }

    private fun saveHomeCompositeCache(key: String, sections: List<HomeCacheSection>) {
        // An empty list is never written, so a failed load leaves the previous cache in place.
        if (sections.isEmpty()) return
        try {
            val root = JSONObject().apply {
                put("saved_at", System.currentTimeMillis())
                put("sections", JSONArray().apply {
                    sections.forEach { section -> put(sectionToJson(section)) }
                })
            }
            homeSectionCacheFile(key).writeText(root.toString())
        } catch (_: Throwable) {
        }
    }

    // =====================================================
    // Continuar Assistindo (filmes + séries)
    // =====================================================
    private fun carregarContinuarAssistindo() {
        // Guests get no continue-watching section at all.
        if (GuestMode.isGuest(this)) return
        exec.execute {
            try {
                val itens = ArrayList<MovieItem>()
                itens.addAll(safeMovies(iptvRepo.listContinueWatchingMovies()))

                // Series enter the list as movie items without a stream url
                for (item in safeSeries(iptvRepo.listContinueWatchingSeries())) {
                    // The empty url makes a series item unplayable through the url extra passed to
                    // the player.
                    itens.add(MovieItem(item.nome, item.logo, "", item.category))
                }

                mainHandler.post {
                    // The worker can finish after the activity is closed, so views are only
                    // touched while it is still alive.
                    if (isFinishing || isDestroyed) return@post
                    if (itens.isEmpty()) return@post

                    addSection(
                        "Continuar assistindo",
                        ContinueWatchingAdapter(
                            this,
                            itens,
                            { item ->
                                abrirTela(
                                    Intent(this, PlayerActivityTv::class.java)
                                        .putExtra("url", item.url)
                                        .putExtra("nome", item.nome)
                                        .putExtra("logo", item.logo)
                                )
                            },
                            { item, _ -> itens.remove(item) }
                        ),
                        layout = continuarHomeContainer
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    // =====================================================
    // Carrosséis
    // =====================================================
    private fun carregarCarrosselStreamings() {
        val all = listOf(
            StreamingEntry("Netflix", R.drawable.ic_netflix, providerQuery = "Netflix"),
            StreamingEntry("HBO", R.drawable.ic_hbo, providerQuery = "HBO"),
            StreamingEntry("Crunchyroll", R.drawable.ic_crunch, providerQuery = "Crunchyroll"),
            StreamingEntry("Disney+", R.drawable.ic_disney, providerQuery = "Disney", aliases = arrayListOf("Disney+", "Disney Plus")),
            StreamingEntry("Prime Video", R.drawable.ic_prime, providerQuery = "Prime video", aliases = arrayListOf("Prime", "Amazon Prime", "Prime Video")),
            StreamingEntry("Globoplay", R.drawable.ic_globoplay, providerQuery = "Globoplay"),
            StreamingEntry("Paramount+", R.drawable.ic_paramount, providerQuery = "Paramount+", aliases = arrayListOf("Paramount", "Paramount Plus")),
            StreamingEntry("Apple TV", R.drawable.ic_appletv, providerQuery = "Apple TV", aliases = arrayListOf("AppleTV", "Apple TV+", "Apple TV Plus")),
            StreamingEntry("Novelas", R.drawable.ic_globoplay, providerQuery = "Novelas", aliases = arrayListOf("Novela", "Novelas", "Globoplay")),
            StreamingEntry("Doramas", R.drawable.ic_animes, providerQuery = "Doramas", aliases = arrayListOf("Doramas", "Dorama", "K-Drama", "KDrama", "KDramas", "Coreano", "Coreanos", "Asiáticos", "Asiatico", "Asian Drama", "C-Drama", "J-Drama", "Romance Coreano"), isDoramaMode = true)
        )

        addSection("Streamings", StreamingHomeAdapter(this, all) { entry ->
            val i = Intent(this, StreamingBrowseActivity::class.java).apply {
                // A blank providerQuery falls back to the display name.
                putExtra("provider", entry.providerQuery.ifBlank { entry.provider })
                putExtra("provider_title", entry.provider)
                putExtra("provider_logo_res", entry.iconRes)
                putExtra("is_dorama_mode", entry.isDoramaMode)
                putExtra("is_anime_mode", entry.isAnimeMode)
                putStringArrayListExtra("provider_aliases", ArrayList(entry.aliases))
            }
            abrirTela(i)
        }, layout = streamingsHomeContainer)
    }

    private fun deduplicarJogosHome(jogos: List<JogoItem>): List<JogoItem> {
        if (jogos.isEmpty()) return jogos

        // The LinkedHashMap keeps the first-seen order of each key while later duplicates are
        // merged in place.
        val mapa = LinkedHashMap<String, JogoItem>()
        for (jogo in jogos) {
            val chave = chaveUnicaJogoHome(jogo)
            val atual = mapa[chave]
            mapa[chave] = if (atual == null) jogo else escolherJogoHomeMaisCompleto(atual, jogo)
        }

        return mapa.values.toList()
    }

    private fun escolherJogoHomeMaisCompleto(a: JogoItem, b: JogoItem): JogoItem {
        // Higher score means a more complete entry
        fun score(item: JogoItem): Int {
            var score = 0
            if (item.status.equals("ao_vivo", ignoreCase = true)) score += 100
            if (!item.placar.isNullOrBlank()) score += 25
            if (!item.minuto.isNullOrBlank()) score += 15
            if (!item.canal.isNullOrBlank()) score += 10
            if (!item.logoCasa.isNullOrBlank()) score += 4
            if (!item.logoFora.isNullOrBlank()) score += 4
            if (!item.logoLiga.isNullOrBlank()) score += 2
            if (item.startAtMs > 0L) score += 2
            if (!item.hora.isNullOrBlank()) score += 1
            return score
        }

        // A strict greater-than means a tie keeps a, the entry seen first during deduplication. A
        // live game (100) always outranks a finished one even when the latter has score, minute
        // and channel (25+15+10 = 50).
        val melhor = if (score(b) > score(a)) b to a else a to b
        val principal = melhor.first
        val fallback = melhor.second

        // The winner is kept but each blank field is filled from the loser, so merged entries
        // never lose data that only one copy had. logoCanal is merged here even though it does not
        // affect the score.
        return principal.copy(
            hora = principal.hora.ifBlank { fallback.hora },
            canal = principal.canal.ifBlank { fallback.canal },
            logoLiga = principal.logoLiga.ifBlank { fallback.logoLiga },
            logoCanal = principal.logoCanal.ifBlank { fallback.logoCanal },
            logoCasa = principal.logoCasa.ifBlank { fallback.logoCasa },
            logoFora = principal.logoFora.ifBlank { fallback.logoFora },
            status = principal.status.ifBlank { fallback.status },
            minuto = principal.minuto.ifBlank { fallback.minuto },
            placar = principal.placar.ifBlank { fallback.placar }
        )
    }

    private fun chaveUnicaJogoHome(jogo: JogoItem): String {
        // Team keys are sorted before joining, so the same match listed as home/away in either
        // order gives the same key.
        val times = listOf(
            normalizarTimeChaveJogoHome(jogo.timeCasa),
            normalizarTimeChaveJogoHome(jogo.timeFora)
        ).filter { it.isNotBlank() }.sorted().joinToString("_")

        // Only the first 10 characters of the normalized date count, so entries that differ only
        // in time of day collapse into one.
        val dia = normalizarChaveJogoHome(jogo.data).take(10)
        // With both team names blank the league stands in, so all team-less games of one league on
        // one day merge into a single entry.
        val liga = if (times.isNotBlank()) times else normalizarChaveJogoHome(jogo.liga)
        return listOf(dia, liga).joinToString(separator = "|")
    }

    private fun normalizarTimeChaveJogoHome(valor: String): String {
        return try {
            valor.trim()
                .lowercase(Locale.getDefault())
                .let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD) }
                .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
                .replace("\\b(fc|sc|ec|ac|afc|cf|club|clube|futebol|futbol|time)\\b".toRegex(), "")
                .replace("[^a-z0-9]".toRegex(), "")
        } catch (_: Exception) {
            // This fallback skips diacritic and club-word removal, so its keys can differ from the
            // main path for the same name.
            valor.trim()
                .lowercase(Locale.getDefault())
                .replace("[^a-z0-9]".toRegex(), "")
        }
    }

    private fun normalizarChaveJogoHome(valor: String): String {
        return try {
            valor.trim()
                .lowercase(Locale.getDefault())
                .let { java.text.Normalizer.normalize(it, java.text.Normalizer.Form.NFD) }
                .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (_: Exception) {
            valor.trim()
                .lowercase(Locale.getDefault())
                .replace("\\s+".toRegex(), " ")
                .trim()
        }
    }

    private fun carregarCarrosselCanais() {
        exec.execute {
            try {
                val keywords = listOf(
                    "TELECINE ACTION",
                    "HBO",
                    "ESPN",
                    "MEGAPIX",
                    "SONY",
                    "CINEMAX",
                    "WARNER CHANNEL",
                    "TNT",
                    "SPORTV",
                    "SPACE",
                    "STUDIO UNIVERSAL",
                    "GLOBO",
                    "SBT",
                    "RECORD",
                    "BAND"
                )

                val itens = iptvRepo.listLiveByNames(keywords)
                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (itens.isEmpty()) return@post
                    addSection("Canais ao vivo", LiveMiniAdapter(this, itens) { item ->
                        abrirTela(
                            Intent(this, PlayerActivityTv::class.java)
                                .putExtra("url", item.url)
                                .putExtra("nome", item.nome)
                                .putExtra("logo", item.logo)
                                .putExtra("stream_id", item.streamId)
                        )
                    }, layout = canaisHomeContainer)
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun carregarJogosFutebolHome() {
        exec.execute {
            try {
                val jogos = SportsRepository
                    .fetchJogos(this, homeForceRefresh)
                    .filter { it.timeCasa.isNotBlank() || it.timeFora.isNotBlank() }
                    .let { deduplicarJogosHome(it) }
                    .take(12)

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (jogos.isEmpty()) return@post
                    val adapter = JogoHomeAdapter(this, jogos) { jogo -> abrirJogoNoCanalHome(jogo) }
                    // The container is cleared first so a reload replaces the section instead of
                    // stacking a second copy.
                    jogosFutebolHomeContainer?.removeAllViews()
                    addSection("Jogos de futebol", adapter, layout = jogosFutebolHomeContainer)
                }
            } catch (_: Exception) {
            }
        }
    }

    fun abrirJogoNoCanalHome(jogo: JogoItem) {
        try {
            val canal = iptvRepo.findLiveChannelForSportsChannel(jogo.canal)
            if (canal != null && !canal.url.isNullOrBlank()) {
                val i = Intent(this, PlayerActivityTv::class.java)
                    .putExtra("url", canal.url)
                    .putExtra("nome", canal.nome)
                    .putExtra("logo", canal.logo)
                    .putExtra("stream_id", canal.streamId)
                abrirTela(i)
                return
            }
        } catch (_: Exception) {
        }

        // Any failure to find a playable channel, including an exception or a blank url, opens the
        // sports screen instead.
        abrirTela(Intent(this, com.vellenix.plus.mobile.SportsActivity::class.java))
    }

    private fun carregarTop10FilmesTMDB() {
        if (tryRenderHomeSectionCache("top10_filmes")) return
        exec.execute {
            try {
                val url = "https://api.themoviedb.org/3/trending/movie/week?api_key=$TMDB_KEY&language=pt-BR"
                val resp = http.newCall(
                    Request.Builder().url(url).header("Cache-Control", "max-age=1800").build()
                ).execute()

                val body = resp.body?.string() ?: ""
                // The response is closed only after the body has been read into a string.
                resp.close()
                if (body.isEmpty()) return@execute

                val results = JSONObject(body).optJSONArray("results") ?: return@execute
                val itens = ArrayList<MovieItem>()

                // Only the first 10 trending results are checked, so adult or locally missing
                // titles shrink the list before it is padded.
                for (i in 0 until minOf(10, results.length())) {
                    val obj = results.getJSONObject(i)
                    if (obj.optBoolean("adult", false)) continue

                    val title = obj.optString("title")
                    val overview = obj.optString("overview")
                    if (AdultContentFilter.isBlockedText(title, overview)) continue

                    val local = iptvRepo.getMovieByNameLike(title)
                    if (local != null && !AdultContentFilter.isBlockedMovie(local)) {
                        itens.add(local)
                    }
                }

                // Pads or trims the list to the given bounds, 10 to 15 items.
                val listaFinal = completarListaFilmes(itens, minimo = 10, maximo = 15)
                // An empty result is not cached, so the next launch retries the network.
                if (listaFinal.isNotEmpty()) {
                    saveHomeSectionCache(
                        "top10_filmes",
                        HomeCacheSection(
                            title = "Top 10 filmes em alta",
                            type = "movie",
                            transform = true,
                            movies = listaFinal
                        )
                    )
                }

                mainHandler.post {
                    if (isFinishing || isDestroyed) return@post
                    if (listaFinal.isEmpty()) return@post
                    addSection("Top 10 filmes em alta", Top10Adapter(this, listaFinal, true), layout = top10FilmesHomeContainer)
                }
            } catch (_: Exception) {
            }
        }
    }
}
