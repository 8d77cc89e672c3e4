package com.vellenix.plus

import android.app.Application
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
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

// Início da TV (issue 16, job 1): splash -> login ou catálogo -> home.
@RunWith(RobolectricTestRunner::class)
class TvStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var server: HttpServer? = null

    @After
    fun parar() { server?.stop(0) }

    @Test
    fun semSessaoVaiParaOLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TvCatalogo.esperar(app) { TvCatalogo.proximaTela(app) != null }
        assertEquals(LoginActivity::class.java.name, TvCatalogo.proximaTela(app))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun comSessaoBaixaOCatalogoEAbreAHome() {
        server = start(0, File("stubs/servers/iptv/catalog.json"))
        val dns = "http://127.0.0.1:${server!!.address.port}"
        // O que um login bem-sucedido deixa.
        app.getSharedPreferences("iptv", 0).edit().putString("host", dns).putString("user", "teste").putString("pass", "teste123").commit()
        UserDB.getInstance(app).salvar("", dns, "teste", "teste123", "", "", "")
        AuthSessionManager.saveSession(app, dns, "teste", "teste123")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val textos = linkedSetOf<String>()
        TvCatalogo.esperar(app) {
            textos += splash.findViewById<TextView>(R.id.splashTxt).text.toString()
            TvCatalogo.proximaTela(app) != null
        }
        assertTrue(textos.toString(), textos.any { Regex("Carregando .+ \\d+%").matches(it) })
        assertEquals(VxLauncherBridgeActivity::class.java.name, TvCatalogo.proximaTela(app))
        // 100% a splash mostra como "✓ Pronto".
        assertEquals("✓ Pronto", splash.findViewById<TextView>(R.id.splashTxt).text.toString())
        assertEquals(3, TvCatalogo.contar(app, "movies"))
        assertEquals(4, TvCatalogo.contar(app, "live"))

        // A ponte, com a sessão salva, segue para a home.
        val ponte = shadowOf(app).nextStartedActivity
        Robolectric.buildActivity(VxLauncherBridgeActivity::class.java, ponte).setup()
        TvCatalogo.esperar(app) { TvCatalogo.proximaTela(app) != null }
        assertEquals(HomeActivity::class.java.name, TvCatalogo.proximaTela(app))
    }
}
