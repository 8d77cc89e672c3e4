/*
 * Exercises the TV football screens against a local sports API server. Before each test the server
 * starts from sports.json, and AppGeneralConfig.applyPayload points the app at its port with the
 * data file's token; after each test the server stops. Helpers poll with the main looper drained,
 * read rows from the ClassificacaoAdapter, flatten view trees, and click dialog buttons by text.
 * The tests cover today's games, the route tags on home cards, opening a game's channel, standings
 * order, and saving a favourite team.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Futebol na TV (jobs 30 e 31) contra a API de esportes substituta (stubs/servers/sports).
@RunWith(RobolectricTestRunner::class)
class SportsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    @Before
    fun apontarApiDeEsportes() {
        // The URL below is built from server.address.port, not a fixed port.
        server = com.vellenix.plus.stubs.sports.start(0, File("stubs/servers/sports/sports.json"))
        // O que o general_config do painel deixa; o token é o do arquivo de dados.
        AppGeneralConfig.applyPayload(context, org.json.JSONObject()
            .put("sports_api_url", "http://127.0.0.1:${server.address.port}")
            .put("sports_api_token", "teste-esportes"))
    }

    @After
    fun parar() = server.stop(0)

    /**
     * Polls for up to 8 s, draining the main looper on every pass so that network callbacks posted
     * to it reach the UI.
     */
    private fun esperar(condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + 8_000
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun abrirTela() = Robolectric.buildActivity(ClassificacaoActivity::class.java).setup().get()

    private fun linhas(activity: ClassificacaoActivity): List<ClassificacaoAdapter.RowItem> {
        // Before the adapter is set, the cast yields null and an empty list is returned, so
        // waiting predicates keep polling instead of failing.
        val adapter = activity.findViewById<RecyclerView>(R.id.recyclerClassificacao).adapter as? ClassificacaoAdapter
            ?: return emptyList()
        // Positions where rowAt returns null are dropped.
        return (0 until adapter.itemCount).mapNotNull { adapter.rowAt(it) }
    }

    /**
     * Each game becomes "Home x Away", the form the assertions compare against.
     */
    private fun jogos(activity: ClassificacaoActivity) =
        linhas(activity).filterIsInstance<ClassificacaoAdapter.RowItem.Game>().map { "${it.item.timeCasa} x ${it.item.timeFora}" }

    /**
     * Depth-first, the view itself first, then every descendant.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun clicarNoDialogo(texto: String) {
        // The cast fails if the latest dialog is not an AlertDialog; first throws if no Button
        // carries exactly that text.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<Button>().first { it.text.toString() == texto }.performClick()
        // Idling after the click lets the dialog's handlers run, e.g. showing the next dialog.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun jogosDeHojeVemDaApi() {
        val activity = abrirTela()
        esperar { jogos(activity).isNotEmpty() }
        val hoje = jogos(activity)
        assertTrue(hoje.containsAll(listOf("Flamengo x Palmeiras", "Corinthians x São Paulo", "Arsenal x Chelsea")))
        // O jogo de amanhã fica de fora.
        assertTrue("Palmeiras x Santos" !in hoje)
    }

    @Test
    fun cardsDaHomeJuntamAoVivoHojeEAmanha() {
        // force = true skips the due check; the !! fails the test if no JSON comes back.
        val json = FootballCardsCacheSync.refreshHomeCardsIfDue(context, IPTVRepo(context), force = true)!!
        val jogos = org.json.JSONObject(json).getJSONArray("jogos")
        // Maps "Home x Away" to rota_origem, e.g. "Liverpool x Everton" to "ao_vivo".
        val rota = (0 until jogos.length()).map { jogos.getJSONObject(it) }
            .associate { "${it.getString("time_casa")} x ${it.getString("time_fora")}" to it.getString("rota_origem") }
        assertEquals("ao_vivo", rota["Liverpool x Everton"])
        assertEquals("amanha", rota["Palmeiras x Santos"])
        // Dos três jogos de hoje com hora fixa, no máximo um está ao vivo agora.
        val hoje = listOf("Arsenal x Chelsea", "Flamengo x Palmeiras", "Corinthians x São Paulo")
        // Which fixed-time game is live depends on the clock, so only "hoje or ao_vivo, with at
        // least two hoje" holds at any run time.
        assertTrue(hoje.all { rota[it] in setOf("hoje", "ao_vivo") } && hoje.count { rota[it] == "hoje" } >= 2)
    }

    @Test
    fun tocarNoJogoAbreOCanalDoCatalogo() {
        // A catalogue row in Esportes; the player URL asserted at the end is this row's url.
        IPTVDb.getInstance(context).writableDatabase.insert("live", null, ContentValues().apply {
            put("name", "ESPN HD"); put("logo", ""); put("url", "http://127.0.0.1/live/teste/teste123/101.ts"); put("category", "Esportes")
        })
        val activity = abrirTela()
        esperar { jogos(activity).isNotEmpty() }
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerClassificacao)
        // Rows and bound views update separately, so the wait is on a visible "Flamengo" text
        // before a card is picked.
        esperar { views(recycler).any { it is TextView && it.text.toString() == "Flamengo" } }
        val card = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { c -> views(c).any { it is TextView && it.text.toString() == "Flamengo" } }
        card.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Two dialogs in order: the game's actions, then the channel list.
        clicarNoDialogo("▶ Assistir")
        clicarNoDialogo("ESPN")

        val app = shadowOf(context)
        // peek leaves the intent queued; nextStartedActivity below removes it.
        esperar { app.peekNextStartedActivity() != null }
        val intent = app.nextStartedActivity
        assertEquals("com.vellenix.plus.PlayerActivityTv", intent.component?.className)
        assertEquals("http://127.0.0.1/live/teste/teste123/101.ts", intent.getStringExtra("url"))
    }

    @Test
    fun tabelaOrdenadaPelaPosicao() {
        val activity = abrirTela()
        // The Brasileirão button switches the list to standings.
        activity.findViewById<Button>(R.id.btnBrasileirao).performClick()
        esperar { linhas(activity).any { it is ClassificacaoAdapter.RowItem.Standing } }
        val tabela = linhas(activity).filterIsInstance<ClassificacaoAdapter.RowItem.Standing>().map { it.item.posicao to it.item.time }
        // Rows must come in position order 1 to 5.
        assertEquals(listOf("1" to "Flamengo", "2" to "Palmeiras", "3" to "Corinthians", "4" to "São Paulo", "5" to "Santos"), tabela)
    }

    @Test
    fun timeFavoritoFicaMarcado() {
        // Opened from the home screen through TvCatalogo.pelaHome and btnClassificacao, not built
        // directly.
        val activity = TvCatalogo.pelaHome<ClassificacaoActivity>(context, R.id.btnClassificacao)
        activity.findViewById<Button>(R.id.btnBrasileirao).performClick()
        esperar { linhas(activity).any { it is ClassificacaoAdapter.RowItem.Standing } }
        activity.findViewById<Button>(R.id.btnTimeFavorito).performClick()
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }

        // Picking a team leaves the dialog open and updates its texts, so the same latest dialog
        // is read right after.
        clicarNoDialogo("Palmeiras")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val textos = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(textos.contains("Time favorito: Palmeiras") && textos.contains("✓ Palmeiras"))

        clicarNoDialogo("Salvar")
        // Saving persists the choice, which FootballGameSettings reads back.
        assertEquals("Palmeiras", FootballGameSettings.timeFavorito(context))
        // A tabela recarrega com o favorito marcado.
        esperar { linhas(activity).any { it is ClassificacaoAdapter.RowItem.Standing && it.item.time == "★ Palmeiras" } }
    }
}
