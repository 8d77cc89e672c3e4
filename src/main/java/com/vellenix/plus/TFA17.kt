package com.vellenix.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jogos Retro (TV): escolhe o emulador (plataforma), lista os jogos da API em páginas, abre o
 * detalhe do jogo e inicia o download da ROM pelo RetroRomDownloadService.
 * Extras opcionais: direct_platform (abre direto a plataforma) e direct_game_slug (foca o jogo).
 */
class TFA17 : Activity() {
    data class RemotePlatform(val slug: String, val name: String, val gameCount: Int)
    data class RemoteGame(
        val slug: String,
        val title: String,
        val cover: String,
        val platform: String,
        val platformSlug: String,
        val downloadUrl: String,
        val genre: String,
        val year: String,
        val description: String
    )

    class RateLimitException(val retrySeconds: Int) : Exception("Rate limit")

    private val apiBase = BackblazeRetroCatalog.BASE_URL
    private val pageSize = 24
    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val http by lazy {
        OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    }

    val repo by lazy { IPTVRepo(this) }
    var platforms: List<RemotePlatform> = emptyList()
    var selectedPlatformIndex = 0
    var directOpenPlatform = ""
    private var directGameSlug = ""
    private var directCatalogOpened = false
    var games: List<RemoteGame> = emptyList()
    var currentPlatform = ""
    var currentPage = 1
    var hasNext = false
    var isLoading = false
    var selectedGamePosition = 0
    private var search = ""
    private var sort = "title"

    lateinit var grid: GridView
    lateinit var adapter: BaseAdapter
    private lateinit var statusView: TextView
    private lateinit var platformsView: LinearLayout
    private lateinit var searchView: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        directOpenPlatform = intent.getStringExtra("direct_platform").orEmpty().trim()
        directGameSlug = intent.getStringExtra("direct_game_slug").orEmpty().trim()
        val pad = (16 * resources.displayMetrics.density).toInt()
        statusView = TextView(this).apply { setTextColor(Color.LTGRAY); textSize = 16f }
        platformsView = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        searchView = EditText(this).apply { hint = "Buscar jogo"; setSingleLine(); setTextColor(Color.WHITE); setHintTextColor(Color.GRAY) }
        adapter = GamesAdapter()
        grid = GridView(this).apply {
            numColumns = 4
            adapter = this@TFA17.adapter
            setOnItemClickListener { _, _, position, _ -> activateGameFromTouch(position) }
            setOnItemSelectedListener(object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, position: Int, id: Long) {
                    selectedGamePosition = position
                    // Perto do fim da lista carrega a próxima página.
                    if (hasNext && !isLoading && position >= games.size - 4) loadGames(currentPlatform, currentPage + 1, false)
                }
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) = Unit
            })
        }
        val actions = LinearLayout(this).apply {
            addView(searchView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button("Buscar") { search = searchView.text?.toString().orEmpty().trim(); reloadCurrent() })
            addView(button("Ordenar") { toggleSort() })
            addView(button("Mais") { if (hasNext && !isLoading) loadGames(currentPlatform, currentPage + 1, false) })
            addView(button("Lista") { showGamesModal() })
            addView(button("Catálogo") { openFullCatalog() })
            addView(button("Salas online") { startActivity(Intent(this@TFA17, NetplayRoomsActivity::class.java)) })
            addView(button("Controle") { showControllerMenu() })
        }
        val right = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(actions)
            addView(statusView)
            addView(grid, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(LinearLayout(this).apply {
            setBackgroundColor(Color.rgb(16, 16, 20))
            setPadding(pad, pad, pad, pad)
            addView(ScrollView(this@TFA17).apply { addView(platformsView) }, LinearLayout.LayoutParams((220 * resources.displayMetrics.density).toInt(), ViewGroup.LayoutParams.MATCH_PARENT))
            addView(right, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        })
        loadPlatforms()
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    fun setLoading(loading: Boolean, message: String) {
        statusView.text = if (loading && message.isBlank()) "Carregando..." else message
    }

    private fun fetchJson(url: String, maxAgeMs: Long): JSONObject = fetchRetroJson(this, http, url, maxAgeMs, ::RateLimitException)

    fun platformDisplayName(p: RemotePlatform): String =
        if (RetroApiSmartCache.isApiPlatform(slug = p.slug)) RetroApiSmartCache.platformDisplayName(p.slug) else p.name.ifBlank { p.slug }

    private fun loadPlatforms() {
        setLoading(true, "Carregando emuladores...")
        io.execute {
            try {
                val data = fetchJson("$apiBase/api/platforms", 10 * 60_000L).optJSONArray("data") ?: JSONArray()
                val list = (0 until data.length()).mapNotNull { data.optJSONObject(it) }
                    .map { RemotePlatform(it.optString("slug"), it.optString("name"), it.optInt("game_count", it.optInt("count"))) }
                    .filter { it.slug.isNotBlank() }
                    .sortedWith(PlatformNameComparator(compareByDescending { it.gameCount }, this))
                main.post {
                    if (isFinishing) return@post
                    platforms = list
                    if (list.isEmpty()) setLoading(false, "Nenhum emulador disponível") else DirectPlatformSelect(this).invoke()
                }
            } catch (e: RateLimitException) {
                main.post { LoadGamesRateLimit(this, e).invoke() }
            } catch (e: Exception) {
                main.post { LoadGamesFailure(this, e).invoke() }
            }
        }
    }

    fun renderPlatforms() {
        platformsView.removeAllViews()
        platforms.forEachIndexed { index, platform ->
            platformsView.addView(button("${platformDisplayName(platform)} (${platform.gameCount})") {
                selectedPlatformIndex = index
                renderPlatforms()
                openPlatform(index)
            }.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                isSelected = index == selectedPlatformIndex
                setTextColor(if (index == selectedPlatformIndex) Color.YELLOW else Color.WHITE)
            })
        }
    }

    /**
     * Com direct_platform a plataforma escolhida abre sozinha, uma vez.
     */
    fun maybeOpenDirectCatalog() {
        if (directOpenPlatform.isBlank() || directCatalogOpened || platforms.isEmpty()) return
        directCatalogOpened = true
        openPlatform(selectedPlatformIndex)
    }

    private fun openPlatform(index: Int) {
        val platform = platforms.getOrNull(index) ?: return
        search = ""
        searchView.setText("")
        loadGames(platform.slug, 1, true)
    }

    private fun reloadCurrent() {
        if (currentPlatform.isBlank()) platforms.getOrNull(selectedPlatformIndex)?.let { currentPlatform = it.slug }
        if (currentPlatform.isNotBlank()) loadGames(currentPlatform, 1, true)
    }

    private fun toggleSort() {
        sort = when (sort) {
            "title" -> "download_count"
            "download_count" -> "rating"
            else -> "title"
        }
        setLoading(false, "Ordem: " + when (sort) { "download_count" -> "mais baixados"; "rating" -> "melhor avaliados"; else -> "título" })
        reloadCurrent()
    }

    fun loadGames(platform: String, page: Int, replace: Boolean) {
        if (isLoading && !replace) return
        isLoading = true
        setLoading(games.isEmpty() || replace, "Carregando jogos...")
        val order = if (sort == "title") "asc" else "desc"
        val url = "$apiBase/api/games?page=$page&limit=$pageSize&platform=${Uri.encode(platform)}" +
            "&search=${Uri.encode(search)}&sort=$sort&order=$order"
        io.execute {
            try {
                val root = fetchJson(url, 10 * 60_000L)
                val data = root.optJSONArray("data") ?: JSONArray()
                val list = (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map { toRemoteGame(it) }.filter { it.slug.isNotBlank() }
                val next = root.optJSONObject("pagination")?.optBoolean("has_next") ?: false
                main.post { if (!isFinishing) LoadGamesSuccess(this, platform, page, next, replace, list).invoke() }
            } catch (e: RateLimitException) {
                main.post { LoadGamesRateLimit(this, e).invoke() }
            } catch (e: Exception) {
                main.post { LoadGamesFailure(this, e).invoke() }
            }
        }
    }

    private fun toRemoteGame(o: JSONObject) = RemoteGame(
        slug = o.optString("slug"),
        title = o.optString("title"),
        cover = o.optString("cover_image"),
        platform = o.optString("platform"),
        platformSlug = o.optString("platform_slug"),
        downloadUrl = o.optString("download_url"),
        genre = o.optString("genre"),
        year = o.optString("release_year"),
        description = o.optString("description").ifBlank { o.optString("short_description") }
    )

    fun toRetroCatalogGameItem(game: RemoteGame, platform: String, page: Int, query: String) = RetroCatalogGameItem(
        platformSlug = platform,
        title = game.title,
        slug = game.slug,
        description = game.description,
        cover = game.cover,
        platform = game.platform,
        genre = game.genre,
        year = game.year,
        page = page,
        query = query
    )

    fun findDirectGameIndex(): Int =
        if (directGameSlug.isBlank()) -1 else games.indexOfFirst { it.slug.equals(directGameSlug, true) }

    fun activateGameFromTouch(index: Int) {
        val game = games.getOrNull(index) ?: return
        selectedGamePosition = index
        openGameDetail(game)
    }

    private fun openGameDetail(game: RemoteGame) {
        setLoading(true, "Abrindo ${game.title}...")
        io.execute {
            try {
                val data = fetchJson("$apiBase/api/games/${Uri.encode(game.slug)}", 30 * 60_000L).optJSONObject("data")
                    ?: error("Jogo não encontrado")
                val full = toRemoteGame(data)
                main.post { if (!isFinishing) showGameDetail(game, full) }
            } catch (e: RateLimitException) {
                main.post { GameDetailRateLimit(this, e).invoke() }
            } catch (e: Exception) {
                main.post { GameDetailFailure(this, e).invoke() }
            }
        }
    }

    private fun showGameDetail(game: RemoteGame, full: RemoteGame) {
        setLoading(false, full.title)
        val info = listOf(full.platform, full.genre, full.year).filter { it.isNotBlank() }.joinToString(" • ")
        AlertDialog.Builder(this)
            .setTitle(full.title.ifBlank { game.title })
            .setMessage(listOf(info, full.description).filter { it.isNotBlank() }.joinToString("\n\n"))
            .setPositiveButton("Baixar e jogar") { _, _ ->
                val url = full.downloadUrl.ifBlank { game.downloadUrl }
                GameDetailDownloadStart(
                    this,
                    url,
                    full.title.ifBlank { game.title },
                    full.platform.ifBlank { game.platform },
                    game,
                    full.platformSlug.ifBlank { currentPlatform },
                    full.cover.ifBlank { game.cover },
                    RetroRomCache.fileNameFor(url, full.title.ifBlank { game.title })
                ).invoke()
            }
            .setNegativeButton("Fechar", null)
            .show()
    }

    private fun showGamesModal() {
        if (games.isEmpty()) return
        val modalGames = games
        val dialog = AlertDialog.Builder(this).setTitle("Jogos").setNegativeButton("Fechar", null).create()
        val action = ModalGameSelectAction(modalGames, dialog, this)
        val list = android.widget.ListView(this).apply {
            adapter = android.widget.ArrayAdapter(this@TFA17, android.R.layout.simple_list_item_1, modalGames.map { it.title })
            setOnItemClickListener { _, _, position, _ -> action.invoke(position) }
        }
        dialog.setView(list)
        dialog.show()
    }

    private fun openFullCatalog() {
        val platform = platforms.getOrNull(selectedPlatformIndex) ?: return
        startActivity(Intent(this, TFB28::class.java)
            .putExtra("platform_slug", platform.slug)
            .putExtra("platform_name", platformDisplayName(platform)))
    }

    private fun showControllerMenu() {
        val ref = Ref.ObjectRef<AlertDialog?>()
        val controls = OpenControlsConfigAction(ref, this)
        val bluetooth = OpenBluetoothSettingsAction(ref, this)
        ref.element = AlertDialog.Builder(this)
            .setTitle("Controle")
            .setItems(arrayOf("Configurar botões", "Parear controle Bluetooth")) { _, which ->
                if (which == 0) controls.invoke() else bluetooth.invoke()
            }
            .setNegativeButton("Fechar", null)
            .show()
    }

    fun abrirConfiguracoesBluetooth() {
        try {
            startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
        } catch (_: Exception) {
            setLoading(false, "Configurações de Bluetooth indisponíveis")
        }
    }

    private inner class GamesAdapter : BaseAdapter() {
        override fun getCount() = games.size
        override fun getItem(position: Int) = games[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = (convertView as? TextView) ?: TextView(this@TFA17).apply {
                setTextColor(Color.WHITE)
                setPadding(12, 24, 12, 24)
                gravity = Gravity.CENTER
            }
            val game = games[position]
            view.text = game.title
            view.setBackgroundColor(if (position == selectedGamePosition) Color.rgb(60, 60, 80) else Color.rgb(30, 30, 38))
            return view
        }
    }

    override fun onDestroy() {
        io.shutdownNow()
        super.onDestroy()
    }
}
