/*
 * Lists open netplay rooms, joins one, or walks the user through creating a new one, and ends
 * every successful join or create by starting NativeGameActivity. Room creation is a chain:
 * askDraft collects a name and player count, pickPlatform loads catalog platforms, showGamePicker
 * pages through that platform's games, and createRoomFromGame POSTs the room. Room, join, platform
 * and create requests run one after another on the single io executor. Game pages load on a new
 * Thread per call. Results return to the views through the main handler. launchRoom turns the
 * server's room object into intent extras, filling blank game fields from the picked catalog game
 * when there is one. The game picker keeps its page, next-page flag, query and dialog in Ref
 * holders that it shares with the action objects and with showGamePickerLoadPage.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Salas online (netplay): lista as salas abertas, entra numa delas ou cria uma nova escolhendo
 * plataforma e jogo do catálogo; a sala abre no NativeGameActivity com os extras netplay_*.
 */
class NetplayRoomsActivity : Activity() {
    /**
     * The name may be blank, and createRoomFromGame then uses the game title instead. askDraft
     * only ever produces 2 or 4 for maxPlayers.
     */
    data class CreateRoomDraft(val name: String, val maxPlayers: Int)
    data class CreatePlatform(val slug: String, val name: String)
    data class CreateGame(val slug: String, val title: String, val cover: String, val downloadUrl: String)

    // Base do netplay = a da API Retro (RetroEndpointGuard.baseUrl); o catálogo é respondido localmente.
    private val netplayBase = RetroApiSmartCache.BASE_URL.trimEnd('/')
    /**
     * Platform and game lists come from this base, while room listing, joining and creation use
     * netplayBase.
     */
    private val catalogBase = BackblazeRetroCatalog.BASE_URL
    /**
     * Single worker thread, so queued requests run strictly in submission order, one at a time.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Not private because the top-level showGamePickerLoadPage posts its UI updates through it.
     */
    val main = Handler(Looper.getMainLooper())
    /**
     * One client is shared by fetchJson and postJson, built on first use, with an 8 s connect
     * timeout and a 12 s read timeout.
     */
    private val http by lazy {
        OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build()
    }
    private lateinit var statusView: TextView
    private lateinit var roomsView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 20 dp converted to pixels; for example, a density of 2.0 gives 40 px of padding on every
        // side.
        val pad = (20 * resources.displayMetrics.density).toInt()
        statusView = TextView(this).apply { setTextColor(Color.LTGRAY); textSize = 16f }
        roomsView = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val buttons = LinearLayout(this).apply {
            addView(Button(this@NetplayRoomsActivity).apply { text = "Criar sala"; setOnClickListener { askDraft() } })
            addView(Button(this@NetplayRoomsActivity).apply { text = "Atualizar"; setOnClickListener { loadRooms(force = true) } })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(16, 16, 20))
            setPadding(pad, pad, pad, pad)
            addView(TextView(this@NetplayRoomsActivity).apply { text = "Salas online"; setTextColor(Color.WHITE); textSize = 24f })
            addView(buttons)
            addView(statusView)
            addView(ScrollView(this@NetplayRoomsActivity).apply { addView(roomsView) })
        })
        // The first load does not invalidate the cached rooms response, unlike the "Atualizar"
        // button.
        loadRooms(force = false)
    }

    /**
     * Public so showGamePickerLoadPage can reuse the same client. Blocking, so it must run off the
     * main thread.
     */
    fun fetchJson(url: String, maxAgeMs: Long): JSONObject = fetchRetroJson(this, http, url, maxAgeMs)

    /**
     * Blocking POST of the payload as a JSON body. A non-2xx status throws IllegalStateException
     * carrying the server's "message" field or "HTTP <code>". A successful but non-JSON body makes
     * JSONObject throw. Callers catch both through catch (Exception).
     */
    private fun postJson(url: String, payload: JSONObject): JSONObject =
        http.newCall(Request.Builder().url(url).post(payload.toString().toRequestBody("application/json".toMediaType())).build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // runCatching covers error bodies that are not JSON. For example, a 404 with an HTML
            // body yields the message "HTTP 404".
            if (!resp.isSuccessful) error(runCatching { JSONObject(text).optString("message") }.getOrDefault("").ifBlank { "HTTP ${resp.code}" })
            JSONObject(text)
        }

    private fun roomsUrl() = "$netplayBase/api/netplay/rooms"

    private fun loadRooms(force: Boolean) {
        statusView.text = "Carregando salas..."
        // Dropping the cached entry for the rooms URL makes the following fetch go to the server.
        if (force) RetroApiSmartCache.invalidate(this, roomsUrl())
        io.execute {
            try {
                // A response with no "data" array is treated as an empty list and shows the
                // "Nenhuma sala aberta" text.
                val rooms = fetchJson(roomsUrl(), 15_000L).optJSONArray("data") ?: JSONArray()
                // The list is not rebuilt when the activity is already finishing. The error post
                // below has no such check.
                main.post { if (!isFinishing) showRooms(rooms) }
            } catch (e: Exception) {
                main.post { statusView.text = "Servidor online indisponível: ${e.message ?: "erro"}" }
            }
        }
    }

    private fun showRooms(rooms: JSONArray) {
        roomsView.removeAllViews()
        statusView.text = if (rooms.length() == 0) "Nenhuma sala aberta • crie uma" else "${rooms.length()} salas abertas"
        for (i in 0 until rooms.length()) {
            val room = rooms.optJSONObject(i) ?: continue
            // Prefers "room_id" and falls back to "id". When neither is present, id is "" and
            // joinRoom ignores the tap.
            val id = room.optString("room_id", room.optString("id"))
            roomsView.addView(Button(this).apply {
                isAllCaps = false
                gravity = Gravity.START
                // For example, title "Arena", platform "snes", players 1 and no max_players gives
                // "Arena • snes • 1/2". "name" is used when "title" is missing.
                text = "${room.optString("title", room.optString("name"))} • ${room.optString("platform")} • " +
                    "${room.optInt("players")}/${room.optInt("max_players", 2)}"
                setOnClickListener { joinRoom(id) }
            })
        }
    }

    private fun joinRoom(roomId: String) {
        if (roomId.isBlank()) return
        statusView.text = "Entrando na sala..."
        io.execute {
            try {
                // The room id is URL-encoded into the join path and the body is an empty JSON
                // object. The server's "data" object is used when present, otherwise the whole
                // response.
                val data = postJson("${roomsUrl()}/${Uri.encode(roomId)}/join", JSONObject()).let { it.optJSONObject("data") ?: it }
                // With no picked game, every game extra comes from the room's own "game" object,
                // or is "" when a field is missing.
                main.post { launchRoom(data, null) }
            } catch (e: Exception) {
                main.post { statusView.text = "Falha ao entrar: ${e.message ?: "erro"}" }
            }
        }
    }

    private fun askDraft() {
        val name = EditText(this).apply { hint = "Nome da sala" }
        // Index 1 gives 4 players and any other choice gives 2.
        val options = arrayOf("2 jogadores", "4 jogadores")
        AlertDialog.Builder(this)
            .setTitle("Nova sala")
            .setView(name)
            .setItems(options) { _, which ->
                pickPlatform(CreateRoomDraft(name.text?.toString().orEmpty().trim(), if (which == 1) 4 else 2))
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun pickPlatform(draft: CreateRoomDraft) {
        statusView.text = "Carregando plataformas..."
        io.execute {
            try {
                // Platforms may be reused for up to 10 minutes (10 × 60 000 ms) as fetchJson's max
                // age.
                val data = fetchJson("$catalogBase/api/platforms", 10 * 60_000L).optJSONArray("data") ?: JSONArray()
                val platforms = (0 until data.length()).mapNotNull { data.optJSONObject(it) }
                    .map { CreatePlatform(it.optString("slug"), it.optString("name")) }
                    .filter { it.slug.isNotBlank() }
                main.post {
                    // isDestroyed is also checked because an AlertDialog cannot be shown on a
                    // destroyed activity.
                    if (isFinishing || isDestroyed) return@post
                    // The status line is cleared when the platform dialog is about to appear.
                    statusView.text = if (platforms.isEmpty()) "Nenhuma plataforma disponível" else ""
                    if (platforms.isEmpty()) return@post
                    AlertDialog.Builder(this)
                        .setTitle("Plataforma")
                        .setItems(platforms.map { it.name }.toTypedArray()) { _, which -> showGamePicker(draft, platforms[which]) }
                        .setNegativeButton("Cancelar", null)
                        .show()
                }
            } catch (e: Exception) {
                main.post { statusView.text = "Falha ao carregar plataformas: ${e.message ?: "erro"}" }
            }
        }
    }

    private fun showGamePicker(draft: CreateRoomDraft, platform: CreatePlatform) {
        // The Ref boxes are mutable holders shared by the three nav actions and
        // showGamePickerLoadPage, so a page number or next flag written by one is seen by the
        // others. The page starts at 1.
        val page = Ref.IntRef().apply { element = 1 }
        val hasNext = Ref.BooleanRef()
        val query = Ref.ObjectRef<String>().apply { element = "" }
        // Filled by the show() call below, before the first page load starts.
        val dialog = Ref.ObjectRef<AlertDialog>()
        val search = EditText(this).apply { hint = "Buscar jogo"; setSingleLine() }
        val info = TextView(this)
        val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val nav = LinearLayout(this).apply {
            addView(Button(this@NetplayRoomsActivity).apply {
                text = "Buscar"
                // Each tap builds a fresh action object from the shared holders and runs it
                // immediately.
                setOnClickListener { GamePickerSearchAction(query, search, info, rows, this@NetplayRoomsActivity, platform, page, hasNext, dialog, draft).invoke() }
            })
            addView(Button(this@NetplayRoomsActivity).apply {
                text = "Anterior"
                setOnClickListener { GamePickerPrevAction(page, query, info, rows, this@NetplayRoomsActivity, platform, hasNext, dialog, draft).invoke() }
            })
            addView(Button(this@NetplayRoomsActivity).apply {
                text = "Próxima"
                setOnClickListener { GamePickerNextAction(hasNext, page, query, info, rows, this@NetplayRoomsActivity, platform, dialog, draft).invoke() }
            })
        }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(nav)
            addView(info)
            addView(ScrollView(this@NetplayRoomsActivity).apply { addView(rows) })
        }
        dialog.element = AlertDialog.Builder(this)
            .setTitle(platform.name)
            .setView(content)
            .setNegativeButton("Fechar", null)
            .show()
        // Loads page 1 with an empty search while the dialog is already on screen showing
        // "Carregando...".
        showGamePickerLoadPage(info, rows, this, platform, page, hasNext, dialog, draft, 1, "")
    }

    /**
     * A blank draft name is replaced by the game title. The response's "data" object, or the whole
     * response, is handed to launchRoom along with the picked game and platform for fallback.
     */
    fun createRoomFromGame(draft: CreateRoomDraft, platform: CreatePlatform, game: CreateGame) {
        statusView.text = "Criando sala online..."
        io.execute {
            try {
                val payload = JSONObject()
                    .put("name", draft.name.ifBlank { game.title })
                    .put("max_players", draft.maxPlayers)
                    .put("platform", platform.slug)
                    .put("game_slug", game.slug)
                    .put("title", game.title)
                    .put("rom_url", game.downloadUrl)
                    .put("cover_image", game.cover)
                val data = postJson(roomsUrl(), payload).let { it.optJSONObject("data") ?: it }
                main.post { launchRoom(data, game to platform) }
            } catch (e: Exception) {
                main.post { statusView.text = "Falha ao criar sala online: ${e.message ?: "erro"}" }
            }
        }
    }

    /**
     * Abre o jogo da sala; os dados do jogo vêm da sala e caem para os do catálogo quando vazios.
     */
    private fun launchRoom(room: JSONObject, picked: Pair<CreateGame, CreatePlatform>?) {
        // A room without a "game" object yields an empty one, so every game extra falls back to
        // the picked values, or to "" when joining.
        val game = room.optJSONObject("game") ?: JSONObject()
        startActivity(Intent(this, NativeGameActivity::class.java).apply {
            putExtra("remote_rom_url", game.optString("rom_url").ifBlank { picked?.first?.downloadUrl.orEmpty() })
            putExtra("remote_rom_title", game.optString("title").ifBlank { picked?.first?.title.orEmpty() })
            putExtra("remote_rom_platform", game.optString("platform").ifBlank { picked?.second?.name.orEmpty() })
            putExtra("remote_rom_slug", game.optString("slug").ifBlank { picked?.first?.slug.orEmpty() })
            putExtra("remote_rom_platform_slug", game.optString("platform_slug").ifBlank { picked?.second?.slug.orEmpty() })
            putExtra("remote_cover_image", game.optString("cover_image").ifBlank { picked?.first?.cover.orEmpty() })
            putExtra("force_game_fullscreen", true)
            putExtra("netplay_enabled", true)
            // The netplay fields are read from the room's top level, not from "game". Missing
            // values become "" for strings, player 1, port 0 and max_players 2.
            putExtra("netplay_room_id", room.optString("room_id"))
            putExtra("netplay_token", room.optString("token"))
            putExtra("netplay_player", room.optInt("player", 1))
            putExtra("netplay_host", room.optString("host"))
            putExtra("netplay_port", room.optInt("port"))
            putExtra("netplay_max_players", room.optInt("max_players", 2))
        })
        // The status is updated right after startActivity returns, while this activity stays on
        // the back stack.
        statusView.text = "Sala online iniciada"
    }

    override fun onDestroy() {
        // shutdownNow interrupts a running request and discards queued ones. Callbacks already
        // posted to main can still run afterwards.
        io.shutdownNow()
        super.onDestroy()
    }
}

/**
 * Carrega uma página de jogos da plataforma no seletor de jogos da sala (10 por página).
 */
internal fun showGamePickerLoadPage(
    info: TextView,
    rows: LinearLayout,
    activity: NetplayRoomsActivity,
    platform: NetplayRoomsActivity.CreatePlatform,
    page: Ref.IntRef,
    hasNext: Ref.BooleanRef,
    dialog: Ref.ObjectRef<AlertDialog>,
    draft: NetplayRoomsActivity.CreateRoomDraft,
    pageNumber: Int,
    query: String
) {
    // Each call starts its own thread. page and hasNext change only when a load succeeds, so a
    // failed load keeps the previous values.
    info.text = "Carregando..."
    Thread {
        try {
            // For example, page 2, slug "snes" and query "mario kart" give
            // "…/api/games?page=2&limit=10&platform=snes&search=mario%20kart".
            val url = "${BackblazeRetroCatalog.BASE_URL}/api/games?page=$pageNumber&limit=10" +
                "&platform=${Uri.encode(platform.slug)}&search=${Uri.encode(query)}"
            val root = activity.fetchJson(url, 10 * 60_000L)
            val data = root.optJSONArray("data") ?: JSONArray()
            val games = (0 until data.length()).mapNotNull { data.optJSONObject(it) }.map {
                NetplayRoomsActivity.CreateGame(it.optString("slug"), it.optString("title"), it.optString("cover_image"), it.optString("download_url"))
            }
            // A missing "pagination" object means there is no next page.
            val next = root.optJSONObject("pagination")?.optBoolean("has_next") ?: false
            activity.main.post {
                // The shared holders are written on the main thread together with the rows they
                // describe.
                page.element = pageNumber
                hasNext.element = next
                rows.removeAllViews()
                games.forEach { game ->
                    rows.addView(Button(activity).apply {
                        isAllCaps = false
                        text = game.title
                        setOnClickListener { GamePickerCreateRoomAction(dialog, activity, draft, platform, game).invoke() }
                    })
                }
                // For example, a page with results and has_next true shows "Página 2 • mais
                // páginas".
                info.text = if (games.isEmpty()) "Nenhum jogo encontrado" else "Página $pageNumber${if (next) " • mais páginas" else ""}"
            }
        } catch (e: Exception) {
            activity.main.post { info.text = "Falha ao carregar jogos: ${e.message ?: "erro"}" }
        }
    }.start()
}
