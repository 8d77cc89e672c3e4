/*
 * Builds the sports API's endpoint URLs, and the OkHttp GET requests for them, from the URL and
 * token saved in AppGeneralConfig, falling back to SportsApiSecrets defaults. apiBase strips a
 * known route from the end of the configured URL's path to get a base. endpoint appends a route to
 * that base and copies the configured URL's query string. request then adds the token both as a
 * query parameter and as headers. Configuration is read again on every call, and when no base can
 * be derived the endpoint-based builders return an empty string.
 */
package com.vellenix.plus

import android.content.Context
import android.net.Uri
import okhttp3.Request

/**
 * Rotas de Futebol no padrão FULL API:
 *
 *   GET /jogos
 *   GET /ao-vivo
 *   GET /jogos-hoje
 *   GET /jogos-amanha
 *   GET /campeonatos
 *   GET /classification/brasileirao
 *   GET /classificacao/premier-league
 *   GET /basquete
 *
 * O token vai no parâmetro de query "token" e nos headers
 * Authorization: Bearer {TOKEN} e X-API-Token: {TOKEN}.
 */
object FutApiRoutes {

    /**
     * Route suffixes that endpoint appends to the base; most of them are also stripped by apiBase
     * from the end of the configured path.
     */
    private const val PATH_JOGOS = "/jogos"
    private const val PATH_AO_VIVO = "/ao-vivo"
    private const val PATH_JOGOS_HOJE = "/jogos-hoje"
    private const val PATH_JOGOS_AMANHA = "/jogos-amanha"
    private const val PATH_CAMPEONATOS = "/campeonatos"
    private const val PATH_CLASS_BR = "/classification/brasileirao"
    private const val PATH_CLASS_PL = "/classificacao/premier-league"
    private const val PATH_BASKETBALL = "/basketball"
    private const val PATH_BASQUETE = "/basquete"
    private const val PATH_UFC_EVENTOS = "/ufc-eventos"
    private const val PATH_FORMULA1_PROXIMO = "/formula1/proximo"
    private const val PATH_FORMULA1 = "/formula1"
    private const val PATH_FILMES_TOP = "/filmes/top"

    // Aliases sem caminho próprio: resolvem para a base da API.
    private const val PATH_NBA = ""
    private const val PATH_UFC = ""
    private const val PATH_F1 = ""
    /**
     * Unlike the other F1 alias this one has its own path, and apiBase also strips it as a known
     * suffix.
     */
    private const val PATH_F1_PROXIMO = "/f1/proximo"

    fun jogos(ctx: Context): String {
        // Sem caminho na URL configurada, usa a rota /jogos; senão usa a URL como está.
        val configured = configuredUrl(ctx)
        return try {
            val path = Uri.parse(configured).encodedPath?.trim().orEmpty()
            if (path.isBlank() || path == "/") endpoint(ctx, PATH_JOGOS) else configured
        } catch (_: Throwable) {
            endpoint(ctx, PATH_JOGOS)
        }
    }

    fun aoVivo(ctx: Context): String = endpoint(ctx, PATH_AO_VIVO)

    fun jogosHoje(ctx: Context): String = endpoint(ctx, PATH_JOGOS_HOJE)

    fun jogosAmanha(ctx: Context): String = endpoint(ctx, PATH_JOGOS_AMANHA)

    fun campeonatos(ctx: Context): String = endpoint(ctx, PATH_CAMPEONATOS)

    fun ligas(ctx: Context): String = campeonatos(ctx)

    /**
     * The slug is trimmed of spaces and surrounding slashes, then encoded as a single path
     * segment, so "serie a/" becomes /campeonatos/serie%20a. A blank slug falls back to the plain
     * championships route.
     */
    fun campeonato(ctx: Context, slug: String): String {
        val clean = slug.trim().trim('/')
        return if (clean.isBlank()) campeonatos(ctx) else endpoint(ctx, "$PATH_CAMPEONATOS/${Uri.encode(clean)}")
    }

    /**
     * Same slug rule as campeonato, but a blank slug falls back to today's general list rather
     * than the championships list.
     */
    fun campeonatoHoje(ctx: Context, slug: String): String {
        val clean = slug.trim().trim('/')
        return if (clean.isBlank()) jogosHoje(ctx) else endpoint(ctx, "$PATH_CAMPEONATOS/${Uri.encode(clean)}/hoje")
    }

    fun campeonatoAmanha(ctx: Context, slug: String): String {
        val clean = slug.trim().trim('/')
        return if (clean.isBlank()) jogosAmanha(ctx) else endpoint(ctx, "$PATH_CAMPEONATOS/${Uri.encode(clean)}/amanha")
    }

    fun brasileirao(ctx: Context): String = endpoint(ctx, PATH_CLASS_BR)

    fun premierLeague(ctx: Context): String = endpoint(ctx, PATH_CLASS_PL)

    fun basquete(ctx: Context): String = endpoint(ctx, PATH_BASQUETE)

    fun nba(ctx: Context): String = endpoint(ctx, PATH_NBA)

    fun basketball(ctx: Context): String = endpoint(ctx, PATH_BASKETBALL)

    fun ufc(ctx: Context): String = endpoint(ctx, PATH_UFC)

    fun ufcEventos(ctx: Context): String = endpoint(ctx, PATH_UFC_EVENTOS)

    fun formula1(ctx: Context): String = endpoint(ctx, PATH_FORMULA1)

    fun formula1Proximo(ctx: Context): String = endpoint(ctx, PATH_FORMULA1_PROXIMO)

    fun f1(ctx: Context): String = endpoint(ctx, PATH_F1)

    fun f1Proximo(ctx: Context): String = endpoint(ctx, PATH_F1_PROXIMO)

    fun filmesTop(ctx: Context): String = endpoint(ctx, PATH_FILMES_TOP)

    /**
     * Empty entries are dropped; they occur when no base can be derived. The result can therefore
     * hold zero to three URLs.
     */
    fun homePremium2(ctx: Context): List<String> = listOf(
        aoVivo(ctx),
        jogosHoje(ctx),
        jogosAmanha(ctx)
    ).filter { it.isNotBlank() }.distinct()

    fun assetUrl(ctx: Context, path: String): String {
        val raw = path.trim()
        if (raw.isBlank()) return ""
        val clean = raw.replace(" ", "%20")
        if (clean.startsWith("https://", true) || clean.startsWith("http://", true)) return clean
        if (clean.startsWith("//")) return "https:$clean"
        val base = apiBase(ctx)
        if (base.isBlank()) return ""
        return "${base.trimEnd('/')}/${clean.trimStart('/')}"
    }

    /**
     * Priority is a token query parameter in the configured URL, then the saved token, then the
     * default token only when the configured host equals the default base URL's host. Because the
     * raw sportsApiUrl is checked, a blank setting has no host and gets no default token.
     */
    fun token(ctx: Context): String {
        val configuredUrl = AppGeneralConfig.sportsApiUrl(ctx)

        // Se veio token na URL, ele tem prioridade.
        val fromUri = try {
            Uri.parse(configuredUrl).getQueryParameter("token").orEmpty().trim()
        } catch (_: Throwable) {
            ""
        }
        if (fromUri.isNotBlank()) return fromUri

        // Token digitado pelo usuário tem 2ª prioridade.
        val saved = AppGeneralConfig.sportsApiToken(ctx).trim()
        if (saved.isNotBlank()) return saved

        return if (isOfficialDefaultHost(configuredUrl)) SportsApiSecrets.defaultToken() else ""
    }

    /**
     * Hosts are compared trimmed and lowercased, and a blank host on either side never counts as a
     * match.
     */
    private fun isOfficialDefaultHost(value: String): Boolean {
        return try {
            val host = Uri.parse(value).host.orEmpty().trim().lowercase()
            val official = Uri.parse(SportsApiSecrets.defaultBaseUrl()).host.orEmpty().trim().lowercase()
            host.isNotBlank() && official.isNotBlank() && host == official
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * The token is appended to the query only when the URL lacks a non-blank one, so endpoint URLs
     * that copied ?token= are left alone. The Authorization and X-API-Token headers are set
     * whenever any token exists, and an unparsable URL is used unchanged.
     */
    fun request(ctx: Context, url: String): Request {
        val token = token(ctx)
        val safeUrl = if (token.isBlank()) url else {
            try {
                val uri = Uri.parse(url)
                val hasToken = uri.getQueryParameter("token")?.isNotBlank() == true
                if (hasToken) url else uri.buildUpon().appendQueryParameter("token", token).build().toString()
            } catch (_: Throwable) {
                url
            }
        }

        val builder = Request.Builder()
            .url(safeUrl)
            .get()
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")

        if (token.isNotBlank()) {
            builder.header("Authorization", "Bearer $token")
            builder.header("X-API-Token", token)
        }

        return builder.build()
    }

    private fun endpoint(ctx: Context, path: String): String {
        val base = apiBase(ctx)
        if (base.isBlank()) return ""
        val query = passthroughQuery(ctx)
        val separator = if (query.isBlank()) "" else "?"
        return "$base/${path.trimStart('/')}$separator$query"
    }

    /**
     * The configured URL's encoded query is copied verbatim, so every endpoint carries the same
     * parameters, any token included.
     */
    private fun passthroughQuery(ctx: Context): String {
        return try {
            Uri.parse(AppGeneralConfig.sportsApiUrl(ctx)).encodedQuery?.trim().orEmpty()
        } catch (_: Throwable) { "" }
    }

    private fun configuredUrl(ctx: Context): String {
        return AppGeneralConfig.sportsApiUrl(ctx).trim().ifBlank { SportsApiSecrets.defaultBaseUrl() }
    }

    private fun apiBase(ctx: Context): String {
        val configured = configuredUrl(ctx)
        if (configured.isBlank()) return ""

        return try {
            val uri = Uri.parse(configured)
            val scheme = uri.scheme.orEmpty()
            val authority = uri.encodedAuthority.orEmpty()
            if (scheme.isBlank() || authority.isBlank()) return ""

            var pathClean = uri.encodedPath.orEmpty().trimEnd('/')
            // Remove do fim do caminho a rota conhecida mais longa.
            val knownPaths = listOf(
                PATH_JOGOS,
                PATH_AO_VIVO,
                PATH_JOGOS_HOJE,
                PATH_JOGOS_AMANHA,
                PATH_CAMPEONATOS,
                PATH_CLASS_BR,
                PATH_CLASS_PL,
                PATH_BASQUETE,
                PATH_NBA,
                PATH_BASKETBALL,
                PATH_UFC_EVENTOS,
                PATH_UFC,
                PATH_FORMULA1_PROXIMO,
                PATH_FORMULA1,
                PATH_F1_PROXIMO,
                PATH_F1
            ).sortedByDescending { it.length }

            val known = knownPaths.firstOrNull { pathClean.endsWith(it, ignoreCase = true) }
            pathClean = if (known != null) {
                pathClean.dropLast(known.length).trimEnd('/')
            } else if (pathClean.isNotBlank() && pathClean != "/") {
                val slash = pathClean.lastIndexOf('/')
                if (slash > 0) pathClean.substring(0, slash) else ""
            } else pathClean

            "$scheme://$authority$pathClean"
        } catch (_: Throwable) {
            ""
        }
    }
}
