/*
 * Stand-in for the outside sports API ("FULL API" routes read by FutApiRoutes), used by tries and
 * tests: it answers /jogos, /jogos-hoje, /jogos-amanha, /ao-vivo, /campeonatos[/<slug>[/hoje|/amanha]],
 * /classificacao/<slug> (and /classification/<slug>) and the fixed extra routes of the data file
 * (sports.json, read again on every request), on 127.0.0.1 only. Game dates are relative to now
 * (day offset + hour, or minutes from now), in São Paulo time. When the file has a token, every
 * request must carry it (?token=, Authorization: Bearer or X-API-Token), else 401.
 * Start it in-process with start(port, file), or: main(arrayOf("8090", "sports.json")).
 */
package com.vellenix.plus.stubs.sports

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

private val zone = ZoneId.of("America/Sao_Paulo")
private val dateFmt = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val hourFmt = DateTimeFormatter.ofPattern("HH:mm")
// A game counts as live for 105 minutes after kick-off, as the app reads the match clock.
private const val LIVE_MINUTES = 105L

/** Starts the server on 127.0.0.1:[port] (0 = a free port); server.address.port tells which. */
fun start(port: Int, dataFile: File): HttpServer {
    JSONObject(dataFile.readText()) // fails early on a missing or broken file
    val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "sports-stub").apply { isDaemon = true } }
    server.createContext("/") { ex ->
        try {
            answer(ex, JSONObject(dataFile.readText(Charsets.UTF_8)))
        } catch (e: Exception) {
            runCatching { send(ex, 500, JSONObject().put("erro", e.toString())) }
        } finally {
            ex.close()
        }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8090
    val file = File(args.getOrNull(1) ?: "stubs/servers/sports/sports.json")
    val server = start(port, file)
    println("Sports API stand-in listening on http://127.0.0.1:${server.address.port}/ with ${file.path}")
}

private fun send(ex: HttpExchange, code: Int, body: Any) {
    val bytes = body.toString().toByteArray(Charsets.UTF_8)
    ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
}

private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
    .filter { it.contains('=') }
    .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

private fun answer(ex: HttpExchange, data: JSONObject) {
    val token = data.optString("token")
    if (token.isNotEmpty()) {
        val sent = listOf(
            query(ex)["token"],
            ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(),
            ex.requestHeaders.getFirst("X-API-Token")
        )
        if (token !in sent) return send(ex, 401, JSONObject().put("erro", "token inválido"))
    }

    val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
    val now = ZonedDateTime.now(zone)
    val games = games(data, now)
    val today = now.toLocalDate()
    fun onDay(day: LocalDate) = games.filter { it.day == day }
    fun live() = games.filter { !now.isBefore(it.start) && now.isBefore(it.start.plusMinutes(LIVE_MINUTES)) }
    val parts = path.trim('/').split('/').filter { it.isNotEmpty() }

    data.optJSONObject("extras")?.opt(path)?.let { return send(ex, 200, it) }
    when {
        path == "/jogos" -> send(ex, 200, list(games))
        path == "/jogos-hoje" -> send(ex, 200, list(onDay(today)))
        path == "/jogos-amanha" -> send(ex, 200, list(onDay(today.plusDays(1))))
        path == "/ao-vivo" -> send(ex, 200, list(live()))
        path == "/campeonatos" -> {
            val leagues = JSONArray()
            games.groupBy { it.slug }.forEach { (slug, inLeague) ->
                leagues.put(JSONObject().put("nome", inLeague.first().json.optString("liga")).put("slug", slug).put("total", inLeague.size))
            }
            send(ex, 200, JSONObject().put("campeonatos", leagues))
        }
        parts.firstOrNull() == "campeonatos" && parts.size in 2..3 -> {
            val inLeague = games.filter { it.slug == parts[1] }
            when (parts.getOrNull(2)) {
                null -> send(ex, 200, list(inLeague))
                "hoje" -> send(ex, 200, list(inLeague.filter { it.day == today }))
                "amanha" -> send(ex, 200, list(inLeague.filter { it.day == today.plusDays(1) }))
                else -> send(ex, 404, JSONObject().put("erro", "rota desconhecida"))
            }
        }
        parts.size == 2 && parts[0] in setOf("classificacao", "classification") -> {
            val table = data.optJSONObject("standings")?.optJSONArray(parts[1])
            if (table == null) send(ex, 404, JSONObject().put("erro", "campeonato sem tabela"))
            else send(ex, 200, JSONObject().put("campeonato", parts[1]).put("classificacao", table))
        }
        else -> send(ex, 404, JSONObject().put("erro", "rota desconhecida"))
    }
}

private class Game(val json: JSONObject, val slug: String, val start: ZonedDateTime) {
    val day: LocalDate get() = start.toLocalDate()
}

// Each game gets data, hora and start_at_ms from "dia" (days from today) + "hora", or from
// "inicio_min" (minutes from now). The game's other keys are passed on as they are.
private fun games(data: JSONObject, now: ZonedDateTime): List<Game> {
    val array = data.optJSONArray("games") ?: return emptyList()
    return (0 until array.length()).map { i ->
        val src = array.getJSONObject(i)
        val start = if (src.has("inicio_min")) {
            now.plusMinutes(src.getLong("inicio_min")).withSecond(0).withNano(0)
        } else {
            ZonedDateTime.of(now.toLocalDate().plusDays(src.optLong("dia")), LocalTime.parse(src.getString("hora")), zone)
        }
        val out = JSONObject(src.toString())
        out.remove("dia"); out.remove("inicio_min"); out.remove("slug")
        out.put("data", start.format(dateFmt)).put("hora", start.format(hourFmt)).put("start_at_ms", start.toInstant().toEpochMilli())
        Game(out, src.getString("slug"), start)
    }.sortedBy { it.start }
}

private fun list(games: List<Game>): JSONObject = JSONObject().put("jogos", JSONArray(games.map { it.json }))
