package com.vellenix.plus

import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import java.util.concurrent.ExecutorService
import org.json.JSONArray
import org.json.JSONObject

class VxLauncherBridgeActivity : LocalizedActivity() {

    private lateinit var JOGOS_CACHE_KEY_PREMIUM2: String
    private lateinit var JOGOS_CACHE_TIME_PREMIUM2: String

    private var recyclerJogosPremium: RecyclerView? = null
    private var jogosPremiumAdapter: LegacySportGamesPremiumAdapter? = null
    private var jogosPremiumContainer: LinearLayout? = null
    private var txtJogosPremiumLabel: TextView? = null
    private lateinit var mainHandler: Handler
    private lateinit var jogosExec: ExecutorService
    private var activityAtiva = false
    private lateinit var repo: IPTVRepo

    /**
     * Loads in tiers: memory cache, football cards cache (fresh, then stale), the local saved
     * cache, then a background refresh. A tier may render and still fall through. With
     * forceRefresh the memory tier is skipped and the background refresh always runs.
     */
    private fun carregarJogosPremium2(forceRefresh: Boolean) {
        try {
            if (!forceRefresh && HomeMemoryCache.hasFreshJogosPremium2()) {
                val mem = HomeMemoryCache.getJogosPremium2()
                // A memory hit counts only if at least one item has a rotaOrigem. Otherwise the
                // later tiers run.
                if (!mem.isNullOrEmpty() && mem.any { it.rotaOrigem.isNotBlank() }) {
                    renderizarJogosCache()
                    return
                }
            }
        } catch (_: Exception) {
        }

        try {
            val footballCacheFresh = repo.getFootballHomeCardsCache(false)
            // The stale copy is read only when the fresh read returns null. A blank string does
            // not trigger the fallback.
            val footballCacheRaw = footballCacheFresh
                ?: (repo.getFootballHomeCardsCache(true))

            if (!footballCacheRaw.isNullOrBlank()) {
                val parsedFootball = parseJogosPremium2(footballCacheRaw)
                    .filter { jogoPremium2Permitido(it) }
                    .take(7)

                if (parsedFootball.isNotEmpty()) {

                    try {
                        HomeMemoryCache.putJogosPremium2(parsedFootball)
                    } catch (_: Exception) {
                    }

                    // Rendering happens on the main thread. The runnable may run after the
                    // activity has finished, so state is checked first.
                    mainHandler.post {
                        if (activityAtiva && !isFinishing && !isDestroyed) {
                            renderJogosPremium2(parsedFootball)
                        }
                    }

                    // Only a non-stale cache ends the load here
                    if (
                        !forceRefresh &&
                        !footballCacheFresh.isNullOrBlank()
                    ) {
                        return
                    }
                }
            }
        } catch (_: Exception) {
        }

        try {
            val cached = carregarCacheJogos(JOGOS_CACHE_KEY_PREMIUM2, JOGOS_CACHE_TIME_PREMIUM2)

            if (!cached.isNullOrBlank()) {
                val parsedCache = parseJogosPremium2(cached)

                if (parsedCache.isNotEmpty()) {
                    val parsedCacheFiltrado = parsedCache
                        .filter { jogoPremium2Permitido(it) }
                        .take(7)

                    if (parsedCacheFiltrado.isNotEmpty()) {
                        try {
                            HomeMemoryCache.putJogosPremium2(parsedCacheFiltrado)
                        } catch (_: Exception) {
                        }

                        mainHandler.post {
                            if (activityAtiva && !isFinishing && !isDestroyed) {
                                renderJogosPremium2(parsedCacheFiltrado)
                            }
                        }
                    }

                    // This is a substring test on the raw JSON, not on parsed fields. Without a
                    // route marker, the cache is shown but the refresh still runs.
                    val cacheSerasTrustworthy = cached.contains("rota_origem") &&
                        (
                            cached.contains("ao_vivo") ||
                            cached.contains("hoje") ||
                            cached.contains("amanha")
                        )

                    if (!forceRefresh && cacheSerasTrustworthy && parsedCacheFiltrado.isNotEmpty()) {
                        return
                    }
                }
            }
        } catch (_: Exception) {
        }

        // Sync and network work run on jogosExec, off the main thread.
        jogosExec.execute {
            try {
                val cacheVindoSync = FootballCardsCacheSync.refreshHomeCardsIfDue(
                    this,
                    repo,
                    forceRefresh
                ).orEmpty()
                val cacheJson = cacheVindoSync
                if (!cacheJson.isNullOrBlank()) {
                    // The payload is saved under the local cache keys only when the repo reports
                    // its cache fresh, so stale data is not written there.
                    if (repo.hasFreshFootballHomeCardsCache()) {
                        salvarCacheJogos(JOGOS_CACHE_KEY_PREMIUM2, JOGOS_CACHE_TIME_PREMIUM2, cacheJson)
                    }

                    // Unlike the earlier tiers, this list goes to memory unfiltered and uncapped.
                    // renderJogosPremium2 still filters it and caps it at 7.
                    val parsed = parseJogosPremium2(cacheJson)

                    if (parsed.isNotEmpty()) {
                        try {
                            HomeMemoryCache.putJogosPremium2(parsed)
                        } catch (_: Exception) {
                        }

                        mainHandler.post {
                            if (activityAtiva && !isFinishing && !isDestroyed) {
                                renderJogosPremium2(parsed)
                            }
                        }
                    }
                } else {
                    // An empty list makes renderJogosPremium2 clear the section.
                    mainHandler.post {
                        if (activityAtiva && !isFinishing && !isDestroyed) {
                            renderJogosPremium2(emptyList())
                        }
                    }
                }
            } catch (error: OutOfMemoryError) {
                // OutOfMemoryError is not an Exception, so it needs its own catch.
                mainHandler.post { clearJogosPremiumSection() }
            } catch (error: Exception) {
                mainHandler.post {
                    if (activityAtiva && !isFinishing && !isDestroyed) {
                        renderJogosPremium2(emptyList())
                    }
                }
            }
        }
    }

    private fun renderJogosPremium2(lista: List<SportGameItem>) {
        val filtrados = lista
            .filter { jogoPremium2Permitido(it) }

        // Duplicates are detected case-insensitively on six fields joined with "|". Date and time
        // are then compared as strings, so "09:00" sorts before "10:00" but "9:00" sorts after it.
        val jogosLimitados = filtrados
            .distinctBy { item ->
                listOf(
                    item.competicao,
                    item.time1,
                    item.time2,
                    item.dataJogo,
                    item.horario,
                    item.status
                )
                    .joinToString("|")
                    .lowercase(Locale.getDefault())
            }
            .sortedWith(
                compareBy<SportGameItem> { prioridadeJogoHome(it) }
                    .thenBy { it.dataJogo }
                    .thenBy { it.horario }
                    .thenBy { it.competicao }
            )
            .take(7)

        // With nothing left to show, the whole section is hidden.
        if (jogosLimitados.isEmpty()) {
            clearJogosPremiumSection()
            return
        }

        jogosPremiumContainer?.visibility = View.VISIBLE
        txtJogosPremiumLabel?.text = "Jogos do Dia"
        txtJogosPremiumLabel?.visibility = View.VISIBLE

        // The adapter is created once and reused. It is reattached if the RecyclerView's adapter
        // was swapped.
        val currentAdapter = jogosPremiumAdapter
        if (currentAdapter == null) {
            val newAdapter = LegacySportGamesPremiumAdapter(this, jogosLimitados)
            jogosPremiumAdapter = newAdapter
            recyclerJogosPremium?.adapter = newAdapter
        } else {
            if (recyclerJogosPremium?.adapter !== currentAdapter) {
                recyclerJogosPremium?.adapter = currentAdapter
            }
            currentAdapter.atualizarLista(jogosLimitados)
        }
    }

    private fun jogoPremium2Permitido(item: SportGameItem): Boolean {
        if (
            item.competicao.isBlank() ||
            item.time1.isBlank() ||
            item.time2.isBlank()
        ) {
            return false
        }

        val rota = item.rotaOrigem.trim().lowercase(Locale.getDefault())
        val status = item.status.trim().lowercase(Locale.getDefault())

        // Route and status do not restrict the list: every game with competition and teams is accepted
        return rota.contains("ao_vivo") ||
            rota.contains("hoje") ||
            rota.contains("amanha") ||
            rota == "jogos" ||
            status.contains("ao vivo") ||
            status.contains("live") ||
            status.contains("1t") ||
            status.contains("2t") ||
            status.contains("intervalo") ||
            status.contains("'") ||
            true
    }

    /**
     * A game found on several routes appears once, because the shared chaves set keeps the first
     * route's copy. The generic "jogos" route is queried only when all three return nothing.
     * Returns {"jogos":[...]}, or "" if building fails.
     */
    private fun baixarJogosPremium2Json(): String {
        val result = JSONArray()
        val chaves = HashSet<String>()

        try {
            listOf(
                Triple("ao_vivo", FutApiRoutes.aoVivo(this), true),
                Triple("hoje", FutApiRoutes.jogosHoje(this), false),
                Triple("amanha", FutApiRoutes.jogosAmanha(this), false)
            ).forEach { (origem, url, liveOnly) ->
                try {
                    getHttp().newCall(FutApiRoutes.request(this, url)).execute().use { response ->
                        if (response.isSuccessful) {
                            // The body is read inside use, so the response is always closed.
                            anexar(result, chaves, response.body?.string().orEmpty(), origem, liveOnly)
                        }
                    }
                } catch (_: Exception) {
                }
            }

            if (result.length() == 0) {
                try {
                    getHttp().newCall(FutApiRoutes.request(this, FutApiRoutes.jogos(this))).execute().use { response ->
                        if (response.isSuccessful) {
                            anexar(result, chaves, response.body?.string().orEmpty(), "jogos")
                        }
                    }
                } catch (_: Exception) {
                }
            }

            return JSONObject().put("jogos", result).toString()
        } catch (_: Exception) {
            return ""
        }
    }

    private fun anexarArray(
        visto: HashSet<String>,
        destino: JSONArray,
        dados: JSONArray,
        rotaOrigem: String
    ) {
        for (i in 0 until dados.length()) {
            val origem = dados.optJSONObject(i) ?: continue
            // Each object is re-parsed from its string form, so rota_origem is never added to the
            // source array.
            val item = JSONObject(origem.toString())

            if (item.optString("rota_origem").isBlank()) {
                item.put("rota_origem", rotaOrigem)
            }

            // The key accepts either field naming. For example, liga "Copa", time_casa "A" and
            // time_fora "B" with no date or time give "copa###a#b".
            val chave = listOf(
                item.optString("liga").ifBlank { item.optString("competicao") },
                item.optString("data").ifBlank { item.optString("data_jogo") },
                item.optString("hora").ifBlank { item.optString("horario") },
                item.optString("time_casa").ifBlank { item.optString("time1") },
                item.optString("time_fora").ifBlank { item.optString("time2") }
            ).joinToString("#") { it.trim().lowercase() }

            // Items with no identifying field at all are dropped instead of collapsing into one
            // "####" entry.
            if (chave.replace("#", "").isBlank()) continue

            // add returns false for a key already seen, so the first occurrence wins.
            if (visto.add(chave)) {
                destino.put(item)
            }
        }
    }

    /**
     * Returns how many items were added. liveOnly applies only to object payloads. Malformed JSON
     * throws, and the caller catches it.
     */
    private fun anexar(
        destino: JSONArray,
        visto: HashSet<String>,
        jsonStr: String,
        rotaOrigem: String,
        liveOnly: Boolean = false
    ): Int {
        val antes = destino.length()

        val json = jsonStr.trim()
        if (json.isBlank()) return 0

        if (json.startsWith("[")) {
            anexarArray(visto, destino, JSONArray(json), rotaOrigem)
            return destino.length() - antes
        }

        val obj = JSONObject(json)
        anexarWalk(liveOnly, visto, destino, obj, rotaOrigem)
        return destino.length() - antes
    }

}
