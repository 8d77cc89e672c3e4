/*
 * Full-screen live TV player that drives the shared SharedPlayerManager player instead of owning
 * one. onCreate rebuilds the channel list from intent extras, starts playback or reuses it, and
 * attaches the view. D-pad up and down move through that playlist. OK opens a side panel of
 * categories and channels loaded from IPTVRepo on worker threads. MENU shows upcoming programmes,
 * and left, right and INFO show the now/next overlay again. Now/next EPG goes through
 * requestUnifiedEpg, which caches by stream id, merges concurrent requests, tries Xtream
 * candidates and then a by-name lookup. On exit it either stops the shared player or only detaches
 * from it, depending on whether a live list sits behind.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.vellenix.plus.optionalplayer.OptionalPlayerManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Player de canais ao vivo da TV em tela cheia (player compartilhado). Cima/baixo trocam de
 * canal, OK abre o painel de categorias e canais com a EPG de cada canal, MENU mostra o guia.
 */
class PlayerActivityTv : LocalizedActivity() {

    /**
     * Times are in milliseconds, converted from Xtream seconds in fetchEpgFromApi.
     */
    data class EPGItem(
        val title: String,
        val startTime: Long,
        val endTime: Long
    )

    /**
     * startMs and endMs are milliseconds, passed straight to formatarHora in the overlay. Lists of
     * these are kept per stream id in modernPanelFallbackUpcoming.
     */
    data class PanelUpcomingProgram(
        val title: String,
        val startMs: Long,
        val endMs: Long
    )

    private lateinit var playerView: PlayerView
    private var spinner: ProgressBar? = null
    private var epgInfoWrap: View? = null
    private var txtPlayerTitle: TextView? = null
    private var imgPlayerChannelLogo: ImageView? = null
    private var txtEpgNow: TextView? = null
    private var txtEpgNowTime: TextView? = null
    private var txtEpgNext: TextView? = null
    private var txtEpgNextTime: TextView? = null
    private var playerPanel: View? = null
    private lateinit var listChannelCategories: RecyclerView
    private lateinit var listChannels: RecyclerView

    private val handler = Handler(Looper.getMainLooper())
    /**
     * mostrarOverlay re-posts this runnable on every call, so the overlay disappears 6 s after the
     * last time it was shown.
     */
    private val esconderOverlay = Runnable { epgInfoWrap?.visibility = View.GONE }

    // Estado da EPG do painel, por stream id; tudo lido e escrito na thread principal.
    val panelEpgCache = HashMap<Int, EpgManager.EpgEntry>()
    /**
     * This holds the wall-clock ms of the last failed lookup per key. requestUnifiedEpg answers
     * null for 60 s after it.
     */
    val panelEpgFailedAt = HashMap<Int, Long>()
    /**
     * add() returns false for a key that is already fetching, so a second request only queues its
     * callback and starts no second lookup.
     */
    val panelEpgInFlight = HashSet<Int>()
    /**
     * These callbacks wait per key for the running lookup. Null callbacks, as sent by list
     * binding, are never stored.
     */
    val panelEpgCallbacks = HashMap<Int, CopyOnWriteArrayList<(EpgManager.EpgEntry?) -> Unit>>()
    /**
     * This holds upcoming programmes found by the name lookup. resolveModernUpcoming uses them
     * when the Xtream guide cache has nothing for the key.
     */
    val modernPanelFallbackUpcoming = HashMap<Int, List<PanelUpcomingProgram>>()

    var panelChAdapter: PanelChAdapter? = null
    private var panelCatAdapter: PanelCatAdapter? = null
    private val panelCategories = ArrayList<String>()
    /**
     * This is an index into panelCategories. It falls back to 0 when the playing channel's
     * category is not found.
     */
    private var selectedPanelCategory = 0

    /** 0 = categorias, 1 = canais. */
    var panelFocusMode = 1
    /**
     * When true, updatePanelFocusHighlight moves focus to the categories list even if
     * panelFocusMode is still 1.
     */
    var panelFocusOnLeft = false

    /**
     * If set, leaving stops the shared player even when a live list activity is behind.
     */
    private var closeOnExit = false
    /**
     * This tells whether a live list activity is still open behind this one. It decides detach
     * versus stop in sair and in onDestroy.
     */
    private var parentLivePresent = false
    private var returnToLive = false
    /**
     * This is set when the player is left through sair or abrirMultiTela, so onDestroy does not
     * stop the player a second time.
     */
    private var saiu = false

    /**
     * The loading callbacks may arrive off the main thread, hence the runOnUiThread calls. It is
     * registered in onCreate and removed in onDestroy.
     */
    private val uiCallback = object : SharedPlayerManager.UiCallback {
        override fun onShowLoading(reason: String) { runOnUiThread { spinner?.visibility = View.VISIBLE } }
        override fun onHideLoading() { runOnUiThread { spinner?.visibility = View.GONE } }
        // Chega pela thread principal depois de cada playEntry (troca de canal).
        override fun onChannelChanged() { mostrarOverlay() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When an optional player is selected for live mode, it takes the intent, and this
        // activity returns before any view or playback setup.
        if (OptionalPlayerManager.routeIfSelected(this, intent, "live", OptionalPlayerManager.MODE_TV)) return
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        spinner = findViewById(R.id.playerLoadingSpinner)
        epgInfoWrap = findViewById(R.id.epgInfoWrap)
        txtPlayerTitle = findViewById(R.id.txtPlayerTitle)
        imgPlayerChannelLogo = findViewById(R.id.imgPlayerChannelLogo)
        txtEpgNow = findViewById(R.id.txtEpgNow)
        txtEpgNowTime = findViewById(R.id.txtEpgNowTime)
        txtEpgNext = findViewById(R.id.txtEpgNext)
        txtEpgNextTime = findViewById(R.id.txtEpgNextTime)
        playerPanel = findViewById(R.id.playerPanel)
        listChannelCategories = findViewById(R.id.listChannelCategories)
        listChannels = findViewById(R.id.listChannels)

        closeOnExit = intent.getBooleanExtra("close_player_on_exit", false)
        parentLivePresent = intent.getBooleanExtra("live_activity_parent_present", false)
        returnToLive = intent.getBooleanExtra("return_to_live_activity", false)

        // With no playable URL there is nothing to show, so the activity closes at once.
        val playlist = lerPlaylist()
        if (playlist.isEmpty()) {
            finish()
            return
        }
        val pedido = intent.getIntExtra("play_list_index", 0)
        // Entradas sem URL ficam fora da lista; o índice pedido conta com elas.
        val semUrl = intent.getStringArrayListExtra("play_list_urls")
            ?.take(pedido.coerceAtLeast(0))?.count { it.isNullOrBlank() } ?: 0
        // Worked example: with play_list_urls ["a", "", "c", "d"] and index 3, one blank URL lies
        // before the index, so the index becomes 2. That points to "d" in the filtered list ["a",
        // "c", "d"]. The result is then clamped into range.
        val index = (pedido - semUrl).coerceIn(0, playlist.lastIndex)
        val entry = playlist[index]

        SharedPlayerManager.setUiCallback(uiCallback)
        try {
            // The full list and index are handed over first, and playEntry then starts the chosen
            // entry.
            SharedPlayerManager.setPlaylist(playlist, index)
            // Quem abriu pode já ter começado a tocar este canal; então só reaproveita.
            if (!SharedPlayerManager.isCurrentUrl(entry.url)) {
                SharedPlayerManager.playEntry(this, entry, index)
            }
            // The view is attached even when playback was reused, so the surface is bound to this
            // activity.
            SharedPlayerManager.attachToView(this, playerView, true)
        } catch (_: Exception) {
            Toast.makeText(this, "Erro ao abrir canal", Toast.LENGTH_SHORT).show()
        }

        listChannelCategories.layoutManager = LinearLayoutManager(this)
        listChannels.layoutManager = LinearLayoutManager(this)
        panelCatAdapter = PanelCatAdapter()
        panelChAdapter = PanelChAdapter()
        listChannelCategories.adapter = panelCatAdapter
        listChannels.adapter = panelChAdapter
        // The panel starts hidden. OK or a search result opens it.
        playerPanel?.visibility = View.GONE
        findViewById<View>(R.id.btnMultiScreen).setOnClickListener { abrirMultiTela() }

        mostrarOverlay()
    }

    /** Multitelas com o canal que está tocando na primeira tela; este player para e fecha. */
    private fun abrirMultiTela() {
        // Nothing happens when the shared player has no current channel.
        val entry = SharedPlayerManager.getCurrentEntry() ?: return
        startActivity(Intent(this, MultiScreenActivity::class.java)
            .putExtra(MultiScreenActivity.EXTRA_URL, entry.url)
            .putExtra(MultiScreenActivity.EXTRA_NAME, entry.name)
            .putExtra(MultiScreenActivity.EXTRA_LOGO, entry.logo)
            .putExtra(MultiScreenActivity.EXTRA_CATEGORY, entry.category))
        // saiu is set before stopping, so onDestroy does not stop the shared player again.
        saiu = true
        try { SharedPlayerManager.stopAndDetach() } catch (_: Exception) {}
        finish()
    }

    /** Lista de canais dos extras: as listas paralelas "play_list_*" ou um canal só (url/canal_*). */
    private fun lerPlaylist(): List<SharedPlayerManager.ChannelEntry> {
        // All the play_list_* lists are read by the same position as urls. A list that is missing
        // or shorter gives "" through getOrNull.
        val urls = intent.getStringArrayListExtra("play_list_urls")
        if (!urls.isNullOrEmpty()) {
            val names = intent.getStringArrayListExtra("play_list_names")
            val logos = intent.getStringArrayListExtra("play_list_logos")
            val cats = intent.getStringArrayListExtra("play_list_categories")
            val ids = intent.getIntegerArrayListExtra("play_list_stream_ids")
            val aliases = intent.getStringArrayListExtra("play_list_epg_aliases")
            val epgIds = intent.getStringArrayListExtra("play_list_epg_channel_ids")
            val catIds = intent.getStringArrayListExtra("play_list_category_ids")
            return urls.mapIndexedNotNull { i, url ->
                if (url.isNullOrBlank()) return@mapIndexedNotNull null
                val nome = names?.getOrNull(i).orEmpty()
                val logo = logos?.getOrNull(i).orEmpty()
                val cat = cats?.getOrNull(i).orEmpty()
                val alias = aliases?.getOrNull(i).orEmpty()
                val epgId = epgIds?.getOrNull(i).orEmpty()
                val catId = catIds?.getOrNull(i).orEmpty()
                // The stream id from the extras is used when positive. Otherwise it is resolved
                // from a LiveItem built with streamId 0.
                val sid = ids?.getOrNull(i)?.takeIf { it > 0 }
                    ?: LiveItem(nome, logo, url, alias, cat, 0, epgId, catId).resolvedStreamId()
                SharedPlayerManager.ChannelEntry(url, nome, logo, cat, alias, sid, epgId, catId)
            }
        }
        // This is the single-channel path: "url" first, then "canal_url". Without either, the
        // result is an empty list and onCreate finishes.
        val url = intent.getStringExtra("url")?.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra("canal_url")?.takeIf { it.isNotBlank() }
            ?: return emptyList()
        val nome = intent.getStringExtra("canal_nome").orEmpty()
        // O canal do banco completa o que os extras não trazem (EPG, ids).
        val doBanco = try { IPTVRepo(this).getLiveChannelByUrl(url) } catch (_: Exception) { null }
        // Each field takes a non-blank extra first, then the database row, then "". The category
        // also checks play_list_category before the database.
        val item = LiveItem(
            nome.ifBlank { doBanco?.nome.orEmpty() },
            intent.getStringExtra("canal_logo")?.takeIf { it.isNotBlank() } ?: doBanco?.logo.orEmpty(),
            url,
            intent.getStringExtra("canal_epg")?.takeIf { it.isNotBlank() } ?: doBanco?.epg.orEmpty(),
            intent.getStringExtra("canal_categoria")?.takeIf { it.isNotBlank() }
                ?: intent.getStringExtra("play_list_category")?.takeIf { it.isNotBlank() }
                ?: doBanco?.categoria.orEmpty(),
            doBanco?.streamId ?: 0,
            intent.getStringExtra("canal_epg_channel_id")?.takeIf { it.isNotBlank() } ?: doBanco?.epgChannelId.orEmpty(),
            intent.getStringExtra("canal_category_id")?.takeIf { it.isNotBlank() } ?: doBanco?.categoryId.orEmpty()
        )
        return listOf(toEntry(item))
    }

    /**
     * The stream id is recomputed with resolvedStreamId. item.epg fills the entry's EPG alias
     * slot, and toLiveItem maps it back.
     */
    private fun toEntry(item: LiveItem) = SharedPlayerManager.ChannelEntry(
        item.url, item.nome, item.logo, item.categoria, item.epg,
        item.resolvedStreamId(), item.epgChannelId, item.categoryId
    )

    private fun toLiveItem(e: SharedPlayerManager.ChannelEntry) =
        LiveItem(e.name, e.logo, e.url, e.epgAlias, e.category, e.streamId, e.epgChannelId, e.categoryId)

    // ---------- Overlay agora/próximo ----------

    private fun mostrarOverlay() {
        // The overlay follows the shared player's current entry, not the one this activity opened
        // with.
        val entry = SharedPlayerManager.getCurrentEntry() ?: return
        val canal = toLiveItem(entry)
        txtPlayerTitle?.text = entry.name
        imgPlayerChannelLogo?.let { img ->
            if (entry.logo.isNotBlank()) {
                try { Glide.with(this).load(entry.logo).into(img) } catch (_: Exception) {}
            } else {
                img.setImageResource(R.drawable.ic_channel_default)
            }
        }
        txtEpgNow?.text = "Carregando programação..."
        txtEpgNowTime?.text = ""
        txtEpgNext?.text = ""
        txtEpgNextTime?.text = ""
        epgInfoWrap?.visibility = View.VISIBLE
        // Removing before posting keeps only one hide pending, however often the overlay is shown.
        handler.removeCallbacks(esconderOverlay)
        handler.postDelayed(esconderOverlay, 6000L)

        // The key is taken before the request, so the callback reads upcoming programmes for this
        // channel.
        val key = EpgManager.resolveStreamId(canal)
        requestUnifiedEpg(canal) { epg ->
            if (isFinishing || isDestroyed) return@requestUnifiedEpg
            // This drops a late result when the channel changed while the EPG was loading.
            if (SharedPlayerManager.getCurrentEntry()?.url != entry.url) return@requestUnifiedEpg
            // Without a current programme, the "next" fields stay empty.
            if (epg == null || epg.currentProgram.isNullOrBlank()) {
                txtEpgNow?.text = "Sem informação de programação"
                return@requestUnifiedEpg
            }
            txtEpgNow?.text = epg.currentProgram
            txtEpgNowTime?.text = "${epg.currentStart} - ${epg.currentEnd}"
            // The first upcoming programme from the guide or fallback wins, and it comes with
            // times. Otherwise nextProgram is shown without a time range.
            val proximo = resolveModernUpcoming(key).firstOrNull()
            when {
                proximo != null -> {
                    txtEpgNext?.text = proximo.title
                    txtEpgNextTime?.text = "${formatarHora(proximo.startMs)} - ${formatarHora(proximo.endMs)}"
                }
                !epg.nextProgram.isNullOrBlank() -> txtEpgNext?.text = epg.nextProgram
            }
        }
    }

    /** Próximos programas: do guia Xtream em cache, senão o que a busca por nome guardou. */
    private fun resolveModernUpcoming(key: Int): List<PanelUpcomingProgram> {
        // "Now" is in seconds here, unlike the milliseconds used elsewhere in this class.
        val agora = System.currentTimeMillis() / 1000L
        // Cached guide entries are filtered against now, sorted and de-duplicated, and at most 2
        // are kept.
        val doGuia = EpgManager.getCachedGuide(key).orEmpty()
            .asSequence()
            .filter(ResolveModernUpcomingFilter(agora))
            .sortedWith(ResolveModernUpcomingComparator)
            .distinctBy(ResolveModernGuideKey)
            .take(2)
            .map(ResolveModernUpcomingProgramMapper)
            .toList()
        // The name-lookup list is used only when the guide gives nothing.
        return doGuia.ifEmpty { modernPanelFallbackUpcoming[key].orEmpty() }
    }

    // ---------- EPG unificada (Xtream, depois por nome) ----------

    fun requestUnifiedEpg(channel: LiveItem, callback: ((EpgManager.EpgEntry?) -> Unit)?) {
        val key = EpgManager.resolveStreamId(channel)
        panelEpgCache[key]?.let { cached ->
            // Vale até o fim do programa; a que já tinha acabado ao chegar não melhora com nova busca.
            val fim = cached.stopTimestamp * 1000L
            // A cached entry stays valid when its end is unknown (0), when it has not ended yet,
            // or when it had already ended at fetch time. For example, an entry fetched at 10:05
            // that ends at 10:30 is evicted at 10:31 and fetched again.
            if (cached.stopTimestamp <= 0L || fim > System.currentTimeMillis() || fim <= cached.fetchedAt) {
                callback?.invoke(cached)
                return
            }
            // An expired entry is removed so the lookup below runs again.
            panelEpgCache.remove(key)
        }
        // Falha recente: não repete a busca por um minuto.
        val falhou = panelEpgFailedAt[key]
        // The 60 s backoff after a failure returns null at once, without queuing the callback.
        if (falhou != null && System.currentTimeMillis() - falhou < 60_000L) {
            callback?.invoke(null)
            return
        }
        // The callback is queued before the in-flight check, so a duplicate request still gets the
        // result of the lookup that is already running.
        if (callback != null) panelEpgCallbacks.getOrPut(key) { CopyOnWriteArrayList() }.add(callback)
        if (!panelEpgInFlight.add(key)) return

        val creds = AuthSessionManager.getSavedCredentials(this)
        // Without complete credentials, the Xtream step is skipped and the name lookup runs
        // directly.
        if (!creds.isComplete()) {
            fetchUnifiedEpgByName(this, key, channel)
            return
        }
        // O próprio canal e as outras qualidades do mesmo canal no banco.
        thread {
            // Up to 12 database matches are fetched, and only those with the same canonical name
            // count as variants of this channel.
            val nomeBase = LiveEpgManager.canonicalChannelName(channel.nome)
            val variantes = try {
                IPTVRepo(this).searchLiveCandidatesByName(nomeBase, 12)
                    .filter { LiveEpgManager.canonicalChannelName(it.nome) == nomeBase }
            } catch (_: Exception) {
                emptyList()
            }
            // The requested channel comes first, so it is tried first. Variants sharing its stream
            // id are removed.
            val candidatos = (listOf(channel) + variantes).distinctBy { EpgManager.resolveStreamId(it) }
            // Control goes back to the main thread before the chain starts, because the panelEpg*
            // maps are only touched there.
            runOnUiThread {
                fetchUnifiedEpgXtreamCandidate(candidatos, creds, this, key, channel, 0)
            }
        }
    }

    fun completeUnifiedEpg(key: Int, entry: EpgManager.EpgEntry?) {
        // This is where the name lookup ends. fetchUnifiedEpgByName calls it on the main thread
        // with the key and its result, or null.
        PlayerActivityTvCompleteUnifiedEpgApplyResult1(entry, this, key).invoke()
    }

    // ---------- Painel de categorias/canais ----------

    private fun abrirPainel() {
        playerPanel?.visibility = View.VISIBLE
        epgInfoWrap?.visibility = View.GONE
        // Categories load once per activity. Later openings reuse the list and the selection.
        if (panelCategories.isEmpty()) {
            val atual = SharedPlayerManager.getCurrentEntry()?.category.orEmpty()
            thread {
                val cats = try { IPTVRepo(this).listLiveCategories() } catch (_: Exception) { emptyList() }
                runOnUiThread {
                    panelCategories.clear()
                    panelCategories.addAll(cats)
                    // The category of the playing channel is matched ignoring case. A missing
                    // match selects the first category.
                    selectedPanelCategory = cats.indexOfFirst { it.equals(atual, true) }.coerceAtLeast(0)
                    panelCatAdapter?.notifyDataSetChanged()
                    loadChannelsForSelectedCategory()
                }
            }
        }
        // Each opening starts with focus on the channel list.
        panelFocusMode = 1
        panelFocusOnLeft = false
        updatePanelFocusHighlight()
    }

    private fun fecharPainel() {
        playerPanel?.visibility = View.GONE
    }

    fun loadChannelsForSelectedCategory() {
        // An out-of-range selection, or no categories at all, leaves the channel list unchanged.
        val cat = panelCategories.getOrNull(selectedPanelCategory) ?: return
        // This redraws the category list so the new selection shows before the channels arrive.
        panelCatAdapter?.notifyDataSetChanged()
        thread {
            val lista = try { IPTVRepo(this).listLiveByCategory(cat) } catch (_: Exception) { emptyList() }
            runOnUiThread { mostrarCanaisNoPainel(lista) }
        }
    }

    /**
     * A result arriving after the activity closed is ignored.
     */
    private fun mostrarCanaisNoPainel(lista: List<LiveItem>) {
        if (isFinishing || isDestroyed) return
        panelChAdapter?.setItems(lista)
        val atual = SharedPlayerManager.getCurrentEntry()?.url
        // The playing channel's row is used, or row 0 when it is not in this list.
        val pos = lista.indexOfFirst { it.url == atual }.coerceAtLeast(0)
        listChannels.scrollToPosition(pos)
        // Focus is requested in a post so the row's view holder exists after layout. This only
        // happens while focus belongs to the channel list.
        if (panelFocusMode == 1) listChannels.post { listChannels.findViewHolderForAdapterPosition(pos)?.itemView?.requestFocus() }
    }

    fun updatePanelFocusHighlight() {
        // The inactive list is dimmed to 0.6 alpha.
        listChannelCategories.alpha = if (panelFocusMode == 0) 1f else 0.6f
        listChannels.alpha = if (panelFocusMode == 1) 1f else 0.6f
        val alvo = if (panelFocusOnLeft || panelFocusMode == 0) listChannelCategories else listChannels
        // The categories list focuses the selected row, and the channels list focuses row 0.
        val pos = if (alvo === listChannelCategories) selectedPanelCategory else 0
        alvo.post {
            (alvo.findViewHolderForAdapterPosition(pos)?.itemView ?: alvo.getChildAt(0))?.requestFocus()
        }
    }

    private fun tocarDoPainel(lista: List<LiveItem>, pos: Int) {
        // The panel's list replaces the playlist, so up and down then move within this category or
        // search result.
        val entries = lista.map { toEntry(it) }
        try {
            SharedPlayerManager.setPlaylist(entries, pos)
            SharedPlayerManager.playEntry(this, entries[pos], pos)
            SharedPlayerManager.attachToView(this, playerView, true)
        } catch (_: Exception) {
            Toast.makeText(this, "Erro ao abrir canal", Toast.LENGTH_SHORT).show()
        }
        fecharPainel()
    }

    /**
     * This builds each panel row as a focusable white text line with the red focus selector.
     */
    private fun linha(): TextView = TextView(this).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setTextColor(Color.WHITE)
        textSize = 16f
        setPadding(24, 14, 24, 14)
        isFocusable = true
        isFocusableInTouchMode = true
        setBackgroundResource(R.drawable.selector_card_focus_red)
    }

    private class Holder(val txt: TextView) : RecyclerView.ViewHolder(txt)

    private inner class PanelCatAdapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount(): Int = panelCategories.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(linha())
        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.txt.text = panelCategories[position]
            // isSelected marks the current category for the selector.
            holder.txt.isSelected = position == selectedPanelCategory
            holder.txt.setOnClickListener {
                // The position is read when the row is clicked, not when it was bound, so recycled
                // rows select the right category.
                selectedPanelCategory = holder.bindingAdapterPosition
                PlayerActivityTvPanelCatAdapterOnBindViewHolder2_1(this@PlayerActivityTv).invoke()
            }
        }
    }

    inner class PanelChAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val epgPayload = Any()
        private var items: List<LiveItem> = emptyList()

        fun setItems(novos: List<LiveItem>) {
            items = novos
            notifyDataSetChanged()
        }

        /** Redesenha só as linhas do canal cuja EPG chegou. */
        fun notifyEpgChangedForKey(key: Int) {
            // Every row with this stream id is refreshed, because the same id can appear more than
            // once in a list.
            val posicoes = items.indices.filter { EpgManager.resolveStreamId(items[it]) == key }
            if (posicoes.isNotEmpty()) PlayerActivityTvPanelChAdapterNotifyEpgChangedForKeyNotifyAll1(posicoes, this).invoke()
        }

        override fun getItemCount(): Int = items.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = Holder(linha())
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val txt = (holder as Holder).txt
            val key = EpgManager.resolveStreamId(item)
            // The current programme is shown under the name only when it is already cached.
            // Otherwise only the name appears.
            val agora = panelEpgCache[key]?.currentProgram?.takeIf { it.isNotBlank() }
            txt.text = if (agora != null) "${item.nome}\n$agora" else item.nome
            txt.isSelected = item.url == SharedPlayerManager.getCurrentEntry()?.url
            // Binding starts an EPG lookup with no callback. The cache, backoff and in-flight
            // checks in requestUnifiedEpg stop re-binds from repeating it.
            requestUnifiedEpg(item, null)
            txt.setOnClickListener { tocarDoPainel(items, holder.bindingAdapterPosition.coerceAtLeast(0)) }
        }
    }

    // ---------- Guia e busca ----------

    private fun mostrarGuia() {
        val entry = SharedPlayerManager.getCurrentEntry() ?: return
        val creds = AuthSessionManager.getSavedCredentials(this)
        // The guide needs Xtream credentials. Without them the key does nothing.
        if (!creds.isComplete()) return
        fetchEpgFromApi(toLiveItem(entry), creds) { lista ->
            if (isFinishing || isDestroyed) return@fetchEpgFromApi
            val agora = System.currentTimeMillis()
            // Programmes that have not ended are kept, including the one on air.
            val futuros = lista.filter { it.endTime > agora }
            if (futuros.isEmpty()) {
                Toast.makeText(this, "Sem programação para ${entry.name}", Toast.LENGTH_SHORT).show()
                return@fetchEpgFromApi
            }
            AlertDialog.Builder(this)
                .setTitle(entry.name)
                .setItems(futuros.map { "${formatarHora(it.startTime)}  ${it.title}" }.toTypedArray(), null)
                .setNegativeButton("Fechar", null)
                .show()
        }
    }

    private fun fetchEpgFromApi(channel: LiveItem, creds: AuthSessionManager.Credentials, onDone: (List<EPGItem>) -> Unit) {
        // Xtream seconds are converted to ms, entries with end <= start are dropped, and the rest
        // are sorted before onDone.
        EpgManager.fetchGuideAsync(channel, creds.dns, creds.username, creds.password) { listings ->
            onDone(
                listings.orEmpty()
                    .map { EPGItem(EpgManager.decodeTitle(it.title).orEmpty(), it.startTimestamp * 1000L, it.stopTimestamp * 1000L) }
                    .filter { it.endTime > it.startTime }
                    .sortedWith(PlayerActivityTvFetchEpgFromApiSortedBy1())
            )
        }
    }

    private fun showModernChannelSearchDialog() {
        val dialog = Dialog(this)
        val input = EditText(this).apply {
            hint = "Buscar canal"
            setSingleLine()
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        val btnBuscar = Button(this).apply { text = "Buscar" }
        val btnCancelar = Button(this).apply { text = "Cancelar" }
        dialog.setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(input)
            addView(btnBuscar)
            addView(btnCancelar)
        })
        // The same submit action serves the button and the keyboard's search action.
        val submit = ShowModernChannelSearchSubmit(input, dialog, this)
        btnBuscar.setOnClickListener { submit() }
        btnCancelar.setOnClickListener { ShowModernChannelSearchCancel(dialog).invoke() }
        // Any editor action submits, and returning true consumes it.
        input.setOnEditorActionListener { _, _, _ -> submit(); true }
        dialog.show()
    }

    // ---------- Teclas ----------

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the panel is open, left and right switch lists and SEARCH opens the search dialog.
        // Every other key goes to the default handling.
        val painelAberto = playerPanel?.visibility == View.VISIBLE
        if (painelAberto) {
            when (keyCode) {
                // Left only acts from the channel list. When categories already have focus, it
                // falls through to super.
                KeyEvent.KEYCODE_DPAD_LEFT -> if (panelFocusMode == 1) {
                    panelFocusMode = 0
                    panelFocusOnLeft = true
                    updatePanelFocusHighlight()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (panelFocusMode == 0) {
                    // Right from categories goes through the same helper as a category click.
                    PlayerActivityTvPanelCatAdapterOnBindViewHolder2_1(this).invoke()
                    return true
                }
                KeyEvent.KEYCODE_SEARCH -> { showModernChannelSearchDialog(); return true }
            }
            return super.onKeyDown(keyCode, event)
        }
        when (keyCode) {
            // Up plays the previous entry of the shared playlist, and down plays the next.
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                SharedPlayerManager.movePrevious(this)
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                SharedPlayerManager.moveNext(this)
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { abrirPainel(); return true }
            // Left, right and INFO show the now/next overlay again when the panel is closed.
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_INFO -> { mostrarOverlay(); return true }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE -> { mostrarGuia(); return true }
            KeyEvent.KEYCODE_SEARCH -> { showModernChannelSearchDialog(); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the panel first. A second back leaves the player.
        if (playerPanel?.visibility == View.VISIBLE) {
            fecharPainel()
            return
        }
        sair()
    }

    /** Sai do player: volta para a lista de canais quando pedido e ela não está aberta atrás. */
    private fun sair() {
        saiu = true
        // When a live list is behind and closing was not requested, the view is only detached and
        // the shared player keeps running. Otherwise it is stopped.
        if (parentLivePresent && !closeOnExit) {
            try { SharedPlayerManager.detachFromView(playerView) } catch (_: Exception) {}
        } else {
            try { SharedPlayerManager.stopAndDetach() } catch (_: Exception) {}
        }
        // LiveActivity is reopened only when no copy is already behind. Missing return positions
        // are sent as -1.
        if (returnToLive && !parentLivePresent) {
            try {
                startActivity(
                    Intent(this, LiveActivity::class.java)
                        .putExtra("return_category_pos", intent.getIntExtra("return_category_pos", -1))
                        .putExtra("return_channel_pos", intent.getIntExtra("return_channel_pos", -1))
                )
            } catch (_: Exception) {}
        }
        finish()
    }

    override fun onDestroy() {
        // This drops the pending overlay hide and any other queued main-thread work of this
        // activity.
        handler.removeCallbacksAndMessages(null)
        SharedPlayerManager.clearUiCallback(uiCallback)
        // Fechado sem passar por sair() (ex.: tarefa encerrada): não deixa o áudio tocando.
        if (!saiu && !parentLivePresent) {
            // Stopping is skipped when a live list behind still owns the playback.
            try { SharedPlayerManager.stopAndDetach() } catch (_: Exception) {}
        }
        super.onDestroy()
    }

    /**
     * A new formatter is made on each call, so the worker thread in fetchUnifiedEpgByName does not
     * share one with the main thread. Times use the device's time zone.
     */
    fun formatarHora(ms: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    companion object {
        /** Tenta a EPG Xtream de cada candidato em ordem; sem nenhum, busca pelo nome do canal. */
        @JvmStatic
        fun fetchUnifiedEpgXtreamCandidate(
            xtreamCandidates: List<LiveItem>,
            creds: AuthSessionManager.Credentials,
            tv: PlayerActivityTv,
            key: Int,
            channel: LiveItem,
            index: Int
        ) {
            // When the candidates run out, or the activity is closing, the name lookup runs
            // instead.
            val candidate = xtreamCandidates.getOrNull(index)
            if (candidate == null || tv.isFinishing || tv.isDestroyed) {
                fetchUnifiedEpgByName(tv, key, channel)
                return
            }
            // The result goes to RequestUnifiedEpgFetchXtreamCandidate together with the full
            // candidate list, the current index and the credentials.
            EpgManager.fetchEpgAsync(
                candidate, creds.dns, creds.username, creds.password,
                RequestUnifiedEpgFetchXtreamCandidate(candidate, tv, key, index, xtreamCandidates, creds, channel)
            )
        }

        /** Reserva: EPG pelo nome do canal (banco local e nó de EPG). */
        @JvmStatic
        fun fetchUnifiedEpgByName(tv: PlayerActivityTv, key: Int, channel: LiveItem) {
            // The application context is used for the database and HTTP work on the worker thread.
            val ctx = tv.applicationContext
            thread {
                var entry: EpgManager.EpgEntry? = null
                var upcoming: List<PanelUpcomingProgram> = emptyList()
                try {
                    // The channel's EPG alias is passed only when it is not blank.
                    val state = LiveEpgManager.getBestChannelState(
                        ctx, IPTVRepo(ctx), AppHttp.createClient(), channel.nome,
                        listOf(channel.epg).filter { it.isNotBlank() }
                    )
                    val now = state.now
                    if (now != null && now.title.isNotBlank()) {
                        // The start and end timestamps are stored in seconds, the same unit
                        // requestUnifiedEpg multiplies by 1000 when checking expiry.
                        entry = EpgManager.EpgEntry(
                            currentProgram = now.title,
                            nextProgram = state.next?.title,
                            currentStart = tv.formatarHora(now.startTime),
                            currentEnd = tv.formatarHora(now.endTime),
                            startTimestamp = now.startTime / 1000L,
                            stopTimestamp = now.endTime / 1000L,
                            fetchedAt = System.currentTimeMillis()
                        )
                        // At most two upcoming programmes are kept, in the same shape as the
                        // Xtream path.
                        upcoming = state.programs
                            .filter(PlayerActivityTvRequestUnifiedEpgFetchByName1EntryUpcoming1(now))
                            .sortedWith(PlayerActivityTvRequestUnifiedEpgFetchByNameLambda149SortedBy1())
                            .distinctBy(PlayerActivityTvRequestUnifiedEpgFetchByName1EntryUpcoming3)
                            .take(2)
                            .map(PlayerActivityTvRequestUnifiedEpgFetchByName1EntryUpcoming4)
                    }
                } catch (_: Exception) {}
                tv.runOnUiThread {
                    // An empty result does not overwrite fallback programmes that were stored
                    // earlier.
                    if (upcoming.isNotEmpty()) tv.modernPanelFallbackUpcoming[key] = upcoming
                    // A failure or a missing current programme completes with null.
                    tv.completeUnifiedEpg(key, entry)
                }
            }
        }

        /** Busca da caixa de canais: mostra o resultado na lista do painel. */
        @JvmStatic
        fun submitModernChannelSearch(input: EditText, dialog: Dialog, tv: PlayerActivityTv) {
            val termo = input.text?.toString()?.trim().orEmpty()
            // Terms shorter than 2 characters, after trimming, are rejected without searching.
            if (termo.length < 2) {
                Toast.makeText(tv, "Digite ao menos 2 letras", Toast.LENGTH_SHORT).show()
                return
            }
            // The dialog closes before the search runs, so a search with no results shows only a
            // toast.
            dialog.dismiss()
            thread {
                val lista = try { IPTVRepo(tv).searchLive(termo) } catch (_: Exception) { emptyList() }
                tv.runOnUiThread {
                    if (lista.isEmpty()) {
                        Toast.makeText(tv, "Nenhum canal encontrado", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }
                    // Results open the panel even if it was closed. They replace the channel list
                    // but leave the category selection as it was.
                    tv.playerPanel?.visibility = View.VISIBLE
                    tv.panelFocusMode = 1
                    tv.panelFocusOnLeft = false
                    tv.mostrarCanaisNoPainel(lista)
                    tv.updatePanelFocusHighlight()
                }
            }
        }
    }
}
