package com.vellenix.plus

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

class VxLauncherBridgeActivity : LocalizedActivity() {

    private lateinit var bgHome: ImageView
    private var currentRenderedTheme: String = ""
    private var activityAtiva = false
    private val clockHandler = Handler(Looper.getMainLooper())
    private lateinit var txtClock: TextView
    private var txtGreeting: TextView? = null

    /**
     * Accepts either a bare array or an object wrapping one. Any exception discards every game
     * parsed so far and yields an empty list.
     */
    private fun parseJogosPremium2(jsonStr: String): List<SportGameItem> {
        return try {
            val raiz = jsonStr.trim()
            if (raiz.isBlank()) return emptyList()
            val arr = if (raiz.startsWith("[")) JSONArray(raiz) else {
                // An object with no recognisable game array parses to an empty list, not an error.
                parseJogosPremium2FindArray(JSONObject(raiz)) ?: JSONArray()
            }

            val out = ArrayList<SportGameItem>()
            val vistos = HashSet<String>()

            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val competicao = parseJogosPremium2Field(o, "liga", "competicao", "campeonato", "league", "league_name", "competition", "tournament")
                val dataJogo = parseJogosPremium2Field(o, "data", "data_jogo", "date", "match_date", "dateEvent", "date_event")
                val horario = parseJogosPremium2Field(o, "hora", "horario", "time", "match_time", "strTime", "hora_jogo")
                val status = o.optString("status").ifBlank { o.optString("tempo") }.ifBlank { o.optString("situacao") }.trim()
                val placarCasa = o.optString("placar_casa").ifBlank { o.optString("gols_casa") }.ifBlank { o.optString("score_casa") }.ifBlank { o.optString("placar_time1") }.trim()
                val placarFora = o.optString("placar_fora").ifBlank { o.optString("gols_fora") }.ifBlank { o.optString("score_fora") }.ifBlank { o.optString("placar_time2") }.trim()
                val rotaOrigem = o.optString("rota_origem").trim()
                val time1 = parseJogosPremium2Field(o, "time_casa", "time1", "mandante", "home", "home_team", "homeTeam", "equipe_casa", "team_home")
                val time2 = parseJogosPremium2Field(o, "time_fora", "time2", "visitante", "away", "away_team", "awayTeam", "equipe_fora", "team_away")
                val logo1 = normalizarUrlImagem(parseJogosPremium2Field(o, "logo_casa", "img_time1_url", "home_logo", "logo_home", "homeTeamLogo", "badge_home"))
                val logo2 = normalizarUrlImagem(parseJogosPremium2Field(o, "logo_fora", "img_time2_url", "away_logo", "logo_away", "awayTeamLogo", "badge_away"))
                val logoCompeticao = normalizarUrlImagem(parseJogosPremium2Field(o, "logo_competicao", "logo_liga", "img_competicao_url", "league_logo", "competition_logo", "badge_league"))

                // A game needs a competition and both team names. Anything else about it may be
                // blank.
                if (competicao.isBlank() || time1.isBlank() || time2.isBlank()) continue

                val canais = LinkedHashMap<String, SportChannel>()
                val canaisArr = o.optJSONArray("canais")
                if (canaisArr != null) {
                    for (j in 0 until canaisArr.length()) {
                        val canalObj = canaisArr.optJSONObject(j)
                        if (canalObj != null) {
                            parseJogosPremium2AddCanal(
                                activity = this,
                                map = canais,
                                nome = canalObj.optString("nome").ifBlank { canalObj.optString("canal") },
                                logo = canalObj.optString("imgUrl").ifBlank { canalObj.optString("logo") }
                                    .ifBlank { canalObj.optString("logo_canal") },
                                streamUrl = canalObj.optString("streamUrl")
                                    .ifBlank { canalObj.optString("stream_url") }
                                    .ifBlank { canalObj.optString("url") },
                                epg = canalObj.optString("epg")
                            )
                        } else {
                            // Channel entries may be plain strings. These only carry a name and
                            // share the game-level logo.
                            parseJogosPremium2AddCanal(
                                activity = this,
                                map = canais,
                                nome = canaisArr.optString(j).trim(),
                                logo = o.optString("logo_canal"),
                                streamUrl = "",
                                epg = ""
                            )
                        }
                    }
                }

                // The game-level channel is merged last. A channel with the same normalised name
                // gains its logo, stream and EPG only where the earlier entry left them blank.
                parseJogosPremium2AddCanal(
                    activity = this,
                    map = canais,
                    nome = o.optString("canal"),
                    logo = o.optString("logo_canal"),
                    streamUrl = o.optString("stream_url").ifBlank { o.optString("url_canal") },
                    epg = o.optString("epg")
                )

                val jogo = SportGameItem(
                    competicao = competicao,
                    horario = horario,
                    dataJogo = dataJogo,
                    status = status,
                    time1 = time1,
                    time2 = time2,
                    logo1 = logo1,
                    logo2 = logo2,
                    logoCompeticao = logoCompeticao,
                    canais = canais.values.toList(),
                    placarCasa = placarCasa,
                    placarFora = placarFora,
                    rotaOrigem = rotaOrigem
                )

                // Duplicate games are detected by competition, date, time, teams and channels
                val jogoKey = listOf(
                    jogo.competicao,
                    jogo.dataJogo,
                    jogo.horario,
                    jogo.time1,
                    jogo.time2,
                    jogo.canais.joinToString("|") { normCanal(it.nome) }
                ).joinToString("#") { it.trim().lowercase() }

                // Only the first copy is kept. The key is trimmed and lowercased, so "Time A" and
                // "time a " collide.
                if (vistos.add(jogoKey)) {
                    out += jogo
                }
            }

            out
        } catch (e: Exception) {
            Log.e("JOGOS_PARSE", "erro parse jogos", e)
            emptyList()
        }
    }

    /**
     * Lower values sort first: live or half-time is 0, "pen" (penalties) is 1, unknown is 2,
     * finished is 3. The live test runs before the "pen" test, so a live status never lands in 1.
     */
    private fun prioridadeJogoHome(jogo: SportGameItem): Int {
        val st = (jogo.status ?: "").lowercase(Locale.getDefault())
        return when {
            st.contains("ao vivo") ||
            st.contains("intervalo") ||
                st.contains("1º tempo") || st.contains("2º tempo") || st.contains("1o tempo") || st.contains("2o tempo") -> 0
            st.contains("pen") -> 1
            st.contains("encerrado") || st.contains("fim de jogo") || st.contains("finalizado") -> 3
            else -> 2
        }
    }

    /**
     * Minutes since midnight, e.g. "19:30" gives 1170 and "20" gives 1200. A missing or
     * non-numeric hour gives Long.MAX_VALUE, which sorts the game last.
     */
    fun horarioOrdenacaoHome(jogo: SportGameItem): Long {
        return try {
            val parts = (jogo.horario ?: "").trim().split(":")
            val h = parts.getOrNull(0)?.toIntOrNull() ?: return Long.MAX_VALUE
            val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
            h * 60L + m.toLong()
        } catch (_: Exception) {
            Long.MAX_VALUE
        }
    }

    private fun aplicarFundoPadraoHome() {
        try {
            bgHome.visibility = View.VISIBLE
            bgHome.alpha = 1f
            bgHome.setBackgroundColor(Color.TRANSPARENT)

            // The theme match ignores case and surrounding spaces. Only "premium_3" goes through
            // AppBackgroundManager.loadInto; every other theme loads through Glide with a 3%
            // thumbnail shown first.
            val selectedTheme = currentRenderedTheme
            if (selectedTheme.trim().lowercase(Locale.US) == "premium_3") {
                AppBackgroundManager.loadInto(bgHome)
                bgHome.alpha = 1f
                bgHome.scaleType = ImageView.ScaleType.CENTER_CROP
            } else {
                Glide.with(this)
                    .load(AppBackgroundManager.imageSource(this))
                    .dontAnimate()
                    .thumbnail(0.03f)
                    .centerCrop()
                    .into(bgHome)
            }
        } catch (e: Exception) {
            // On failure the view is left empty rather than showing a partial image.
            try {
                bgHome.setBackgroundColor(Color.TRANSPARENT)
                bgHome.setImageDrawable(null)
            } catch (_: Exception) { }
        }
    }

    private fun iniciarRelogio() {
        // Clearing pending callbacks first stops repeated calls from running several clock loops
        // at once.
        clockHandler.removeCallbacksAndMessages(null)
        clockHandler.post(object : Runnable {
            override fun run() {
                // Returning here ends the loop for good, so it has to be started again when the
                // activity becomes active.
                if (!activityAtiva) return

                try {
                    // Uses the zone the user selected, not the device zone.
                    val cal = Calendar.getInstance(TimeZone.getTimeZone(getSelectedTimeZoneId()))
                    val hour = cal.get(Calendar.HOUR_OF_DAY)
                    val minute = cal.get(Calendar.MINUTE)
                    txtClock.text = String.format(Locale.getDefault(), "%02d:%02d", hour, minute)
                    txtGreeting?.text = ""
                } catch (_: Exception) { }

                // Ticks every second while showing only minutes, so a new minute appears within
                // about one second.
                clockHandler.postDelayed(this, 1_000L)
            }
        })
    }

    companion object {
        private fun baixarJogosPremium2JsonAnexarWalk(
            competicoesAoVivo: Boolean,
            vistos: HashSet<String>,
            out: JSONArray,
            obj: JSONObject,
            statusPadrao: String,
            nivel: Int
        ) {
            // Recursion stops below depth 4, which bounds work on deeply nested input.
            if (nivel > 4) return
            // When competicoesAoVivo is set, games from the generic lists are tagged "ao_vivo"
            // whatever status the parent level passed in.
            val statusAtual = if (competicoesAoVivo) "ao_vivo" else statusPadrao
            val nomes = listOf("jogos", "items", "partidas", "matches", "events", "games")
            for (nome in nomes) {
                val arr = obj.optJSONArray(nome)
                if (arr != null) baixarJogosPremium2JsonAnexarArray(vistos, out, arr, statusAtual)
            }
            // The named day buckets always carry their own status, whatever the flag says.
            obj.optJSONArray("ao_vivo")?.let { baixarJogosPremium2JsonAnexarArray(vistos, out, it, "ao_vivo") }
            obj.optJSONArray("hoje")?.let { baixarJogosPremium2JsonAnexarArray(vistos, out, it, "hoje") }
            obj.optJSONArray("amanha")?.let { baixarJogosPremium2JsonAnexarArray(vistos, out, it, "amanha") }

            obj.optJSONObject("ao_vivo")?.let {
                baixarJogosPremium2JsonAnexarWalk(competicoesAoVivo, vistos, out, it, "ao_vivo", nivel + 1)
            }
            obj.optJSONObject("hoje")?.let {
                baixarJogosPremium2JsonAnexarWalk(competicoesAoVivo, vistos, out, it, "hoje", nivel + 1)
            }
            obj.optJSONObject("amanha")?.let {
                baixarJogosPremium2JsonAnexarWalk(competicoesAoVivo, vistos, out, it, "amanha", nivel + 1)
            }

            val nestedKeys = listOf("data", "result", "payload", "response")
            for (key in nestedKeys) {
                obj.optJSONArray(key)?.let { baixarJogosPremium2JsonAnexarArray(vistos, out, it, statusAtual) }
                // Nested wrappers inherit the current status and add one level of depth.
                obj.optJSONObject(key)?.let { baixarJogosPremium2JsonAnexarWalk(competicoesAoVivo, vistos, out, it, statusAtual, nivel + 1) }
            }
        }

        /**
         * Returns the first non-empty array, searching depth-first in the listed key order down to
         * depth 4. Empty arrays are skipped so the search can continue.
         */
        private fun parseJogosPremium2FindArray(obj: JSONObject?, nivel: Int = 0): JSONArray? {
            if (obj == null || nivel > 4) return null
            val nomes = listOf("jogos", "items", "partidas", "matches", "events", "games", "ao_vivo")
            for (nome in nomes) {
                obj.optJSONArray(nome)?.let { if (it.length() > 0) return it }
            }
            // A top-level "data" array is preferred over searching nested objects.
            obj.optJSONArray("data")?.let { if (it.length() > 0) return it }
            val nestedKeys = listOf("data", "result", "payload", "response", "hoje", "amanha")
            for (key in nestedKeys) {
                val found = parseJogosPremium2FindArray(obj.optJSONObject(key), nivel + 1)
                if (found != null) return found
            }
            return null
        }

        /**
         * Returns the first alias that holds text, or "" if none does. The literal text "null"
         * counts as missing.
         */
        private fun parseJogosPremium2Field(obj: JSONObject, vararg names: String): String {
            for (name in names) {
                val value = obj.optString(name, "").trim()
                if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value
            }
            return ""
        }

        private fun parseJogosPremium2AddCanal(
            activity: VxLauncherBridgeActivity,
            map: LinkedHashMap<String, SportChannel>,
            nome: String?,
            logo: String?,
            streamUrl: String?,
            epg: String?
        ) {
            val nomeLimpo = nome?.trim().orEmpty()
            // Channels without a usable name are dropped, including names that normalise to blank.
            if (nomeLimpo.isBlank()) return

            val key = activity.normCanal(nomeLimpo)
            if (key.isBlank()) return

            // Entries are keyed by normalised name, so each later duplicate merges into the first
            // one and keeps its position. The newest name text wins, blank fields fall back to the
            // stored values, and liveItem is always carried over.
            val atual = map[key]
            val logoLimpa = activity.normalizarUrlImagem((logo ?: "").trim())
                .ifBlank { atual?.imgUrl.orEmpty() }
            val streamLimpa = (streamUrl ?: "").trim().ifBlank { atual?.streamUrl.orEmpty() }
            val epgLimpo = (epg ?: "").trim().ifBlank { atual?.epg.orEmpty() }
            val liveItem = atual?.liveItem

            map[key] = SportChannel(
                nome = nomeLimpo,
                imgUrl = logoLimpa,
                streamUrl = streamLimpa,
                epg = epgLimpo,
                liveItem = liveItem
            )
        }
    }

}
