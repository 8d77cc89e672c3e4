package com.vellenix.plus

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.vellenix.plus.mobile.MobileSession
import com.vellenix.plus.stubs.iptv.start
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.ProxySelector
import java.time.Duration

/**
 * Faz o papel do sistema para as telas da TV: roda o looper principal e executa os serviços de
 * catálogo que o app pede (M3UCacheService -> M3UIndexForegroundService) até a condição valer.
 * Também sobe o stand-in IPTV e deixa a TV logada com o catálogo baixado.
 */
object TvCatalogo {
    /**
     * Regra: o stand-in IPTV, que sobe na primeira vez que o teste pede o [dns] e para no fim.
     * Com itens, serve uma cópia do catálogo com eles a mais: pares (lista do JSON, item em JSON).
     */
    open class StandIn(private vararg val itens: Pair<String, String>) : ExternalResource() {
        private var server: HttpServer? = null

        /** Endereço do stand-in, como o login o guarda. */
        val dns: String
            get() = "http://127.0.0.1:${(server ?: start(0, catalogo()).also { server = it }).address.port}"

        private fun catalogo(): File {
            val original = File("stubs/servers/iptv/catalog.json")
            if (itens.isEmpty()) return original
            val json = JsonParser.parseString(original.readText()).asJsonObject
            for ((lista, item) in itens) json.getAsJsonArray(lista).add(JsonParser.parseString(item))
            return File.createTempFile("catalog", ".json").apply { deleteOnExit(); writeText(json.toString()) }
        }

        override fun after() { server?.stop(0) }
    }

    /**
     * Regra: a TV logada com catálogo (o [StandIn] no ar, sessão salva e catálogo baixado) em cada
     * teste. Com [semRede], só esta máquina responde: o que a tela pede por conta própria a fora
     * (o TMDB dos detalhes) falha como sem rede.
     */
    class Logada(vararg itens: Pair<String, String>, private val semRede: Boolean = false) : StandIn(*itens) {
        private var proxies: ProxySelector? = null

        override fun before() {
            if (semRede) proxies = MobileSession.keepOffline()
            // O lado TV do app (as telas do celular que a TV abre gravam no banco da TV).
            DeviceExperienceManager.saveMode(RuntimeEnvironment.getApplication(), DeviceExperienceManager.MODE_TV)
            logadaComCatalogo(RuntimeEnvironment.getApplication(), dns)
        }

        override fun after() {
            super.after()
            if (semRede) ProxySelector.setDefault(proxies)
        }
    }

    /** O que um login bem-sucedido da TV deixa: preferências, banco do usuário e sessão. */
    fun salvarSessao(app: Application, dns: String) {
        app.getSharedPreferences("iptv", 0).edit().putString("host", dns).putString("user", "teste").putString("pass", "teste123").commit()
        UserDB.getInstance(app).salvar("", dns, "teste", "teste123", "", "", "")
        AuthSessionManager.saveSession(app, dns, "teste", "teste123")
    }

    /** TV logada com catálogo: sessão no stand-in em [dns] salva e catálogo baixado até o fim. */
    fun logadaComCatalogo(app: Application, dns: String) {
        salvarSessao(app, dns)
        M3UCacheService.requestStart(app, force = true)
        esperar(app) { app.getSharedPreferences("iptv", 0).let { it.getBoolean("cache_pronto", false) && it.getString("download_phase", "") == "done" } }
    }

    fun esperar(app: Application, segundos: Long = 40, condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + segundos * 1000
        var antes = System.currentTimeMillis()
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            rodarServicos(app)
            // O relógio do looper anda junto com o real (os tempos limite do app valem como na TV).
            Thread.sleep(50)
            val agora = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(agora - antes))
            antes = agora
        }
    }

    /** Deixa a tela correr por um tempo, como um usuário que espera antes de agir. */
    fun pausa(app: Application, ms: Long) {
        val fim = System.currentTimeMillis() + ms
        esperar(app) { System.currentTimeMillis() >= fim }
    }

    private fun rodarServicos(app: Application) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                M3UCacheService::class.java.name ->
                    Robolectric.buildService(M3UCacheService::class.java, intent).create().startCommand(0, 1)
                M3UIndexForegroundService::class.java.name ->
                    Robolectric.buildService(M3UIndexForegroundService::class.java, intent).create().startCommand(0, 1)
            }
        }
    }

    /** Próxima tela pedida ao sistema (sem consumir). */
    fun proximaTela(app: Application): String? = shadowOf(app).peekNextStartedActivity()?.component?.className

    /** Espera o app pedir a próxima tela e devolve o nome dela (sem consumir). */
    fun esperarTela(app: Application, segundos: Long = 40): String? {
        esperar(app, segundos) { proximaTela(app) != null }
        return proximaTela(app)
    }

    /** Da home da TV, toca no botão dado e devolve a tela [T] que ele abre. */
    inline fun <reified T : Activity> pelaHome(app: Application, botao: Int): T {
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(app, HomeActivity::class.java).putExtra("start_section", "home")).setup().get()
        shadowOf(app).clearNextStartedActivities()
        home.findViewById<View>(botao).performClick()
        val proxima = shadowOf(app).nextStartedActivity
        check(proxima?.component?.className == T::class.java.name) { "a home abriu ${proxima?.component?.className}" }
        return Robolectric.buildActivity(T::class.java, proxima).setup().get()
    }

    /** O FileProvider guarda as pastas do app da primeira vez; cada teste tem as suas. */
    fun novasPastasDoFileProvider() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    fun contar(app: Application, tabela: String): Int =
        IPTVDb.getInstance(app).readableDatabase.rawQuery("SELECT COUNT(*) FROM $tabela", null).use { it.moveToFirst(); it.getInt(0) }
}
