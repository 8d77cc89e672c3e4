/*
 * Shows live TV: a category list, the channels of the chosen category, and a preview player with
 * now/next EPG. Categories load on a background thread, with a Favorites entry always first.
 * Selecting one loads its channels on another thread, and late replies for other positions are
 * dropped by comparing lastCategoryPos. A channel click drives SharedPlayerManager in the preview
 * and starts an EPG fetch. A second click on the same channel, or a long click, starts
 * PlayerActivityTv with the whole channel list, and the return positions it carries are read again
 * in onCreate. abrindoTelaCheia tells the lifecycle methods whether to only detach the shared
 * player or to stop it. The menu or guide key opens a programme guide, from which a show can be
 * scheduled with a database row and an alarm.
 */
package com.vellenix.plus

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

/**
 * Canais ao vivo da TV: categorias à esquerda, canais da categoria ao lado e mini player com a
 * EPG agora/próximo. Clique num canal toca na prévia; clique de novo (ou clique longo) abre o
 * player em tela cheia.
 */
class LiveActivity : LocalizedActivity() {

    /** Linha usada para ordenar as categorias: grupo, ordem salva e posição original. */
    data class CategoriaSortRow(
        val nome: String,
        val bucket: Int,
        val preferred: Int,
        val original: Int
    )

    private lateinit var listCategorias: ListView
    private lateinit var listChannels: ListView
    private lateinit var playerView: PlayerView
    private var txtCanal: TextView? = null
    private var txtCurrentCategory: TextView? = null
    private var txtEpgNow: TextView? = null
    private var txtEpgNowTime: TextView? = null
    private var txtEpgNext: TextView? = null
    private var progressEpgNow: ProgressBar? = null

    private lateinit var repo: IPTVRepo
    private lateinit var channelAdapter: LiveChannelAdapter

    /**
     * The two lists run in parallel: index i of the UI list labels the real key at i. Index 0
     * holds the internal Favorites key in the real list and "Favoritos" in the UI list.
     */
    val categoriasListaUI = ArrayList<String>()
    val categoriasListaReal = ArrayList<String>()
    /**
     * Holds the index of the last selected category in both lists. It is also used to discard
     * channel results that arrive for an older selection.
     */
    var lastCategoryPos = 0
    /**
     * Each updateMiniPlayerEpg call takes a new value and hands it to the fetch callback, together
     * with this activity.
     */
    var epgToken = 0

    /**
     * Holds the channels of the category on screen, in adapter order, so list positions index into
     * it.
     */
    private var canais: List<LiveItem> = emptyList()
    private var canalAtual: LiveItem? = null
    /**
     * Holds -1 until a channel has been played.
     */
    private var canalAtualPos = -1
    /**
     * Set when fullscreen is opened and cleared in the next onResume. It switches onPause and
     * onDestroy from stopping the player to only detaching it.
     */
    private var abrindoTelaCheia = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        repo = IPTVRepo(this)

        listCategorias = findViewById(R.id.listCategorias)
        listChannels = findViewById(R.id.listChannels)
        playerView = findViewById(R.id.playerView)
        txtCanal = findViewById(R.id.txtCanal)
        txtCurrentCategory = findViewById(R.id.txtCurrentCategory)
        txtEpgNow = findViewById(R.id.txtEpgNow)
        txtEpgNowTime = findViewById(R.id.txtEpgNowTime)
        txtEpgNext = findViewById(R.id.txtEpgNext)
        progressEpgNow = findViewById(R.id.progressEpgNow)

        channelAdapter = LiveChannelAdapter(
            this,
            emptyList(),
            onChannelClick = { item, pos -> aoClicarCanal(item, pos) },
            onChannelOpenFullscreen = { item, pos -> abrirTelaCheia(item, pos) }
        )
        listChannels.adapter = channelAdapter
        // Only ACTION_DOWN is handled, so each key press acts once.
        listChannels.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { listCategorias.requestFocus(); true }
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE -> {
                    val pos = listChannels.selectedItemPosition
                    // Uses the selected row, or the playing channel when no row is selected
                    // (position -1).
                    canais.getOrNull(if (pos >= 0) pos else canalAtualPos)?.let { showScheduleGuideDialog(it) }
                    true
                }
                else -> false
            }
        }

        listCategorias.setOnItemClickListener { _, _, pos, _ -> selecionarCategoria(pos, true) }
        listCategorias.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && canais.isNotEmpty()) {
                listChannels.requestFocus()
                true
            } else {
                false
            }
        }

        // Starts with empty EPG text rather than the loading message.
        resetMiniPlayerEpgUi(true)
        // Both positions are -1 on a fresh start. They are set when returning from fullscreen.
        carregarCategorias(
            intent.getIntExtra("return_category_pos", -1),
            intent.getIntExtra("return_channel_pos", -1)
        )
    }

    private fun carregarCategorias(catPos: Int, channelPos: Int) {
        thread {
            // A failed load leaves only the Favorites entry.
            val brutas = try { repo.listLiveCategories() } catch (_: Exception) { emptyList() }
            val finais = montarCategoriasFinais(brutas)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                categoriasListaReal.clear()
                categoriasListaUI.clear()
                // Favorites is always index 0, so real categories start at 1.
                categoriasListaReal.add(CATEGORIA_FAVORITOS)
                categoriasListaUI.add("Favoritos")
                finais.forEach {
                    categoriasListaReal.add(it)
                    categoriasListaUI.add(it)
                }
                listCategorias.adapter =
                    LiveActivitySetupAdapters1(this, R.layout.item_list_tv, R.id.textItem, ArrayList(categoriasListaUI))
                // Sem favoritos, começa na primeira categoria real.
                val inicial = if (catPos >= 0) catPos else if (finais.isNotEmpty()) 1 else 0
                // coerceIn clamps a stale return position, e.g. catPos 12 with only 6 entries
                // becomes 5.
                selecionarCategoria(inicial.coerceIn(0, categoriasListaReal.lastIndex), false, channelPos)
                listCategorias.setSelection(lastCategoryPos)
                listCategorias.requestFocus()
            }
        }
    }

    /** Limpa os nomes, aplica a ordem salva e manda as adultas para o fim. */
    private fun montarCategoriasFinais(brutas: List<String>): List<String> {
        // distinct removes names that become equal after cleaning.
        val limpas = brutas.map { LiveActivityMontarCategoriasFinais1(it) }.filter { LiveActivityMontarCategoriasFinais2(it) }.distinct()
        val ordenadas = CategoryOrderManager.apply(this, CategoryOrderManager.TYPE_LIVE, limpas)
        // Each row keeps bucket 1 for adult categories, its index in the saved order, and its
        // index in the cleaned list. After sorting on the three keys, only the names are kept.
        return ordenadas
            .mapIndexed { i, nome ->
                CategoriaSortRow(nome, if (isAdultCategory(nome)) 1 else 0, i, limpas.indexOf(nome))
            }
            .sortedWith(
                compareBy<CategoriaSortRow>(
                    { LiveActivityMontarCategoriasFinaisCategoriasOrdenadas3(it) },
                    { LiveActivityMontarCategoriasFinaisCategoriasOrdenadas4(it) },
                    { LiveActivityMontarCategoriasFinaisCategoriasOrdenadas5(it) }
                )
            )
            .map { it.nome }
    }

    private fun selecionarCategoria(pos: Int, focarCanais: Boolean, channelPos: Int = -1) {
        // A position outside the list does nothing.
        val real = categoriasListaReal.getOrNull(pos) ?: return
        lastCategoryPos = pos
        txtCurrentCategory?.text = categoriasListaUI.getOrNull(pos) ?: real
        (listCategorias.adapter as? LiveActivitySetupAdapters1)?.notifyDataSetChanged()
        thread {
            val lista = try {
                if (real == CATEGORIA_FAVORITOS) repo.listFavoriteLive() else repo.listLiveByCategory(real)
            } catch (_: Exception) {
                emptyList()
            }
            runOnUiThread {
                // A later selection changes lastCategoryPos, so a reply for an earlier position is
                // ignored.
                if (isFinishing || isDestroyed || lastCategoryPos != pos) return@runOnUiThread
                canais = lista
                channelAdapter.setItems(lista)
                // When returning from fullscreen, this restores the channel and restarts its
                // preview.
                if (channelPos in lista.indices) {
                    listChannels.setSelection(channelPos)
                    aoClicarCanal(lista[channelPos], channelPos)
                }
                if (focarCanais && lista.isNotEmpty()) listChannels.requestFocus()
                if (lista.isEmpty()) Toast.makeText(this, "Nenhum canal nesta categoria", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** Primeiro clique toca na prévia; clicar no canal que já toca abre a tela cheia. */
    private fun aoClicarCanal(item: LiveItem, pos: Int) {
        // Opens fullscreen only when both this screen and the shared player agree the URL is
        // already playing.
        if (canalAtual?.url == item.url && SharedPlayerManager.isCurrentUrl(item.url)) {
            abrirTelaCheia(item, pos)
            return
        }
        canalAtual = item
        canalAtualPos = pos
        txtCanal?.text = item.nome
        channelAdapter.setSelectedPosition(pos)
        channelAdapter.setCurrentPlayingUrl(item.url)
        try {
            // The whole category becomes the playlist, with pos as the current index.
            SharedPlayerManager.setPlaylist(canais.map { toEntry(it) }, pos)
            SharedPlayerManager.playEntry(this, toEntry(item), pos)
            SharedPlayerManager.attachToView(this, playerView, false)
        } catch (_: Exception) {
            Toast.makeText(this, "Erro ao abrir canal", Toast.LENGTH_SHORT).show()
        }
        updateMiniPlayerEpg(item)
    }

    private fun abrirTelaCheia(item: LiveItem, pos: Int) {
        // Set before starting the activity so the following onPause only detaches the player.
        abrindoTelaCheia = true
        val intent = Intent(this, PlayerActivityTv::class.java).apply {
            putExtra("play_list_enabled", true)
            putExtra("play_list_index", pos)
            // These extras are parallel lists with one index per channel, and play_list_index
            // points into them.
            putStringArrayListExtra("play_list_names", ArrayList(canais.map { it.nome }))
            putStringArrayListExtra("play_list_urls", ArrayList(canais.map { it.url }))
            putStringArrayListExtra("play_list_logos", ArrayList(canais.map { it.logo }))
            putStringArrayListExtra("play_list_categories", ArrayList(canais.map { it.categoria }))
            putIntegerArrayListExtra("play_list_stream_ids", ArrayList(canais.map { it.resolvedStreamId() }))
            putStringArrayListExtra("play_list_epg_aliases", ArrayList(canais.map { it.epg }))
            putStringArrayListExtra("play_list_epg_channel_ids", ArrayList(canais.map { it.epgChannelId }))
            putStringArrayListExtra("play_list_category_ids", ArrayList(canais.map { it.categoryId }))
            putExtra("url", item.url)
            putExtra("canal_nome", item.nome)
            putExtra("canal_logo", item.logo)
            putExtra("play_list_category", item.categoria)
            putExtra("live_activity_parent_present", true)
            // onCreate reads these two positions back to restore the category and channel.
            putExtra("return_category_pos", lastCategoryPos)
            putExtra("return_channel_pos", pos)
        }
        startActivity(intent)
    }

    private fun toEntry(item: LiveItem) = SharedPlayerManager.ChannelEntry(
        item.url, item.nome, item.logo, item.categoria, item.epg,
        item.resolvedStreamId(), item.epgChannelId, item.categoryId
    )

    // ---------- EPG do mini player ----------

    private fun updateMiniPlayerEpg(item: LiveItem) {
        // The increment happens before use, so each request gets a fresh value.
        val token = ++epgToken
        val streamId = EpgManager.resolveStreamId(item)
        // Cached EPG shows at once; otherwise the loading text shows. The fetch below runs in both
        // cases.
        val cached = EpgManager.getCachedEpg(streamId)
        if (cached != null) bindMiniPlayerEpg(item, cached) else resetMiniPlayerEpgUi(false)
        val creds = AuthSessionManager.getSavedCredentials(this)
        // Without complete credentials, only the cache or the loading text is shown.
        if (!creds.isComplete()) return
        EpgManager.fetchEpgAsync(
            item, creds.dns, creds.username, creds.password,
            LiveActivityUpdateMiniPlayerEpgXtream1(token, this, streamId)::invoke
        )
    }

    fun resolveCurrentEpgChannel(): LiveItem? = canalAtual

    fun bindMiniPlayerEpg(channel: LiveItem, entry: EpgManager.EpgEntry) {
        txtCanal?.text = channel.nome
        txtEpgNow?.text = entry.currentProgram?.takeIf { it.isNotBlank() } ?: "Sem informação"
        txtEpgNowTime?.text = "${entry.currentStart} - ${entry.currentEnd}"
        txtEpgNext?.text = entry.nextProgram?.takeIf { it.isNotBlank() }?.let { "A seguir: $it" } ?: ""
        // Timestamps are in seconds. For example, start 1000, stop 4600 and now 2800 give 1800 ×
        // 100 / 3600 = 50%.
        val total = entry.stopTimestamp - entry.startTimestamp
        val passado = System.currentTimeMillis() / 1000L - entry.startTimestamp
        progressEpgNow?.max = 100
        // The value is clamped to 0–100 when the clock is outside the programme. A zero or
        // negative length gives 0.
        progressEpgNow?.progress = if (total > 0) (passado * 100 / total).toInt().coerceIn(0, 100) else 0
    }

    fun resetMiniPlayerEpgUi(clear: Boolean) {
        txtEpgNow?.text = if (clear) "" else "Carregando programação..."
        txtEpgNowTime?.text = ""
        txtEpgNext?.text = ""
        progressEpgNow?.progress = 0
    }

    // ---------- Guia e agendamento ----------

    private fun showScheduleGuideDialog(item: LiveItem) {
        val creds = AuthSessionManager.getSavedCredentials(this)
        // Every path ends in mostrarGuia, which handles an empty list with a toast.
        val mostrar: (List<EPGItem>) -> Unit = { lista -> mostrarGuia(item, lista) }
        if (!creds.isComplete()) {
            fetchEpgFromNode(item, mostrar)
            return
        }
        EpgManager.fetchGuideAsync(item, creds.dns, creds.username, creds.password) { listings ->
            val itens = listings.orEmpty().map {
                EPGItem(
                    EpgManager.decodeTitle(it.title).orEmpty(),
                    it.startTimestamp * 1000L,
                    it.stopTimestamp * 1000L,
                    it.description.orEmpty()
                )
            }.filter { LiveActivityFetchEpgFromNodeFromCache2(it) }
            // An empty API result falls back to the local cache.
            if (itens.isNotEmpty()) mostrar(itens) else fetchEpgFromNode(item, mostrar)
        }
    }

    /** Reserva: EPG em cache local do nó, pelo nome do canal. */
    private fun fetchEpgFromNode(item: LiveItem, onDone: (List<EPGItem>) -> Unit) {
        thread {
            val itens = try {
                // The cache is looked up by channel name, not by stream id.
                EPGCacheRepo(this).getProgramsForChannel(item.nome)
                    .map { LiveActivityFetchEpgFromNodeFromCache1(it) }
                    .filter { LiveActivityFetchEpgFromNodeFromCache2(it) }
                    .sortedWith(LiveActivityShowScheduleGuideDialogFallbackSortedBy1())
            } catch (_: Exception) {
                emptyList()
            }
            // The result is delivered on the UI thread even when it is empty.
            runOnUiThread { onDone(itens) }
        }
    }

    private fun mostrarGuia(item: LiveItem, programas: List<EPGItem>) {
        if (isFinishing || isDestroyed) return
        val agora = System.currentTimeMillis()
        // Programmes already over are dropped. The one still running stays.
        val lista = programas.filter { it.endTime > agora }
        if (lista.isEmpty()) {
            Toast.makeText(this, "Sem programação para ${item.nome}", Toast.LENGTH_SHORT).show()
            return
        }
        val listView = ListView(this).apply { choiceMode = ListView.CHOICE_MODE_SINGLE }
        // The ref lets the adapter dismiss a dialog that is created after the adapter.
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        listView.adapter = LiveActivityScheduleGuideAdapter(lista, this, listView, item.nome, item, item.url, dialogRef)
        dialogRef.element = AlertDialog.Builder(this)
            .setTitle(item.nome)
            .setView(listView)
            .setNegativeButton("Fechar", null)
            .show()
    }

    /** Agenda o programa: salva no banco e arma o alarme que abre o player na hora. */
    fun agendarPrograma(
        channelBase: String,
        item: LiveItem,
        channelUrl: String,
        dialogRef: Ref.ObjectRef<AlertDialog?>,
        p: EPGItem
    ) {
        // A programme that has already started is refused before anything is saved.
        if (p.startTime <= System.currentTimeMillis()) {
            Toast.makeText(this, "Este programa já começou", Toast.LENGTH_SHORT).show()
            return
        }
        thread {
            val id = try {
                repo.salvarAgendamentoEPG(channelBase, item.logo, channelUrl, p.title, p.startTime, p.endTime)
                // The new id is found by reading the list back and matching URL and start time. It
                // is 0 when no row matches or an exception occurs.
                repo.listarAgendamentosEPG().firstOrNull { it.canalUrl == channelUrl && it.inicio == p.startTime }?.id ?: 0L
            } catch (_: Exception) {
                0L
            }
            runOnUiThread {
                if (id <= 0L) {
                    Toast.makeText(this, "Não foi possível agendar", Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                val alarme = Intent(this, EPGAlarmReceiver::class.java).apply {
                    putExtra("ag_id", id)
                    putExtra("canal_nome", channelBase)
                    putExtra("canal_logo", item.logo)
                    putExtra("canal_url", channelUrl)
                    putExtra("epg_start", p.startTime)
                }
                val pi = PendingIntent.getBroadcast(
                    this, id.toInt(), alarme,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                try {
                    (getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP, p.startTime, pi)
                } catch (_: Exception) {}
                dialogRef.element?.dismiss()
                Toast.makeText(this, "Agendado: ${p.title} às ${formatarHora(p.startTime)}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ---------- Apoio ----------

    fun isSpecialCategory(nome: String): Boolean = nome == CATEGORIA_FAVORITOS

    fun isAdultCategory(nome: String): Boolean = AdultContentManager.isAdultCategory(nome)

    /**
     * Spaces are removed first, so "24 H" also matches "24h".
     */
    fun is24hCategory(nome: String): Boolean = nome.lowercase(Locale.ROOT).replace(" ", "").contains("24h")

    fun isRadioCategory(nome: String): Boolean {
        val n = nome.lowercase(Locale.ROOT)
        return n.contains("radio") || n.contains("rádio")
    }

    fun buildCategorySidebarBackground(active: Boolean): Drawable = GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        setColor(if (active) AppAccentManager.getAccentColor(this@LiveActivity) else Color.TRANSPARENT)
    }

    fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * For example, max 10 on a longer title keeps 9 characters, trims the end and adds "…", so the
     * result is at most 10 characters.
     */
    fun ellipsizeText(texto: String, max: Int): String =
        if (texto.length <= max) texto else texto.take(max - 1).trimEnd() + "…"

    /**
     * Gives a 24-hour time in the device locale.
     */
    fun formatarHora(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    override fun onResume() {
        super.onResume()
        // Volta da tela cheia: o player compartilhado volta para a prévia.
        if (abrindoTelaCheia) {
            abrindoTelaCheia = false
            try { SharedPlayerManager.attachToView(this, playerView, false) } catch (_: Exception) {}
            canalAtual?.let { updateMiniPlayerEpg(it) }
        } else {
            // Volta de segundo plano: retoma a prévia do canal que estava tocando.
            canalAtual?.let { item ->
                try {
                    // Coming back from the background, onPause had stopped the player, so the
                    // entry is played again.
                    SharedPlayerManager.playEntry(this, toEntry(item), canalAtualPos)
                    SharedPlayerManager.attachToView(this, playerView, false)
                } catch (_: Exception) {}
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Fullscreen takes over the shared player, so it is only detached from this view.
        if (abrindoTelaCheia) {
            try { SharedPlayerManager.detachFromView(playerView) } catch (_: Exception) {}
        } else {
            try { SharedPlayerManager.stopAndDetach() } catch (_: Exception) {}
        }
    }

    override fun onDestroy() {
        // The player is left running when fullscreen has taken it over.
        if (!abrindoTelaCheia) {
            try { SharedPlayerManager.stopAndDetach() } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    companion object {
        /**
         * This is the internal key for Favorites in categoriasListaReal. The UI list shows
         * "Favoritos" instead.
         */
        private const val CATEGORIA_FAVORITOS = "__favoritos__"
    }
}
