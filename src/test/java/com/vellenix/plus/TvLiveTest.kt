package com.vellenix.plus

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Ao vivo da TV: categoria -> canal -> player com a URL do canal, agora/próximo e o lembrete agendado.
@RunWith(RobolectricTestRunner::class)
class TvLiveTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val tv = TvCatalogo.Logada()

    @After
    fun parar() {
        SharedPlayerManager.stopAndDetach()
        EpgManager.clearCache()
    }

    private fun urlNoPlayer(): String =
        SharedPlayerManager.getActivePlayer(app).currentMediaItem?.localConfiguration?.uri.toString()

    private fun linha(lista: ListView, pos: Int): View = lista.adapter.getView(pos, null, lista)

    @Test
    fun categoriaCanalPlayerEAgendamento() {
        val extra = "${tv.dns}/live/teste/teste123/103.ts"
        val tela = Robolectric.buildActivity(LiveActivity::class.java).setup()
        val live = tela.get()
        val categorias = live.findViewById<ListView>(R.id.listCategorias)
        val canais = live.findViewById<ListView>(R.id.listChannels)
        TvCatalogo.esperar(app) { live.categoriasListaUI.contains("Esportes") }
        categorias.performItemClick(null, live.categoriasListaUI.indexOf("Esportes"), 0)
        TvCatalogo.esperar(app) { canais.adapter.count == 2 && (canais.adapter.getItem(1) as LiveItem).url == extra }
        assertEquals("Esportes", live.findViewById<TextView>(R.id.txtCurrentCategory).text.toString())

        // Primeiro clique: toca na prévia e mostra agora/próximo.
        linha(canais, 1).findViewById<View>(R.id.borderContainer).performClick()
        assertEquals(extra, urlNoPlayer())
        // O painel do mini player (as linhas da lista têm o seu próprio txtEpgNow).
        val painel = live.findViewById<View>(R.id.txtCanal).parent as ViewGroup
        TvCatalogo.esperar(app) { painel.findViewById<TextView>(R.id.txtEpgNow).text.toString() == "Vôlei" }
        assertEquals("A seguir: Basquete", painel.findViewById<TextView>(R.id.txtEpgNext).text.toString())

        // Saindo para o início do aparelho a prévia para; de volta, o mesmo canal toca de novo.
        tela.pause()
        assertEquals(false, SharedPlayerManager.getActivePlayer(app).playWhenReady)
        tela.resume()
        assertEquals(extra, urlNoPlayer())
        assertTrue(SharedPlayerManager.getActivePlayer(app).playWhenReady)

        // Clique longo: tela cheia no canal que já toca.
        linha(canais, 1).findViewById<View>(R.id.borderContainer).performLongClick()
        val cheia = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivityTv::class.java.name, cheia.component?.className)
        assertEquals(extra, cheia.getStringExtra("url"))
        val player = Robolectric.buildActivity(PlayerActivityTv::class.java, cheia).setup().get()
        assertEquals("Esporte Extra", player.findViewById<TextView>(R.id.txtPlayerTitle).text.toString())
        assertEquals(103, SharedPlayerManager.getCurrentEntry()?.streamId)
        player.finish()

        // MENU no canal abre o guia; agendar "Basquete" arma o alarme, que abre o player do canal.
        canais.setSelection(1)
        canais.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        TvCatalogo.esperar(app) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val guia = ShadowAlertDialog.getLatestAlertDialog()
        val lista = shadowOf(guia).view as ListView
        val basquete = (0 until lista.adapter.count).first { (lista.adapter.getItem(it) as EPGItem).title == "Basquete" }
        linha(lista, basquete).performClick()
        val alarmes = shadowOf(live.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val doAgendamento = { alarmes.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.component?.className == EPGAlarmReceiver::class.java.name } }
        TvCatalogo.esperar(app) { doAgendamento() != null }
        val alarme = doAgendamento()!!
        assertEquals((lista.adapter.getItem(basquete) as EPGItem).startTime, alarme.triggerAtTime)

        // O alarme toca depois (não é um toque repetido no mesmo canal) e nada está carregado; grava
        // o que o player prepara (o stand-in não entrega vídeo, e a recuperação de erro troca a URL).
        TvCatalogo.pausa(app, 500)
        SharedPlayerManager.stopAndDetach()
        SharedPlayerManager.getActivePlayer(app).clearMediaItems()
        val preparadas = ArrayList<String>()
        SharedPlayerManager.getActivePlayer(app).addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                mediaItem?.localConfiguration?.uri?.let { preparadas += it.toString() }
            }
        })
        alarme.operation!!.send()
        TvCatalogo.esperarTela(app)
        val aberta = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivityTv::class.java.name, aberta.component?.className)
        assertEquals(extra, aberta.getStringExtra("url"))
        assertTrue(aberta.getBooleanExtra("from_epg_schedule", false))
        assertEquals(extra, preparadas.firstOrNull())
        // O agendamento sai da lista de pendentes (marcado como executado).
        TvCatalogo.esperar(app) { IPTVRepo(app).listarAgendamentosEPG().isEmpty() }
    }
}
