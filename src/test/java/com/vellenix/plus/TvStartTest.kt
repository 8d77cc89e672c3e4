/*
 * Runs the TV start flow against the rule's catalogue address. Without a saved session, the splash
 * goes to login and finishes. With a saved session, it downloads the catalogue, showing progress,
 * then starts the launcher bridge, which opens the home.
 */
package com.vellenix.plus

import android.app.Application
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Início da TV: splash -> login ou catálogo -> home.
@RunWith(RobolectricTestRunner::class)
class TvStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val standIn = TvCatalogo.StandIn()

    @Test
    fun semSessaoVaiParaOLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(LoginActivity::class.java.name, TvCatalogo.esperarTela(app))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun comSessaoBaixaOCatalogoEAbreAHome() {
        // O que um login bem-sucedido deixa.
        TvCatalogo.salvarSessao(app, standIn.dns)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // A linked set keeps each distinct splash text once, in the order seen, so the progress
        // messages shown between polls can be checked afterwards.
        val textos = linkedSetOf<String>()
        TvCatalogo.esperar(app) {
            textos += splash.findViewById<TextView>(R.id.splashTxt).text.toString()
            TvCatalogo.proximaTela(app) != null
        }
        assertTrue(textos.toString(), textos.any { Regex("Carregando .+ \\d+%").matches(it) })
        assertEquals(VxLauncherBridgeActivity::class.java.name, TvCatalogo.proximaTela(app))
        // 100% a splash mostra como "✓ Pronto".
        assertEquals("✓ Pronto", splash.findViewById<TextView>(R.id.splashTxt).text.toString())
        // The counts show the download stored 3 movies and 4 live channels before the next screen
        // was started.
        assertEquals(3, TvCatalogo.contar(app, "movies"))
        assertEquals(4, TvCatalogo.contar(app, "live"))

        // A ponte, com a sessão salva, segue para a home.
        val ponte = shadowOf(app).nextStartedActivity
        // The bridge is built from the very intent the splash started, so it sees the same extras.
        Robolectric.buildActivity(VxLauncherBridgeActivity::class.java, ponte).setup()
        assertEquals(HomeActivity::class.java.name, TvCatalogo.esperarTela(app))
    }
}
