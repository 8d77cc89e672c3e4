/*
 * Runs the catalogue download end to end against a local HTTP server fed from catalog.json. The
 * test stores a session and credentials, asks M3UCacheService to start, then runs each service the
 * app queued, in turn, and polls until its background work has ended. The repository counts are
 * then compared with counts taken from the same data file. Next the cached live file is cut short
 * and the index service is run again, to show that a failed parse keeps the earlier rows. A second
 * test checks that both XtreamUrlBuilder variants split an action string at '&'.
 */
package com.vellenix.plus

import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.vellenix.plus.stubs.iptv.loadCatalog
import com.vellenix.plus.stubs.iptv.start
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The catalogue download (M3UCacheService) and its index (M3UIndexForegroundService) into IPTVDb. */
@RunWith(RobolectricTestRunner::class)
class CatalogDownloadTest {
    /**
     * The same file feeds the server and the expected counts, so editing it changes both sides of
     * every count assertion.
     */
    private val dataFile = File("stubs/servers/iptv/catalog.json")
    private val server = start(0, dataFile)
    private val context: Application = RuntimeEnvironment.getApplication()

    @After
    fun parar() = server.stop(0)

    /** Runs the service the app last started with ServiceController and waits until its work is done. */
    private fun <T : Service> rodar(type: Class<T>, terminou: () -> Boolean) {
        // nextStartedService takes the oldest queued start intent, so calls must follow the order
        // in which the app started its services; an empty queue fails here with the message.
        val intent: Intent = shadowOf(context).nextStartedService ?: error("nenhum serviço iniciado")
        assertEquals(type.name, intent.component?.className)
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
        // The predicate is polled for up to 60 s; each pass drains the main looper so callbacks
        // posted from worker threads can run.
        val fim = System.currentTimeMillis() + 60_000
        while (!terminou()) {
            check(System.currentTimeMillis() < fim) { "tempo esgotado em ${type.simpleName}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // One last idle runs whatever was posted between the final check and the predicate turning
        // true.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun baixaCatalogoEIndexaNoBanco() {
        // O que o login deixa: a sessão e as credenciais ativas em prefs "iptv".
        val dns = "http://127.0.0.1:${server.address.port}"
        AuthSessionManager.saveSession(context, dns, "teste", "teste123")
        val prefs = context.getSharedPreferences("iptv", 0)
        prefs.edit()
            .putString("host", dns).putString("user", "teste").putString("pass", "teste123").commit()
        // The assertion expects requestStart to report true, i.e. the start was accepted.
        assertTrue(M3UCacheService.requestStart(context, force = true))

        // The cache work counts as done once no live thread named M3UCacheWorker remains; the
        // index service that the second call picks up must have been queued by then.
        rodar(M3UCacheService::class.java) { Thread.getAllStackTraces().keys.none { it.isAlive && it.name == "M3UCacheWorker" } }
        // The default of true keeps the loop waiting while the key is absent.
        rodar(M3UIndexForegroundService::class.java) { !prefs.getBoolean("download_running", true) }

        val catalog = loadCatalog(dataFile)
        val repo = IPTVRepo(context)
        assertEquals(catalog.live.size, repo.countLive())
        assertEquals(catalog.vod.size, repo.countMovies())
        assertEquals(catalog.series.size, repo.countSeries())
        val liveCats = catalog.liveCategories.associate { it.categoryId to it.categoryName }
        // Each live item's categoryId is mapped to its name before counting; for example, two
        // items with id "2" named "Esportes" give "Esportes" to 2. getValue throws if an item
        // names an unknown category.
        assertEquals(catalog.live.groupingBy { liveCats.getValue(it.categoryId) }.eachCount(), repo.getLiveCategoryCounts())
        assertTrue(prefs.getBoolean("cache_pronto", false))

        // Um arquivo de canais cortado no meio não troca os canais do banco por uma lista vazia.
        val canais = File(prefs.getString("cache_live_path", "")!!)
        canais.writeText(canais.readText().trimEnd().dropLast(1))
        // The flag is reset before the restart; otherwise the wait below would end at once on the
        // false left by the first run.
        prefs.edit().putBoolean("download_running", true).commit()
        context.startService(Intent(context, M3UIndexForegroundService::class.java))
        rodar(M3UIndexForegroundService::class.java) { !prefs.getBoolean("download_running", true) }
        assertEquals("index_exception", prefs.getString("download_error", ""))
        assertEquals(catalog.live.size, repo.countLive())
    }

    /** As ações de reserva levam o filtro depois de '&': ele vai ao servidor como parâmetro próprio. */
    @Test
    fun filtroDaAcaoViraParametro() {
        val esperado = "get_series" to mapOf("category_id" to "20")
        assertEquals(esperado, XtreamUrlBuilder.splitAction("get_series&category_id=20"))
        assertEquals(esperado, com.vellenix.plus.mobile.XtreamUrlBuilder.splitAction("get_series&category_id=20"))
    }
}
