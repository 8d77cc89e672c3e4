package com.vellenix.plus

import android.view.View
import android.widget.Button
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

class VxLauncherBridgeActivity : LocalizedActivity() {

    private lateinit var repo: IPTVRepo

    private lateinit var btnMovies: Button
    private lateinit var btnSeries: Button
    private lateinit var btnLive: Button
    private lateinit var btnKids: Button
    private var btnGames: Button? = null

    private val BASE_URL = VxEndpointRuntime.PANEL_BASE

    fun applyAccessVisibility() {
        try { ContentAccessManager.ensureLoaded(this) } catch (_: Exception) {}
        val allowMovies = try { !ContentAccessManager.isTvBlocked(this) && getSharedPreferences("", MODE_PRIVATE).getBoolean("allow_movies", true) } catch (_: Exception) { true }
        val allowSeries = try { !ContentAccessManager.isTvBlocked(this) && getSharedPreferences("", MODE_PRIVATE).getBoolean("allow_series", true) } catch (_: Exception) { true }
        val allowLive = try { !ContentAccessManager.isTvBlocked(this) && getSharedPreferences("", MODE_PRIVATE).getBoolean("allow_live", true) } catch (_: Exception) { true }
        try { btnMovies.visibility = if (allowMovies) View.VISIBLE else View.GONE } catch (_: Exception) {}
        try { btnSeries.visibility = if (allowSeries) View.VISIBLE else View.GONE } catch (_: Exception) {}
        try { btnLive.visibility = if (allowLive) View.VISIBLE else View.GONE } catch (_: Exception) {}
        try {
            val retroAllowed = RetroPanelAccessManager.isEnabled(this)
            btnKids.visibility = if (retroAllowed) View.VISIBLE else View.GONE
            btnGames?.visibility = if (retroAllowed) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
    }

    // Troca espaços por %20 e completa esquema ou base do painel quando faltam.
    private fun normalizarUrlImagem(url: String?): String {
        val raw = url?.trim().orEmpty()
        if (raw.isBlank()) return ""
        return try {
            val clean = raw.replace(" ", "%20")
            when {
                clean.startsWith("//") -> "https:$clean"
                clean.startsWith("/") -> BASE_URL.trimEnd(*charArrayOf()) + clean
                clean.startsWith("http://", true) || clean.startsWith("https://", true) -> clean
                else -> BASE_URL.trimEnd(*charArrayOf()) + "/" + clean.trimStart(*charArrayOf())
            }
        } catch (_: Exception) {
            ""
        }
    }

    private fun temUrlImagemValida(url: String?): Boolean {
        val clean = url?.trim().orEmpty()
        return clean.isNotBlank() && (
            clean.startsWith("https://", true) ||
            clean.startsWith("http://", true) ||
            clean.startsWith("//") ||
            clean.startsWith("/")
        )
    }

    private fun isConteudoAdultoTmdb(obj: JSONObject?): Boolean {
        if (obj == null) return false
        return try {
            obj.optBoolean("adult", false)
        } catch (_: Exception) {
            false
        }
    }

    private fun isConteudoAdultoNome(nome: String?): Boolean {
        val n = nome?.trim()?.lowercase(Locale.getDefault()).orEmpty()
        val bloqueios = listOf(
            "porn", "porno", "pornô", "", "sexo", "xxx",
            "adult", "adulto", "18+", "18 anos", "erotic",
            "erótico", "erotico", "sensual", "hot", "onlyfans", "playboy"
        )
        return bloqueios.any { n.contains(it) }
    }

    fun normCanal(value: String?): String {
        return try {
            val base = value.orEmpty().trim().lowercase(Locale.getDefault())
            Normalizer.normalize(base, Normalizer.Form.NFD)
                .replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
                .replace("+", " plus ")
                .replace("".toRegex(), " ")
                .replace("".toRegex(), " ")
                .trim()
        } catch (_: Exception) {
            value.orEmpty().trim().lowercase(Locale.getDefault())
        }
    }

    fun semQualidadeCanal(value: String?): String {
        return normCanal(value)
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .replace("".toRegex(), " ")
            .trim()
    }

    private fun tokensIgnoradosCanal(): Set<String> {
        return setOf(
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", ""
        )
    }

    private fun aliasesCanalJogo(nome: String?): List<String> {
        val original = nome?.trim().orEmpty()
        val norm = semQualidadeCanal(original)
        if (norm.isBlank()) return emptyList()

        val aliases = linkedSetOf<String>()
        fun add(vararg value: String?) {
            aliases.addAll(value.mapNotNull { it?.trim() }.filter { it.isNotBlank() })
        }

        add(original, norm)

        when {
            norm == "globo" -> add(
                "globo", "tv globo", "globo sp", "", "globo rio", "globo rj", ""
            )
            norm == "record" -> add("record", "record tv", "tv record")
            norm == "" -> add("", "")
            norm == "espn" -> add("espn", "espn brasil", "espn br")
            norm.startsWith("espn ") -> {
                val final = norm.removePrefix("espn").trim()
                add("espn $final", "espn$final", "espn $final")
            }
            norm == "disney plus" || norm == "disney" -> add("disney+", "disney plus", "disneyplus", "disney")
            norm == "caze tv" || norm == "cazetv" -> add("caze tv", "cazetv", "youtube caze tv", "youtube cazetv")
            norm == "canal goat" || norm == "goat" -> add("canal goat", "goat", "youtube goat", "goat tv")
            norm == "bandsports" || norm == "band sports" -> add("bandsports", "band sports")
            norm == "band play" || norm == "bandplay" -> add("band play", "bandplay")
            norm == "onefootball" || norm == "one football" -> add("onefootball", "one football")
            norm == "sportynet" -> add("sportynet", "youtube sportynet")
            norm == "nsports" || norm == "n sports" -> add("nsports", "n sports", "youtube nsports", "youtube nspots")
            norm == "youtube" -> add("youtube", "youtube oficial")
            norm.startsWith("youtube ") -> {
                val final = norm.removePrefix("youtube ").trim()
                add("youtube $final", final)
            }
            norm == "fanatiz com" || norm == "fanatiz" -> add("fanatiz", "fanatiz.com")
            norm.startsWith("premiere") -> {
                val part = norm.replace("premiere", "").trim()
                if (part.isNotBlank()) add("premiere $part", "premiere$part")
                add(norm)
            }
        }

        if (norm.contains(" plus ")) {
            add(norm.replace(" plus ", "+"))
            add(norm.replace(" plus ", " "))
        }
        if (norm.contains("")) {
            add(norm.replace("", ""))
        }

        return aliases.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    private fun providerTypeCanal(nome: String?): String {
        val n = semQualidadeCanal(nome)
        return when {
            n.startsWith("youtube") || n == "youtube" -> "youtube"
            n.contains("disney") -> "disney"
            n.contains("espn") -> "espn"
            n.contains("sportv") -> "sportv"
            n.contains("premiere") -> "premiere"
            n.contains("bandsports") || n.contains("band sports") -> "bandsports"
            n.contains("band play") || n.contains("bandplay") -> "bandplay"
            n.contains("caze") -> "caze"
            n.contains("goat") -> "goat"
            n.contains("onefootball") || n.contains("one football") -> "onefootball"
            n.contains("sportynet") -> "sportynet"
            n.contains("nsports") || n.contains("n sports") || n.contains("nspots") -> "nsports"
            n.contains("fanatiz") -> "fanatiz"
            n.contains("") -> ""
            else -> n
        }
    }

    private fun resolverCanalJogoNoBancoExato(nomeCanalApi: String): LiveItem? {
        return try {
            val aliases = aliasesCanalJogo(nomeCanalApi)
            val aliasesNorm = aliases.map { semQualidadeCanal(it) }.filter { it.isNotBlank() }.distinct()
            if (aliasesNorm.isEmpty()) return null

            val candidatos = LinkedHashMap<String, LiveItem>()

            fun add(item: LiveItem?) {
                if (item == null) return
                val key = item.stream_id.ifBlank { item.nome }
                candidatos[key] = item
            }

            aliases.forEach { alias ->
                try { add(repo.getLiveChannelByName(alias)) } catch (_: Exception) {}
                try { repo.searchLiveCandidatesByName(alias, 12).forEach { add(it) } } catch (_: Exception) {}
                try { repo.searchLive(alias).take(12).forEach { add(it) } } catch (_: Exception) {}
            }

            if (candidatos.isEmpty()) {
                try { repo.listAllLiveChannels().forEach { add(it) } } catch (_: Exception) {}
            }

            candidatos.values
                .filter { ch ->
                    val normBanco = semQualidadeCanal(ch.nome)
                    normBanco in aliasesNorm || providerTypeCanal(normBanco) == providerTypeCanal(nomeCanalApi)
                }
                .sortedWith(
                    compareByDescending<LiveItem> { scoreCanalMatch(nomeCanalApi, it.nome) }
                        .thenBy { semQualidadeCanal(it.nome).length }
                        .thenBy { normCanal(it.nome) }
                )
                .firstOrNull()
        } catch (_: Exception) {
            null
        }
    }

}
