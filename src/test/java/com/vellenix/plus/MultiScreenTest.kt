package com.vellenix.plus

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

// Multitelas da TV: cada tela com o seu canal, escolhido por categoria -> canal, e o seu player.
@RunWith(RobolectricTestRunner::class)
class MultiScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val tv = TvCatalogo.Logada()

    private fun url(id: Int) = "${tv.dns}/live/teste/teste123/$id.ts"

    /** Espera um diálogo novo e toca no item com o texto dado. */
    private fun escolher(anterior: AlertDialog?, texto: String): AlertDialog {
        TvCatalogo.esperar(app) { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== anterior && it.isShowing } }
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        val itens = shadowOf(dialogo).items.map { it.toString() }
        shadowOf(dialogo).clickOnItem(itens.indexOf(texto))
        return dialogo
    }

    private fun escolherCanal(tela: View, categoria: String, canal: String) {
        val antes = ShadowAlertDialog.getLatestAlertDialog()
        tela.performClick()
        escolher(escolher(antes, categoria), canal)
    }

    private fun players(telas: FrameLayout) = (0 until telas.childCount).map {
        ((telas.getChildAt(it) as ViewGroup).getChildAt(0) as PlayerView).player
    }

    private fun urls(telas: FrameLayout): List<String> =
        players(telas).map { it?.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty() }

    @Test
    fun cadaTelaTocaOSeuCanal() {
        // Do player do canal ao vivo, o botão Multitela abre as telas com esse canal na primeira.
        val player = Robolectric.buildActivity(PlayerActivityTv::class.java,
            Intent(app, PlayerActivityTv::class.java).putExtra("url", url(101)).putExtra("canal_nome", "Canal Notícias 24h")).setup().get()
        player.findViewById<View>(R.id.btnMultiScreen).performClick()
        val paraMulti = shadowOf(app).nextStartedActivity
        assertEquals("Canal Notícias 24h", paraMulti.getStringExtra(MultiScreenActivity.EXTRA_NAME))
        val multi = Robolectric.buildActivity(MultiScreenActivity::class.java, paraMulti).setup().get()
        val raiz = multi.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as FrameLayout
        val conteudo = raiz.getChildAt(2) as LinearLayout
        val telas = conteudo.getChildAt(1) as FrameLayout
        assertEquals(2, telas.childCount)

        escolherCanal(telas.getChildAt(1), "Esportes", "Esporte Total")
        assertEquals(listOf(url(101), url(102)), urls(telas))

        // Quatro telas: as duas escolhidas voltam a tocar e as novas recebem os seus canais.
        val cabecalho = conteudo.getChildAt(0) as LinearLayout
        (0 until cabecalho.childCount).map { cabecalho.getChildAt(it) }.first { it.contentDescription == "4 telas" }.performClick()
        assertEquals(4, telas.childCount)
        escolherCanal(telas.getChildAt(2), "Todos", "Mundo Kids")
        escolherCanal(telas.getChildAt(3), "Esportes", "Esporte Extra")
        assertEquals(listOf(url(101), url(102), url(104), url(103)), urls(telas))
        // Só a última tela escolhida fica com som.
        assertEquals(listOf(0f, 0f, 0f, 1f), players(telas).map { it?.volume })
    }
}
