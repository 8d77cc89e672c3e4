/*
 * Checks the mobile sports screen against a local sports stub server, started for each test
 * instance and stopped in @After. The test saves a ready session, points AppGeneralConfig at the
 * stub's port with a token, and clears SportsRepository's cache. It then opens SportsActivity and
 * waits for the subtitle count. Rows are read by binding each adapter position into a new holder
 * and joining the home and away team texts.
 */
package com.vellenix.plus.mobile

import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import com.vellenix.plus.AppGeneralConfig
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.settle
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Esportes do celular: a agenda de jogos vem da API de esportes substituta (stubs/servers/sports). */
@RunWith(RobolectricTestRunner::class)
class MobileSportsTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val offline = MobileSession.Offline()
    /**
     * The server is started with port 0, and the port it is bound to is read back from
     * server.address when the API URL is built.
     */
    private val server: HttpServer = com.vellenix.plus.stubs.sports.start(0, File("stubs/servers/sports/sports.json"))

    @After
    fun stop() = server.stop(0)

    @Test
    fun jogosDeHojeVemDaApiDeEsportes() {
        MobileSession.save(app, "http://127.0.0.1:1", cachePronto = true)
        // O que o general_config do painel deixa; o token é o do arquivo de dados.
        AppGeneralConfig.applyPayload(app, org.json.JSONObject()
            .put("sports_api_url", "http://127.0.0.1:${server.address.port}")
            .put("sports_api_token", "teste-esportes"))
        // This is cleared before the activity is built, so a schedule kept from another test in
        // the same process cannot stand in for this one.
        SportsRepository.clearCache()

        val tela = Robolectric.buildActivity(SportsActivity::class.java).setup().get()
        val subtitulo = tela.findViewById<TextView>(R.id.mobile_txtSportsSubtitle)
        // A step of 0 runs only what is already due without moving the main looper clock; each
        // turn still sleeps 50 ms while the background fetch runs.
        settle("jogos disponíveis", 0) { subtitulo.text.endsWith("jogos disponíveis") }

        val adapter = tela.findViewById<RecyclerView>(R.id.mobile_recyclerSports).adapter as SportsMatchAdapter
        val jogos = (0 until adapter.itemCount).map { i ->
            val holder = adapter.onCreateViewHolder(FrameLayout(tela), 0)
            adapter.onBindViewHolder(holder, i)
            val v = holder.itemView
            "${v.findViewById<TextView>(R.id.mobile_txtCasa).text} x ${v.findViewById<TextView>(R.id.mobile_txtFora).text}"
        }
        // The number in the subtitle must equal the adapter's item count, not just end with the
        // phrase the wait looked for.
        assertEquals("${jogos.size} jogos disponíveis", subtitulo.text.toString())
        assertTrue(jogos.toString(), jogos.containsAll(listOf(
            "Flamengo x Palmeiras", "Corinthians x São Paulo", "Arsenal x Chelsea", "Liverpool x Everton")))
        // O Brasileirão vem antes das outras ligas.
        assertEquals("Flamengo x Palmeiras", jogos.first())
    }
}
