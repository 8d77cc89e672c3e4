/*
 * Acts as an entry point for launcher actions and view links: it checks the saved session, then
 * forwards to the login, home, movie details, series details or TV player screen and closes
 * itself. route chooses by intent action, and routeDeepLink chooses by the first path segment of
 * the link. The movie and series openers copy values from intent extras or query parameters into a
 * new intent. The channel opener either plays a given URL or finds a channel on a background
 * thread: it gathers candidates from IPTVRepo for several spellings of the name, then scores them
 * and picks the best. Each routing branch ends in startAndFinish or finish, and the movie and
 * channel lookups do so once their result is posted back to the UI thread.
 */
package com.vellenix.plus

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import java.text.Normalizer
import java.util.Locale
import kotlin.concurrent.thread
import com.vellenix.plus.mobile.MovieDetailsActivity

/**
 * Sets no content view; its only work is reading the incoming intent and starting another
 * activity.
 */
class LauncherDeepLinkActivity : LocalizedActivity() {

    /**
     * These action strings are matched by exact equality in route, so a caller must send them
     * exactly as written.
     */
    companion object {
        const val ACTION_PLAY_CHANNEL =
            "com.vellenix.plus.launcher.PLAY_CHANNEL"

        const val ACTION_OPEN_SERIES_DETAILS =
            "com.vellenix.plus.launcher.OPEN_SERIES_DETAILS"

        const val ACTION_OPEN_MOVIE_DETAILS =
            "com.vellenix.plus.launcher.OPEN_MOVIE_DETAILS"

        const val ACTION_OPEN_LOGIN =
            "com.vellenix.plus.launcher.OPEN_LOGIN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        try {
            // Runs before super.onCreate so that montarUrlFinal can later read
            // VxEndpointRuntime.BASE for relative URLs. A failure here is swallowed, and routing
            // still goes ahead.
            VxEndpointRuntime.init(applicationContext)
        } catch (_: Exception) {
        }

        super.onCreate(savedInstanceState)

        route(intent)
    }

    /**
     * An intent delivered to an instance that already exists goes through the same routing as the
     * first one. A null intent only closes the activity.
     */
    override fun onNewIntent(intent: Intent?) {

        super.onNewIntent(intent)

        if (intent != null) {
            route(intent)
        } else {
            finish()
        }
    }

    private fun route(src: Intent) {

        // The login action is checked before the session check, so it opens the login screen even
        // when no credentials are saved.
        if (src.action == ACTION_OPEN_LOGIN) {
            redirectToLogin(src)
            return
        }

        // Only these four content actions need valid saved credentials. Any other action skips
        // this check and falls through to the unrecognised branch below.
        when (src.action) {

            ACTION_OPEN_SERIES_DETAILS,
            ACTION_OPEN_MOVIE_DETAILS,
            Intent.ACTION_VIEW,
            ACTION_PLAY_CHANNEL -> {

                if (!isLoggedInForLauncher()) {
                    redirectToLogin(src)
                    return
                }
            }
        }

        when (src.action) {

            ACTION_OPEN_SERIES_DETAILS -> {
                openSeries(src)
                return
            }

            ACTION_OPEN_MOVIE_DETAILS -> {
                openMovie(src)
                return
            }

            Intent.ACTION_VIEW -> {
                routeDeepLink(src.data, src)
                return
            }

            ACTION_PLAY_CHANNEL -> {
                openChannel(src)
                return
            }
        }

        // Reached for a null action or any action not listed above.
        toast("Ação não reconhecida")
        finish()
    }

    /**
     * An exception counts as not logged in, so a failing session check sends the user to login
     * instead of to the content.
     */
    private fun isLoggedInForLauncher(): Boolean {
        return try {
            AuthSessionManager.hasValidSavedCredentials(this)
        } catch (_: Exception) {
            false
        }
    }

    private fun redirectToLogin(src: Intent? = null) {

        // The first non-blank trimmed value wins: login_message, then launcher_login_message, then
        // the default text. For example, if login_message is only spaces and
        // launcher_login_message is "Entre", the message is "Entre".
        val message =
            src?.getStringExtra("login_message")
                ?.trim()
                ?.ifBlank { null }
                ?: src?.getStringExtra("launcher_login_message")
                    ?.trim()
                    ?.ifBlank { null }
                ?: "Faça login no app-TV para abrir este conteúdo"

        try {
            Toast.makeText(
                this,
                message,
                Toast.LENGTH_LONG
            ).show()
        } catch (_: Exception) {
        }

        val next = Intent(
            this,
            LoginActivity::class.java
        ).apply {
            // CLEAR_TOP removes any activities above an existing LoginActivity in its task.
            // startAndFinish adds NEW_TASK again, which does no harm.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("from_launcher", true)
            putExtra("launcher_login_required", true)
            // The same text shown in the toast is passed on, so the login screen receives the
            // message the user just saw.
            putExtra("login_message", message)
        }

        startAndFinish(next)
    }

    private fun routeDeepLink(
        uri: Uri?,
        src: Intent
    ) {

        // Matching uses the lowercased first path segment, so a path such as /Movies/123 gives
        // "movies". A null URI or a path with no segments gives an empty string and lands in the
        // invalid-link branch.
        when (
            uri?.pathSegments?.firstOrNull()?.lowercase().orEmpty()
        ) {

            "series",
            "tv",
            "serie" -> {
                openSeries(src, uri)
            }

            "filmes",
            "movies",
            "filme",
            "movie" -> {
                openMovie(src, uri)
            }

            "live",
            "canal",
            "channel" -> {
                openChannel(src, uri)
            }

            "inicio",
            "início",
            "home" -> {
                openHome()
            }

            else -> {
                toast("Link inválido")
                finish()
            }
        }
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP lets an existing HomeActivity be reused instead of
     * stacking a second copy. start_section tells it which section to show.
     */
    private fun openHome() {

        val next = Intent(
            this,
            HomeActivity::class.java
        ).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            )

            putExtra(
                "start_section",
                "home"
            )

            putExtra(
                "from_launcher",
                true
            )
        }

        startAndFinish(next)
    }

    private fun openMovie(
        src: Intent,
        uri: Uri? = null
    ) {

        // firstText tries the keys in order, and for each key it checks the extra before the query
        // parameter. A title query parameter therefore beats a titulo extra.
        val title =
            firstText(
                src,
                uri,
                "title",
                "titulo",
                "name",
                "nome"
            )

        val poster =
            firstText(
                src,
                uri,
                "poster",
                "poster_url",
                "logo",
                "image"
            )

        val numericId =
            firstInt(
                src,
                uri,
                "",
                "",
                ""
            )

        // Each value is written under several keys. When nothing was found, an empty string is
        // still written rather than the key being left out.
        val next = Intent(
            this,
            MovieDetailsActivity::class.java
        ).apply {

            // Campos principais.
            putExtra(
                "title",
                title
            )

            putExtra(
                "titulo",
                title
            )

            putExtra(
                "name",
                title
            )

            putExtra(
                "logo",
                poster
            )

            putExtra(
                "poster",
                poster
            )

            putExtra(
                "poster_url",
                poster
            )

            putExtra(
                "",
                numericId
            )

            putExtra(
                "",
                numericId
            )

            putExtra(
                "from_launcher",
                true
            )

            // Takes the trimmed url from the extras or from the link's query. copyIfPresent below
            // can then overwrite it.
            putExtra(
                "url",
                firstText(src, uri, "url")
            )

            // Campos auxiliares opcionais.
            copyIfPresent(
                src,
                "overview"
            )

            copyIfPresent(
                src,
                "backdrop"
            )

            copyIfPresent(
                src,
                "year"
            )

            copyIfPresent(
                src,
                "category"
            )

            // If the source intent has a String url extra, this puts the untrimmed extra back over
            // the value written above. A blank extra therefore still triggers the lookup below.
            copyIfPresent(
                src,
                "url"
            )

            copyIfPresent(
                src,
                "movie_id"
            )
        }

        // Sem url no link, a do filme no catálogo da TV, como a grade de filmes passa; a busca
        // corre fora da thread principal, e um erro deixa a url vazia.
        if (next.getStringExtra("url").isNullOrBlank()) {
            // The early return stops the movie screen from being started twice. The activity stays
            // open until the lookup posts back.
            thread(start = true, isDaemon = true, name = "launcher-movie-resolver") {
                val url = try { IPTVRepo(this).getMovieByNameLike(title)?.url.orEmpty() } catch (_: Exception) { "" }
                // putExtra returns the same intent, so the movie screen opens even when the lookup
                // found nothing and the url is empty. If the activity has closed in the meantime,
                // nothing is started.
                runOnUiThread { if (!isFinishing && !isDestroyed) startAndFinish(next.putExtra("url", url)) }
            }
            return
        }

        startAndFinish(next)
    }

    /**
     * Unlike openMovie, this performs no URL lookup: the series screen is started straight away
     * with whatever values were found.
     */
    private fun openSeries(
        src: Intent,
        uri: Uri? = null
    ) {

        // The serie key is checked before the title variants, and the result is written under
        // serie, name and title.
        val serie =
            firstText(
                src,
                uri,
                "serie",
                "title",
                "titulo",
                "name",
                "nome"
            )

        val poster =
            firstText(
                src,
                uri,
                "poster",
                "poster_url",
                "logo",
                "image"
            )

        val numericId =
            firstInt(
                src,
                uri,
                "",
                ""
            )

        val next = Intent(
            this,
            SeriesDetailsActivity::class.java
        ).apply {

            putExtra(
                "serie",
                serie
            )

            putExtra(
                "name",
                serie
            )

            putExtra(
                "title",
                serie
            )

            putExtra(
                "poster",
                poster
            )

            putExtra(
                "logo",
                poster
            )

            putExtra(
                "",
                numericId
            )

            putExtra(
                "from_launcher",
                true
            )

            copyIfPresent(
                src,
                "overview"
            )

            copyIfPresent(
                src,
                "backdrop"
            )

            copyIfPresent(
                src,
                "year"
            )

            copyIfPresent(
                src,
                "category"
            )

            // series_id is copied only when it is present in the extras; a query parameter with
            // that name is not copied.
            copyIfPresent(
                src,
                "series_id"
            )
        }

        startAndFinish(next)
    }

    private fun openChannel(
        src: Intent,
        uri: Uri? = null
    ) {

        val apiChannelName =
            firstText(
                src,
                uri,
                "channel_name",
                "canal",
                "canal_nome",
                "",
                "name",
                "nome"
            )

        // A non-blank URL found under any of these keys sends the request straight to the player
        // without any repository lookup.
        val directUrl =
            firstText(
                src,
                uri,
                "url",
                "canal_url",
                "stream_url"
            )

        val directLogo =
            firstText(
                src,
                uri,
                "logo_canal",
                "canal_logo",
                "logo"
            )

        val directCategory =
            firstText(
                src,
                uri,
                "competicao",
                "category",
                "categoria"
            )

        val time1 =
            firstText(
                src,
                uri,
                "time1"
            )

        val time2 =
            firstText(
                src,
                uri,
                "time2"
            )

        // Blank entries are removed from the channels list. If none remain, the list falls back to
        // the single channel name, or ends up empty when that name is blank too. An empty list
        // yields no aliases, so every local channel is then scored against an empty name, and each
        // gets 0. Nothing passes the threshold, and the "not found" toast appears.
        val apiChannels =
            src.getStringArrayListExtra("channels")
                ?.filter { it.isNotBlank() }
                .orEmpty()
                .ifEmpty {
                    listOfNotNull(
                        apiChannelName.takeIf { it.isNotBlank() }
                    )
                }

        // A given URL needs no LiveItem. live is null, so the player receives stream id 0 and
        // empty EPG fields.
        if (directUrl.isNotBlank()) {

            startPlayer(
                name = apiChannelName
                    .ifBlank { "Canal" },

                url = montarUrlFinal(
                    directUrl
                ),

                logo = directLogo,

                category = directCategory,

                live = null
            )

            return
        }

        // The repository searches run on a daemon thread, which keeps them off the main thread and
        // does not hold the process open. The result is handed back through runOnUiThread.
        thread(
            start = true,
            isDaemon = true,
            name = "launcher-channel-resolver"
        ) {

            val resolved =
                try {
                    val repo =
                        IPTVRepo(this)

                    resolverMelhorCanal(
                        repo = repo,
                        canaisApi = apiChannels
                    )
                } catch (_: Exception) {
                    null
                }

            runOnUiThread {

                // The activity may have been finished while the lookup was running; in that case
                // nothing is opened.
                if (
                    isFinishing ||
                    isDestroyed
                ) {
                    return@runOnUiThread
                }

                if (
                    resolved == null ||
                    resolved.url.trim().isBlank()
                ) {

                    toast(
                        "Canal não encontrado no app-TV"
                    )

                    finish()

                    return@runOnUiThread
                }

                val finalName =
                    resolved.nome
                        .ifBlank {
                            if (
                                time1.isNotBlank() &&
                                time2.isNotBlank()
                            ) {
                                time1 + "" + time2
                            } else {
                                apiChannelName
                                    .ifBlank { "Canal" }
                            }
                        }

                // The logo and category of the matched channel are preferred. The values from the
                // request are used only when the match leaves them null or blank.
                val finalLogo =
                    resolved.logo
                        ?.takeIf {
                            it.isNotBlank()
                        } ?: directLogo

                val finalCategory =
                    resolved.categoria
                        ?.takeIf {
                            it.isNotBlank()
                        } ?: directCategory

                startPlayer(
                    name = finalName,

                    url = montarUrlFinal(
                        resolved.url
                    ),

                    logo = finalLogo,

                    category = finalCategory,

                    live = resolved
                )
            }
        }
    }

    private fun startPlayer(
        name: String,
        url: String,
        logo: String,
        category: String,
        live: LiveItem? = null
    ) {

        // Guards both paths. On the direct path, montarUrlFinal turns a non-blank URL into a
        // non-blank one, so this mostly protects calls that pass a resolved item.
        if (url.isBlank()) {
            toast("Canal sem URL")
            finish()
            return
        }

        // With no LiveItem, the stream id is 0 and the EPG alias, channel id and category id are
        // empty strings.
        val streamId =
            live?.resolvedStreamId() ?: 0

        val epgAlias =
            live?.epg ?: ""

        val epgChannelId =
            live?.epgChannelId ?: ""

        val categoryId =
            live?.categoryId ?: ""

        val next = Intent(
            this,
            PlayerActivityTv::class.java
        ).apply {

            // Playlist mínima de 1 canal.
            putExtra(
                "play_list_enabled",
                true
            )

            // Every parallel list holds exactly one entry, and play_list_index 0 points at that
            // entry in all of them.
            putStringArrayListExtra(
                "play_list_names",
                arrayListOf(name)
            )

            putStringArrayListExtra(
                "play_list_urls",
                arrayListOf(url)
            )

            putStringArrayListExtra(
                "play_list_logos",
                arrayListOf(logo)
            )

            // A blank category becomes "Ao vivo", both here and in play_list_category below.
            putStringArrayListExtra(
                "play_list_categories",
                arrayListOf(
                    category.ifBlank {
                        "Ao vivo"
                    }
                )
            )

            putStringArrayListExtra(
                "play_list_epg_aliases",
                arrayListOf(epgAlias)
            )

            putIntegerArrayListExtra(
                "play_list_stream_ids",
                arrayListOf(streamId)
            )

            putStringArrayListExtra(
                "play_list_epg_channel_ids",
                arrayListOf(epgChannelId)
            )

            putStringArrayListExtra(
                "play_list_category_ids",
                arrayListOf(categoryId)
            )

            putExtra(
                "play_list_index",
                0
            )

            // Campos atuais do app.
            putExtra(
                "url",
                url
            )

            putExtra(
                "canal_nome",
                name
            )

            putExtra(
                "canal_logo",
                logo
            )

            putExtra(
                "play_list_category",
                category.ifBlank {
                    "Ao vivo"
                }
            )

            putExtra(
                "canal_epg",
                epgAlias
            )

            putExtra(
                "canal_stream_id",
                streamId
            )

            putExtra(
                "canal_epg_channel_id",
                epgChannelId
            )

            putExtra(
                "canal_category_id",
                categoryId
            )

            // This flag is set on every player launch made from here, whether the URL was given
            // directly or resolved.
            putExtra(
                "opened_from_games",
                true
            )

            putExtra(
                "from_launcher",
                true
            )
        }

        startAndFinish(next)
    }

    private fun resolverMelhorCanal(
        repo: IPTVRepo,
        canaisApi: List<String>
    ): LiveItem? {

        // Candidates are keyed by normalized name, so two channels whose names normalize the same
        // keep only the last one added. The entry keeps the position of the first one inserted.
        val candidatos =
            linkedMapOf<String, LiveItem>()

        fun add(
            item: LiveItem?
        ) {

            if (item == null) {
                return
            }

            val nome =
                item.nome.trim()

            val url =
                montarUrlFinal(
                    item.url
                )

            // Items with a blank name or a blank built URL are skipped. Stored items carry the URL
            // already passed through montarUrlFinal.
            if (
                nome.isBlank() ||
                url.isBlank()
            ) {
                return
            }

            candidatos[
                normCanal(nome)
            ] = item.copy(
                url = url
            )
        }

        // Each distinct alias of every requested name goes through four lookups. Each lookup has
        // its own try, so one failing query does not stop the others. The two searches add at most
        // 20 items each.
        canaisApi
            .flatMap {
                aliasesCanalJogo(it)
            }
            .distinct()
            .forEach { nome ->

                try {
                    nome.let { add(repo.getLiveChannelByName(it)) }
                } catch (_: Exception) {
                }

                try {
                    nome.let { add(repo.findLiveChannelByNameLike(it)) }
                } catch (_: Exception) {
                }

                try {
                    repo.searchLiveCandidatesByName(
                        nome,
                        20
                    ).forEach { c ->
                        add(c)
                    }
                } catch (_: Exception) {
                }

                try {
                    repo.searchLive(nome)
                        .take(20)
                        .forEach { c ->
                            add(c)
                        }
                } catch (_: Exception) {
                }
            }

        // The full channel list is loaded only when no alias produced any candidate.
        if (
            candidatos.isEmpty()
        ) {

            try {
                repo.listAllLiveChannels()
                    .forEach { c ->
                        add(c)
                    }
            } catch (_: Exception) {
            }
        }

        // Candidates are scored only against the first requested name, even when they were found
        // through a later one.
        val apiAtual =
            canaisApi.firstOrNull()
                .orEmpty()

        // A candidate needs at least 360 points, and the highest score wins. On ties, maxByOrNull
        // keeps the candidate inserted first. Example: asking for "ESPN" and finding "Disney+"
        // gives "espn" against "disney". That is neither equal nor contained, but both map to the
        // disney provider, so the score is 420 and the candidate is kept. "Premiere" against
        // "Record" scores 0 and is rejected.
        return candidatos.values
            .map { local ->

                local to scoreCanalMatch(
                    api = apiAtual,
                    local = local.nome
                )
            }
            .filter {
                it.second >= 360
            }
            .maxByOrNull {
                it.second
            }
            ?.first
    }

    /**
     * The set keeps insertion order and drops duplicates. The original name and its normalized
     * form come first, then the fixed spellings from the first matching branch only. Example:
     * "ESPN 4 HD" gives ["ESPN 4 HD", "espn 4 hd", "ESPN", "Disney+"].
     */
    private fun aliasesCanalJogo(
        nome: String
    ): List<String> {

        val original =
            nome.trim()

        val semQualidade =
            semQualidadeCanal(
                original
            )

        val out =
            linkedSetOf<String>()

        fun add(
            value: String?
        ) {

            val v =
                value
                    ?.trim()
                    .orEmpty()

            if (v.isNotBlank()) {
                out += v
            }
        }

        add(original)
        add(semQualidade)

        // Branch order matters because only the first substring match adds spellings. A name
        // containing both "disney" and "espn" gets the Disney+ spellings first.
        when {

            "bandsports" in semQualidade ||
                    "band sports" in semQualidade -> {

                add("Bandsports")
                add("Band Sports")
            }

            "sportv" in semQualidade ||
                    "sport tv" in semQualidade ||
                    "spor tv" in semQualidade -> {

                add("SporTV")
                add("Sportv")
                add("Sport TV")
            }

            "disney" in semQualidade -> {

                add("Disney+")
                add("Disney Plus")
                add("ESPN")
            }

            "espn" in semQualidade -> {

                add("ESPN")
                add("Disney+")
            }

            "record" in semQualidade -> {

                add("Record")
            }

            "youtube" in semQualidade ||
                    "you tube" in semQualidade -> {

                add("YouTube")
            }

            "caze" in semQualidade ||
                    "cazetv" in semQualidade ||
                    "caze tv" in semQualidade -> {

                add("")
                add("CazéTV")
                add("Caze TV")
            }
        }

        return out.toList()
    }

    private fun scoreCanalMatch(
        api: String,
        local: String
    ): Int {

        val a =
            semQualidadeCanal(api)

        val b =
            semQualidadeCanal(local)

        if (
            a.isBlank() ||
            b.isBlank()
        ) {
            return 0
        }

        var score =
            0

        // The bonuses add up. Identical names also contain each other and share a provider, so
        // "SporTV 2" against "SporTV 2" scores at least 2070 before any quality bonus.
        if (a == b) {
            score += 1000
        }

        // Containment works in either direction. For example, "globo" against "globo sp" gets 650,
        // which on its own is enough to pass the 360 threshold.
        if (
            b.contains(a) ||
            a.contains(b)
        ) {
            score += 650
        }

        if (
            providerTypeCanal(a) ==
            providerTypeCanal(b)
        ) {
            score += 420
        }

        // The quality tags come from the raw names. An empty tag on the requested side never earns
        // the bonus.
        val qa =
            qualidadeCanal(api)

        val qb =
            qualidadeCanal(local)

        if (
            qa.isNotBlank() &&
            qa == qb
        ) {
            score += 120
        }

        return score
    }

    /**
     * Brand families collapse to one key, so "ESPN" and "Disney+" count as the same provider. Any
     * other name returns its own normalized form, so for those names a provider match requires
     * identical normalized names.
     */
    private fun providerTypeCanal(
        nome: String
    ): String {

        val n =
            semQualidadeCanal(nome)

        return when {

            "disney" in n ||
                    "espn" in n -> {
                "disney"
            }

            "sportv" in n ||
                    "spor tv" in n ||
                    "sport tv" in n -> {
                "sportv"
            }

            "premiere" in n -> {
                "premiere"
            }

            "bandsports" in n ||
                    "band sports" in n -> {
                "bandsports"
            }

            "record" in n -> {
                "record"
            }

            "youtube" in n ||
                    "you tube" in n -> {
                "youtube"
            }

            "caze" in n ||
                    "cazetv" in n ||
                    "caze tv" in n -> {
                "cazetv"
            }

            else -> {
                n
            }
        }
    }

    private fun qualidadeCanal(
        nome: String
    ): String {

        val n =
            normCanal(nome)

        return when {

            "" in n ||
                    "" in n -> {
                ""
            }

            "" in n ||
                    "full hd" in n -> {
                ""
            }

            Regex("")
                .containsMatchIn(n) -> {
                ""
            }

            Regex("")
                .containsMatchIn(n) -> {
                ""
            }

            else -> {
                ""
            }
        }
    }

    /**
     * Returns normCanal's result unchanged, so every caller of this function compares fully
     * normalized names.
     */
    private fun semQualidadeCanal(
        nome: String
    ): String {

        return normCanal(nome)
            .trim()
    }

    private fun normCanal(
        nome: String
    ): String {

        // NFD splits accented letters so the combining marks can be removed, for example "Cazé TV"
        // becomes "caze tv". The ampersand is deleted before other symbols are collapsed, so "A&E"
        // becomes "ae". Every run of characters outside a-z and 0-9 then becomes a single space.
        return Normalizer.normalize(
            nome,
            Normalizer.Form.NFD
        )
            .replace(
                Regex(
                    """\p{InCombiningDiacriticalMarks}+"""
                ),
                ""
            )
            .lowercase(Locale.getDefault())
            .replace("&", "")
            .replace(
                Regex("[^a-z0-9]+"),
                " "
            )
            .trim()
            .replace(
                Regex(
                    "\\s+"
                ),
                " "
            )
    }

    private fun montarUrlFinal(
        url: String?
    ): String {

        var clean =
            url?.trim().orEmpty()

        if (clean.isBlank()) {
            return ""
        }

        if (
            !clean.startsWith(
                "http://",
                ignoreCase = true
            ) &&
            !clean.startsWith(
                "https://",
                ignoreCase = true
            )
        ) {

            clean =
                if (
                    clean.startsWith("//")
                ) {
                    "https:$clean"
                } else if (
                    clean.startsWith("/")
                ) {
                    VxEndpointRuntime.BASE
                        .trimEnd(*charArrayOf()) + clean
                } else {
                    VxEndpointRuntime.BASE
                        .trimEnd(*charArrayOf()) +
                            "/" +
                            clean.trimStart(*charArrayOf())
                }
        }

        return clean
    }

    private fun firstText(
        src: Intent,
        uri: Uri?,
        vararg keys: String
    ): String {

        // Key order takes priority over source. With keys ("url", "canal_url"), a url query
        // parameter beats a canal_url extra. The result is the first non-blank trimmed value, or
        // an empty string when there is none.
        for (
            key in keys
        ) {

            src.getStringExtra(
                key
            )
                ?.trim()
                ?.takeIf {
                    it.isNotBlank()
                }
                ?.let {
                    return it
                }

            uri?.getQueryParameter(
                key
            )
                ?.trim()
                ?.takeIf {
                    it.isNotBlank()
                }
                ?.let {
                    return it
                }
        }

        return ""
    }

    private fun firstInt(
        src: Intent,
        uri: Uri?,
        vararg keys: String
    ): Int {

        for (
            key in keys
        ) {

            val fromIntent =
                when {
                    src.hasExtra(key) -> {
                        // The extra is converted through toString, so both the String "42" and the
                        // Int 42 give 42. A value that cannot be parsed gives 0.
                        src.extras
                            ?.get(key)
                            ?.toString()
                            ?.toIntOrNull()
                            ?: 0
                    }

                    else -> {
                        0
                    }
                }

            // Only positive numbers are accepted; 0 and negative values move on to the next source
            // or key. Query values are not trimmed, so " 42" fails to parse.
            if (
                fromIntent > 0
            ) {
                return fromIntent
            }

            val fromUri =
                uri?.getQueryParameter(
                    key
                )
                    ?.toIntOrNull()
                    ?: 0

            if (
                fromUri > 0
            ) {
                return fromUri
            }
        }

        return 0
    }

    /**
     * This is an extension on the destination intent and reads from src. A key that is absent, or
     * whose value has an unlisted type such as Long, is left unset on the destination.
     */
    private fun Intent.copyIfPresent(
        src: Intent,
        key: String
    ) {

        if (!src.hasExtra(key)) {
            return
        }

        when (
            val value = src.extras?.get(key)
        ) {

            is String -> {
                putExtra(
                    key,
                    value
                )
            }

            is Int -> {
                putExtra(
                    key,
                    value
                )
            }

            is Float -> {
                putExtra(
                    key,
                    value
                )
            }

            is Double -> {
                putExtra(
                    key,
                    value
                )
            }

            is Boolean -> {
                putExtra(
                    key,
                    value
                )
            }
        }
    }

    private fun startAndFinish(
        target: Intent
    ) {

        try {

            // NEW_TASK is added to every target.
            target.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )

            startActivity(
                target
            )

        } catch (_: Exception) {

            toast(
                "Erro ao abrir no app-TV"
            )

        } finally {

            // finish runs in finally, so the activity closes whether the start succeeded or the
            // error toast was shown.
            finish()
        }
    }

    private fun toast(
        msg: String
    ) {

        // Any failure to show the toast is ignored, so a toast can never interrupt the routing.
        try {
            Toast.makeText(
                this,
                msg,
                Toast.LENGTH_SHORT
            ).show()
        } catch (_: Exception) {
        }
    }
}
