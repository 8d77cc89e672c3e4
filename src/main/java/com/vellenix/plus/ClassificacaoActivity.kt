/*
 * Shows football data in a two-column RecyclerView. Each menu button starts a load that downloads
 * JSON from a sports API URL on a single worker thread. The load parses the reply leniently into
 * games, leagues or standings, sorts them and posts ClassificacaoAdapter rows back to the main
 * thread. A generation counter drops results from loads superseded by a newer click. The last
 * clicked button is kept so the list can hand focus back left and saving a favorite can replay the
 * current section. Team names seen along the way build up in a locked set that feeds the
 * favorite-team picker. Picking a game's channel looks it up in the local IPTV catalog and opens
 * the TV player with a one-item playlist.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tela de futebol da TV: jogos de hoje, amanhã e ao vivo, campeonatos, tabelas de classificação e
 * o time favorito. Os dados vêm da API de esportes (FutApiRoutes).
 */
class ClassificacaoActivity : LocalizedActivity() {

    /**
     * Every field is text taken from whichever JSON key was present, and a blank value means
     * absent. data and hora are parsed only when a real timestamp is needed.
     */
    data class GameItem(
        val liga: String,
        val data: String,
        val hora: String,
        val timeCasa: String,
        val timeFora: String,
        val logoCasa: String,
        val logoFora: String,
        val placarCasa: String,
        val placarFora: String,
        val canal: String,
        val logoCanal: String,
        val status: String
    )

    /**
     * slug falls back to the name, and total is 0 when the API gives no count.
     */
    data class LeagueInfo(
        val nome: String,
        val slug: String,
        val total: Int
    )

    /**
     * Values are kept as text exactly as sent by the API, except posicao, which loses trailing
     * ordinal marks.
     */
    data class StandingItem(
        val posicao: String,
        val time: String,
        val escudo: String,
        val pontos: String,
        val jogos: String,
        val vitorias: String,
        val empates: String,
        val derrotas: String,
        val saldo: String
    )

    private lateinit var recycler: RecyclerView
    private lateinit var txtTitulo: TextView
    private lateinit var txtStatus: TextView

    /**
     * A single thread runs downloads one after another in click order. shutdownNow in onDestroy
     * interrupts the running task and drops the queued ones.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built lazily, on the first download, with short 4 s connect and 8 s read timeouts.
     */
    private val http by lazy {
        AppHttpClientFactory.newBuilder(this)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .build()
    }
    /**
     * Used both to parse game times and to format the featured date, so both sides agree on the
     * zone.
     */
    private val tzSP = TimeZone.getTimeZone("America/Sao_Paulo")
    private val ptBR = Locale("pt", "BR")

    // Só o último pedido desenha a lista; respostas antigas são descartadas.
    private var geracao = 0
    /**
     * Receives focus back from the list via onNavigateLeft, and is clicked again after saving a
     * favorite to reload the current section.
     */
    private var botaoAtual: View? = null
    /**
     * Keeps unique trimmed names in first-seen order. It is filled from worker tasks and guarded
     * by its own lock.
     */
    private val timesConhecidos = LinkedHashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classificacao)

        recycler = findViewById(R.id.recyclerClassificacao)
        txtTitulo = findViewById(R.id.txtClassificacaoTitulo)
        txtStatus = findViewById(R.id.txtClassificacaoStatus)

        // Two columns. Span sizes per row type are set in mostrarLinhas each time a new adapter is
        // attached.
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.itemAnimator = null

        botaoMenu(R.id.btnJogosHoje, "Jogos de hoje") { carregarJogos(FutApiRoutes.jogosHoje(this), "Jogos de hoje") }
        botaoMenu(R.id.btnJogosAmanha, "Jogos de amanhã") { carregarJogos(FutApiRoutes.jogosAmanha(this), "Jogos de amanhã") }
        botaoMenu(R.id.btnAoVivo, "Ao vivo") { carregarJogos(FutApiRoutes.aoVivo(this), "Ao vivo") }
        botaoMenu(R.id.btnCampeonatos, "Campeonatos") { carregarCampeonatos() }
        botaoMenu(R.id.btnBrasileirao, "Brasileirão") { carregarTabela(FutApiRoutes.brasileirao(this), "Brasileirão") }
        botaoMenu(R.id.btnPremierLeague, "Premier League") { carregarTabela(FutApiRoutes.premierLeague(this), "Premier League") }
        // O favorito abre um diálogo; a seção da lista continua a mesma.
        findViewById<Button>(R.id.btnTimeFavorito).apply {
            text = "Time favorito"
            setOnClickListener { mostrarConfigTimeFavorito() }
        }

        // Starts on today's games, with focus on the matching button so the D-pad has a starting
        // point.
        findViewById<View>(R.id.btnJogosHoje).let {
            botaoAtual = it
            it.requestFocus()
        }
        carregarJogos(FutApiRoutes.jogosHoje(this), "Jogos de hoje")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Results that arrive after destruction are also dropped by the isFinishing/isDestroyed
        // checks in the posts.
        worker.shutdownNow()
    }

    private fun botaoMenu(id: Int, texto: String, acao: () -> Unit) {
        val botao = findViewById<Button>(id)
        botao.text = texto
        botao.setOnClickListener {
            botaoAtual = it
            acao()
        }
    }

    // ── Carregamento ──

    private fun carregar(titulo: String, busca: () -> List<ClassificacaoAdapter.RowItem>) {
        // Suppose a click on today gets generation 1 and a quick click on tomorrow gets 2. If
        // today's download finishes last, its post sees 1 != 2 and is dropped. geracao is only
        // touched on the main thread.
        val minha = ++geracao
        txtTitulo.text = titulo
        txtStatus.text = "Carregando..."
        worker.execute {
            // Any exception from the download or the parsing becomes a single message row, so a
            // failed load still clears the status and replaces the list.
            val linhas = try {
                busca()
            } catch (_: Exception) {
                listOf(ClassificacaoAdapter.RowItem.Message("Não foi possível carregar agora. Tente novamente."))
            }
            main.post {
                if (minha != geracao || isFinishing || isDestroyed) return@post
                txtStatus.text = ""
                mostrarLinhas(linhas)
            }
        }
    }

    private fun mostrarLinhas(linhas: List<ClassificacaoAdapter.RowItem>) {
        // A new adapter per load. Clicking a league loads that league's games titled with its
        // name.
        val adapter = ClassificacaoAdapter(
            linhas,
            onGameClick = { mostrarJogoEsporte(it) },
            onLeagueClick = { nome, slug -> carregarJogos(FutApiRoutes.campeonato(this, slug), nome) },
            onNavigateLeft = { botaoAtual?.requestFocus() }
        )
        (recycler.layoutManager as GridLayoutManager).spanSizeLookup = ClassificacaoSpanSizeLookup(adapter)
        recycler.adapter = adapter
    }

    private fun carregarJogos(url: String, titulo: String) {
        carregar(titulo) {
            // The favorite is read on every load, so a newly saved one takes effect on the next
            // refresh.
            val favorito = FootballGameSettings.timeFavorito(this)
            // Jogos do favorito primeiro; depois prioridade da liga, nome da liga e horário.
            val ordem = ClassificacaoGamesByStartTime(
                ClassificacaoGamesByNormalizedLeague(
                    ClassificacaoGamesByLeaguePriority(
                        compareBy { if (envolveFavorito(it, favorito)) 0 else 1 }
                    )
                ),
                this
            )
            // Sorting with the composed comparator puts favorite games first, then league
            // priority, normalized league name and start time.
            val jogos = parseJogos(baixar(url)).sortedWith(ordem)
            jogos.forEach { lembrarTimes(it.timeCasa, it.timeFora) }

            val linhas = ArrayList<ClassificacaoAdapter.RowItem>()
            // Adds an extra header for the first favorite game after sorting, for example "★ Time
            // A • Sábado 20/12 • 16:00". It sits above the section header.
            jogos.firstOrNull { envolveFavorito(it, favorito) }?.let { destaque ->
                linhas.add(ClassificacaoAdapter.RowItem.Header("★ $favorito • ${dataDestaque(destaque)}"))
            }
            linhas.add(ClassificacaoAdapter.RowItem.Header(titulo))
            if (jogos.isEmpty()) {
                linhas.add(ClassificacaoAdapter.RowItem.Message("Nenhum jogo encontrado no momento"))
            } else {
                jogos.mapTo(linhas) { ClassificacaoAdapter.RowItem.Game(it) }
            }
            linhas
        }
    }

    private fun carregarCampeonatos() {
        carregar("Campeonatos") {
            // Leagues are ordered by priority, and ties fall back to the normalized name.
            val ordem = ClassificacaoLeagueByPriorityThenName(
                ClassificacaoLeagueByPriority(),
                compareBy { FootballGameSettings.normalize(it) }
            )
            val ligas = parseLigas(baixar(FutApiRoutes.campeonatos(this))).sortedWith(ordem)
            val linhas = ArrayList<ClassificacaoAdapter.RowItem>()
            linhas.add(ClassificacaoAdapter.RowItem.Header("Campeonatos"))
            if (ligas.isEmpty()) {
                linhas.add(ClassificacaoAdapter.RowItem.Message("Nenhum campeonato disponível"))
            } else {
                ligas.mapTo(linhas) { ClassificacaoAdapter.RowItem.League(it.nome, it.slug, it.total) }
            }
            linhas
        }
    }

    private fun carregarTabela(url: String, titulo: String) {
        carregar(titulo) {
            // Standings are sorted by position before rows are built.
            val tabela = parseTabela(baixar(url)).sortedWith(ClassificacaoStandingByPosition())
            tabela.forEach { lembrarTimes(it.time) }
            val linhas = ArrayList<ClassificacaoAdapter.RowItem>()
            linhas.add(ClassificacaoAdapter.RowItem.Header("Classificação • $titulo"))
            if (tabela.isEmpty()) {
                linhas.add(ClassificacaoAdapter.RowItem.Message("Classificação indisponível no momento"))
            } else {
                // O time favorito aparece marcado com ★.
                tabela.mapTo(linhas) {
                    // Only the displayed copy gets the ★ prefix. The favorite test uses the plain
                    // name through isFavorito.
                    val marcado = if (FootballGameSettings.isFavorito(this, it.time)) it.copy(time = "★ ${it.time}") else it
                    ClassificacaoAdapter.RowItem.Standing(marcado)
                }
            }
            linhas
        }
    }

    // Corpo da resposta; URL vazia ou HTTP sem sucesso lançam exceção.
    private fun baixar(url: String): String {
        // A blank URL or a non-2xx reply throws, and carregar turns that into the error message
        // row.
        if (url.isBlank()) throw IllegalStateException("API de esportes sem endereço")
        return http.newCall(FutApiRoutes.request(this, url)).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            response.body?.string().orEmpty()
        }
    }

    /**
     * Names are trimmed and blanks dropped before joining the set, so team lists never offer empty
     * entries.
     */
    private fun lembrarTimes(vararg nomes: String) {
        synchronized(timesConhecidos) {
            nomes.map { it.trim() }.filter { it.isNotBlank() }.forEach { timesConhecidos.add(it) }
        }
    }

    private fun envolveFavorito(item: GameItem, favorito: String): Boolean {
        // A blank favorite matches nothing. Otherwise both team names are compared after the same
        // normalize, so case or accent differences do not matter.
        if (favorito.isBlank()) return false
        val alvo = FootballGameSettings.normalize(favorito)
        return FootballGameSettings.normalize(item.timeCasa) == alvo || FootballGameSettings.normalize(item.timeFora) == alvo
    }

    // Ex.: "Sábado 20/12 • 16:00".
    private fun dataDestaque(item: GameItem): String {
        // Without a parsable date, the raw non-blank parts are joined. For example, data "20/12"
        // with a blank hora gives just "20/12".
        val inicio = parseInicioJogoEsporte(item)
            ?: return listOf(item.data, item.hora).filter { it.isNotBlank() }.joinToString(" • ")
        val texto = SimpleDateFormat("EEEE dd/MM • HH:mm", ptBR).apply { timeZone = tzSP }.format(Date(inicio))
        // Each space-separated word of the formatted text goes through
        // ClassificacaoFormatFeaturedGameDate and is joined again with single spaces.
        return texto.split(" ").joinToString(" ", transform = ClassificacaoFormatFeaturedGameDate)
    }

    /**
     * Data e hora do jogo no horário de São Paulo; hora vazia vale meia-noite. Null quando nenhum
     * formato reconhece a data.
     */
    fun parseInicioJogoEsporte(item: GameItem): Long? {
        val data = item.data.trim()
        if (data.isBlank()) return null
        // A blank hora is read as "00:00", so a date-only game still gets a timestamp.
        val hora = item.hora.trim().ifBlank { "00:00" }
        // Patterns are tried in order. With isLenient false, a value in one layout fails the other
        // patterns instead of being misread. A parse error becomes null and the next pattern is
        // tried.
        return listOf("yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm", "yyyy/MM/dd HH:mm", "dd-MM-yyyy HH:mm")
            .firstNotNullOfOrNull { padrao ->
                try {
                    SimpleDateFormat(padrao, ptBR).apply {
                        timeZone = tzSP
                        isLenient = false
                    }.parse("$data $hora")?.time
                } catch (_: Exception) {
                    null
                }
            }
    }

    // ── Leitura do JSON ──

    private fun parseJogos(raw: String): List<GameItem> {
        val objetos = ArrayList<JSONObject>()
        // Game objects may come from a top-level array or from any of these keys, including one
        // level of nesting.
        coletar(raw, objetos, listOf("jogos", "games", "matches", "partidas", "events", "items", "results", "data", "ao_vivo", "hoje", "amanha"))
        // After mapping, duplicates are removed by league, date, time and both teams, lowercased
        // and joined with "#".
        return objetos.mapNotNull { o ->
            val casa = primeiro(o, "time_casa", "time1", "home", "home_team", "mandante", "casa")
            val fora = primeiro(o, "time_fora", "time2", "away", "away_team", "visitante", "fora")
            // Objects with neither team name are not games and are skipped.
            if (casa.isBlank() && fora.isBlank()) return@mapNotNull null
            // The combined score is split on x, X, - or :, so "2 x 1" gives ["2","1"]. These parts
            // are used only when the separate score keys are blank.
            val placar = primeiro(o, "placar", "score", "resultado").split("x", "X", "-", ":").map { it.trim() }
            GameItem(
                liga = primeiro(o, "liga", "competicao", "league", "campeonato", "tournament"),
                data = primeiro(o, "data", "data_jogo", "date", "dateEvent"),
                hora = primeiro(o, "hora", "horario", "hour", "strTime"),
                timeCasa = casa,
                timeFora = fora,
                logoCasa = asset(primeiro(o, "logo_casa", "img_time1_url", "home_logo", "escudo_casa")),
                logoFora = asset(primeiro(o, "logo_fora", "img_time2_url", "away_logo", "escudo_fora")),
                placarCasa = primeiro(o, "placar_casa", "gols_casa", "home_score").ifBlank { placar.getOrNull(0).orEmpty() },
                placarFora = primeiro(o, "placar_fora", "gols_fora", "away_score").ifBlank { placar.getOrNull(1).orEmpty() },
                canal = primeiro(o, "canal", "channel", "tv", "canais", "channels", "onde_assistir", "where_to_watch"),
                logoCanal = asset(primeiro(o, "logo_canal", "channel_logo", "tv_logo")),
                status = primeiro(o, "status", "situacao", "state")
            )
        }.distinctBy { listOf(it.liga, it.data, it.hora, it.timeCasa, it.timeFora).joinToString("#") { v -> v.lowercase() } }
    }

    private fun parseLigas(raw: String): List<LeagueInfo> {
        val texto = raw.trim()
        // The reply may be a bare array, an object holding the array under one of these keys, or
        // anything else, which gives an empty list.
        val array = when {
            texto.startsWith("[") -> JSONArray(texto)
            texto.startsWith("{") -> JSONObject(texto).let { o ->
                listOf("campeonatos", "ligas", "leagues", "data", "items").firstNotNullOfOrNull { o.optJSONArray(it) }
            } ?: JSONArray()
            else -> JSONArray()
        }
        return (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i)
            // A plain string entry stands for a league by name. For example, ["Copa X"] gives
            // LeagueInfo("Copa X", "Copa X", 0).
            if (o == null) {
                // Lista só de nomes: o nome serve de slug.
                val nome = array.optString(i).trim()
                return@mapNotNull if (nome.isBlank()) null else LeagueInfo(nome, nome, 0)
            }
            val nome = primeiro(o, "nome", "name", "liga", "campeonato")
            if (nome.isBlank()) return@mapNotNull null
            // When "jogos" is an array, its length is the total. Otherwise the first numeric text
            // among the count keys is used, and 0 when none parses.
            val total = o.optJSONArray("jogos")?.length() ?: primeiro(o, "total", "total_jogos", "jogos", "count").toIntOrNull() ?: 0
            LeagueInfo(nome, primeiro(o, "slug", "id").ifBlank { nome }, total)
        }
    }

    private fun parseTabela(raw: String): List<StandingItem> {
        val objetos = ArrayList<JSONObject>()
        // Standings rows are collected from these keys, or from a top-level array.
        coletar(raw, objetos, listOf("classificacao", "tabela", "standings", "table", "data", "times"))
        return objetos.mapNotNull { o ->
            val time = primeiro(o, "time", "nome", "team", "name")
            if (time.isBlank()) return@mapNotNull null
            // For example, posicao "1º", "1o" or "3." becomes "1" or "3".
            StandingItem(
                posicao = primeiro(o, "posicao", "position", "pos", "rank").trimEnd('º', 'o', '.'),
                time = time,
                escudo = asset(primeiro(o, "escudo", "logo", "badge", "team_logo")),
                pontos = primeiro(o, "pontos", "points", "pts"),
                jogos = primeiro(o, "jogos", "played", "pj"),
                vitorias = primeiro(o, "vitorias", "wins", "v"),
                empates = primeiro(o, "empates", "draws", "e"),
                derrotas = primeiro(o, "derrotas", "losses", "d"),
                saldo = primeiro(o, "saldo", "saldo_gols", "goal_difference", "sg")
            )
        }
    }

    // Junta os objetos de um array no topo ou nas chaves dadas (até dois níveis).
    private fun coletar(raw: String, saida: MutableList<JSONObject>, chaves: List<String>) {
        val texto = raw.trim()
        fun doArray(array: JSONArray?) {
            if (array == null) return
            for (i in 0 until array.length()) array.optJSONObject(i)?.let { saida.add(it) }
        }
        // Level 0 also descends once into objects stored under the same keys. So
        // {"data":{"jogos":[...]}} is found, but a third level of nesting is not.
        fun doObjeto(o: JSONObject, nivel: Int) {
            for (chave in chaves) {
                doArray(o.optJSONArray(chave))
                if (nivel < 1) o.optJSONObject(chave)?.let { doObjeto(it, nivel + 1) }
            }
        }
        when {
            // Text that starts with neither "[" nor "{" adds nothing. Malformed JSON throws up to
            // carregar.
            texto.startsWith("[") -> doArray(JSONArray(texto))
            texto.startsWith("{") -> doObjeto(JSONObject(texto), 0)
        }
    }

    // Primeiro valor não vazio; arrays viram "A, B" e objetos dão o nome.
    private fun primeiro(o: JSONObject, vararg chaves: String): String = chaves.firstNotNullOfOrNull { chave ->
        when (val valor = o.opt(chave)) {
            is String -> valor
            is Number, is Boolean -> valor.toString()
            is JSONArray -> (0 until valor.length()).mapNotNull { i ->
                valor.optJSONObject(i)?.let { primeiro(it, "nome", "name") } ?: valor.optString(i)
            }.filter { it.isNotBlank() }.joinToString(", ")
            is JSONObject -> primeiro(valor, "nome", "name")
            else -> null
        }?.trim()?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }.orEmpty()

    /**
     * Blank stays blank. Other values go through FutApiRoutes.assetUrl to become full asset
     * addresses.
     */
    private fun asset(valor: String): String = if (valor.isBlank()) "" else FutApiRoutes.assetUrl(this, valor)

    // ── Jogo e canais ──

    private fun mostrarJogoEsporte(item: GameItem) {
        // The dialog is built by hand from a rounded box, text lines and a button row.
        val caixa = caixaDialogo()
        caixa.addView(texto(item.liga.ifBlank { "Futebol" }, 13f, "#BFC9D8"))
        caixa.addView(texto("${item.timeCasa} x ${item.timeFora}", 20f, "#FFFFFF"))
        caixa.addView(texto(listOf(item.data, item.hora, item.status).filter { it.isNotBlank() }.joinToString(" • "), 13f, "#D6D6D6"))
        caixa.addView(texto("Aonde assistir: ${item.canal.ifBlank { "Canal a confirmar" }}", 14f, "#FFFFFF"))

        // The dialog exists before its buttons are added, because their actions dismiss it.
        val dialog = AlertDialog.Builder(this).setView(caixa).setCancelable(true).create()
        val botoes = linhaBotoes(caixa)
        // The watch button appears only when at least one usable channel name remains after
        // canaisDoJogo filters the list.
        if (canaisDoJogo(item).isNotEmpty()) {
            botoes.addView(botao("▶ Assistir", ClassificacaoAssistirCanalAction(dialog, this, item)))
        }
        botoes.addView(botao("Fechar", ClassificacaoDismissJogoEsporteDialog(dialog)))
        dialog.show()
    }

    fun mostrarModalAssistirCanal(item: GameItem) {
        val caixa = caixaDialogo()
        caixa.addView(texto("Escolha o canal", 18f, "#FFFFFF"))
        val dialog = AlertDialog.Builder(this).setView(caixa).setCancelable(true).create()
        // One button per channel. A click closes the chooser and starts the catalog lookup.
        canaisDoJogo(item).forEach { canal ->
            caixa.addView(botao(canal) {
                dialog.dismiss()
                abrirCanal(canal, item)
            })
        }
        dialog.show()
    }

    // Ex.: "Desconhecido, ESPN | TNT" dá [ESPN, TNT].
    private fun canaisDoJogo(item: GameItem): List<String> = item.canal
        .split(",", "•", "|", "/")
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.equals("Desconhecido", ignoreCase = true) }
        .distinct()

    private fun abrirCanal(nome: String, item: GameItem) {
        worker.execute {
            val canal = try {
                // The local catalog lookup runs on the worker thread. Any exception counts as not
                // found, which shows a toast.
                IPTVRepo(applicationContext).findLiveChannelByNameLike(nome)
            } catch (_: Exception) {
                null
            }
            main.post {
                if (isFinishing || isDestroyed) return@post
                if (canal == null || canal.url.isBlank()) {
                    Toast.makeText(this, "Canal $nome não encontrado na sua lista", Toast.LENGTH_SHORT).show()
                    return@post
                }
                // A channel without a category takes the game's league as its category.
                val categoria = canal.categoria.ifBlank { item.liga }
                // Abre o player da TV pelo nome da activity, com a lista de um canal só.
                val intent = Intent().setClassName(this, "com.vellenix.plus.PlayerActivityTv").apply {
                    putExtra("opened_from_games", true)
                    putExtra("play_list_index", 0)
                    putStringArrayListExtra("play_list_names", arrayListOf(canal.nome))
                    putStringArrayListExtra("play_list_urls", arrayListOf(canal.url))
                    putStringArrayListExtra("play_list_logos", arrayListOf(canal.logo))
                    putStringArrayListExtra("play_list_categories", arrayListOf(categoria))
                    putExtra("url", canal.url)
                    putExtra("canal_url", canal.url)
                    putExtra("canal_nome", canal.nome)
                    putExtra("canal_logo", canal.logo)
                    putExtra("canal_categoria", categoria)
                }
                try {
                    startActivity(intent)
                } catch (_: Exception) {
                    Toast.makeText(this, "Não foi possível abrir o player", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // ── Time favorito ──

    private fun mostrarConfigTimeFavorito() {
        txtStatus.text = "Carregando times..."
        worker.execute {
            // Sem times conhecidos ainda, busca as duas tabelas.
            if (synchronized(timesConhecidos) { timesConhecidos.isEmpty() }) {
                // The two standings tables are downloaded only when no team is known yet. Failures
                // are ignored, and an empty result shows "Nenhum time encontrado".
                listOf(FutApiRoutes.brasileirao(this), FutApiRoutes.premierLeague(this)).forEach { url ->
                    runCatching { parseTabela(baixar(url)).forEach { lembrarTimes(it.time) } }
                }
            }
            // A copy is taken under the lock and sorted outside it.
            val todos = synchronized(timesConhecidos) { timesConhecidos.toList() }
                .sortedWith(ClassificacaoTimesByNormalizedName())
            main.post {
                if (isFinishing || isDestroyed) return@post
                txtStatus.text = ""
                abrirDialogoFavorito(todos)
            }
        }
    }

    private fun abrirDialogoFavorito(todosTimes: List<String>) {
        val caixa = caixaDialogo()
        // A mutable box shared by the list buttons, the Limpar action and Salvar, so the choice
        // made in the list is what gets saved.
        val timeSelecionado = Ref.ObjectRef<String>().apply { element = FootballGameSettings.timeFavorito(this@ClassificacaoActivity) }
        val favoritoLabel = texto("Time favorito: ${timeSelecionado.element.ifBlank { "nenhum" }}", 16f, "#FFFFFF")
        val busca = EditText(this).apply {
            hint = "Buscar time"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#99FFFFFF"))
            isSingleLine = true
        }
        val timesBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val rolagem = ScrollView(this).apply { addView(timesBox) }

        caixa.addView(favoritoLabel)
        caixa.addView(busca)
        // The team list scrolls inside a fixed 260 dp height, so the dialog stays the same size
        // while filtering.
        caixa.addView(rolagem, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(260)))

        val dialog = AlertDialog.Builder(this).setView(caixa).setCancelable(true).create()
        val botoes = linhaBotoes(caixa)
        // Saves the chosen name, or "" when none is chosen, closes the dialog and clicks the
        // current section again so sorting and the ★ marks reflect the new favorite.
        botoes.addView(botao("Salvar") {
            FootballGameSettings.salvarTimeFavorito(this, timeSelecionado.element.orEmpty())
            dialog.dismiss()
            botaoAtual?.performClick()
        })
        botoes.addView(botao("Limpar", ClassificacaoResetFavoritoAction(timeSelecionado, favoritoLabel, busca, timesBox, todosTimes, this)))
        botoes.addView(botao("Fechar", ClassificacaoDismissConfigDialog(dialog)))

        // The watcher gets the same box, list and selection as the initial render below.
        busca.addTextChangedListener(ClassificacaoTeamSearchWatcher(timesBox, todosTimes, this, timeSelecionado, favoritoLabel, busca))
        renderLocal(timesBox, todosTimes, timeSelecionado, favoritoLabel, busca, "")
        dialog.show()
    }

    /**
     * Redesenha a lista de times que contém o filtro (sem acentos); o selecionado vem marcado
     * com ✓.
     */
    fun renderLocal(
        timesBox: LinearLayout,
        todosTimes: List<String>,
        timeSelecionado: Ref.ObjectRef<String>,
        favoritoLabel: TextView,
        busca: EditText,
        filtro: String
    ) {
        // Rebuilt from scratch on each call. A blank filter shows every team.
        timesBox.removeAllViews()
        val alvo = FootballGameSettings.normalize(filtro)
        val selecionado = FootballGameSettings.normalize(timeSelecionado.element)
        val visiveis = todosTimes.filter { alvo.isBlank() || FootballGameSettings.normalize(it).contains(alvo) }
        if (visiveis.isEmpty()) {
            timesBox.addView(texto("Nenhum time encontrado", 14f, "#D7D7D7"))
            return
        }
        val selecionar = ClassificacaoSelecionaTimeAction(timeSelecionado, favoritoLabel)
        visiveis.forEach { time ->
            val marcado = selecionado.isNotBlank() && FootballGameSettings.normalize(time) == selecionado
            timesBox.addView(botao(if (marcado) "✓ $time" else time) {
                selecionar(time)
                // Redraws with the current search text, so picking a team moves the ✓ without
                // dropping the filter.
                renderLocal(timesBox, todosTimes, timeSelecionado, favoritoLabel, busca, busca.text?.toString().orEmpty())
            }.apply { tag = time })
        }
    }

    // ── Views dos diálogos ──

    private fun caixaDialogo(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Padding and corner sizes are in dp, converted through dp() for the screen density.
        setPadding(dp(20), dp(16), dp(20), dp(16))
        background = GradientDrawable().apply {
            cornerRadius = dp(18).toFloat()
            setColor(Color.parseColor("#EE1A1A2E"))
        }
    }

    private fun linhaBotoes(caixa: LinearLayout): LinearLayout {
        val linha = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        caixa.addView(linha)
        return linha
    }

    private fun texto(valor: String, tamanho: Float, cor: String): TextView = TextView(this).apply {
        text = valor
        textSize = tamanho
        setTextColor(Color.parseColor(cor))
        setPadding(0, dp(4), 0, dp(4))
    }

    private fun botao(valor: String, acao: () -> Unit): Button = Button(this).apply {
        text = valor
        isAllCaps = false
        isFocusable = true
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(Color.parseColor("#333344"))
        }
        // On a TV remote the focused button is shown by swapping its background to the accent
        // focus color and back.
        setOnFocusChangeListener { v, focado ->
            (v.background as? GradientDrawable)?.setColor(
                if (focado) AppAccentManager.getFocusColor(context) else Color.parseColor("#333344")
            )
        }
        setOnClickListener { acao() }
    }

    /**
     * Multiplies by screen density and truncates. For example, 20 dp at density 2.0 gives 40 px,
     * and at 1.5 gives 30 px.
     */
    private fun dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()
}
