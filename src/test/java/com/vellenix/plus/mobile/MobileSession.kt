package com.vellenix.plus.mobile

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.vellenix.plus.AuthSessionManager
import com.vellenix.plus.stubs.iptv.start
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.time.Duration
import org.json.JSONArray
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What a successful mobile login (LoginActivity.salvarSessaoEProsseguir) leaves, pointed at the
 * IPTV stand-in: the user.db row, the session, and the iptv prefs the splash and the catalogue
 * service read, over an empty catalogue.
 */
object MobileSession {
    fun save(context: Context, dns: String, cachePronto: Boolean = false) {
        // The mobile database helper lives for the whole run: start from an empty catalogue.
        IPTVRepo(context).apagarTudo()
        for (table in listOf("live", "movie", "series")) IPTVDb(context).writableDatabase.execSQL("DELETE FROM ${table}_category_counts")
        UserDB(context).salvar("aa:bb:cc:dd:ee:ff", dns, "teste", "teste123", "2099-12-31", "Cliente Teste", "")
        AuthSessionManager.saveSession(context, dns, "teste", "teste123")
        PanelSessionState.markAuthenticated(context, "")
        val namespace = CatalogCachePolicy.namespace(dns, "teste", "teste123")
        for (name in listOf("", "iptv")) {
            context.mobileSharedPreferences(name, Context.MODE_PRIVATE).edit()
                .putString("host", dns)
                .putString("user", "teste")
                .putString("pass", "teste123")
                .putString("dns_list", JSONArray(listOf(dns)).toString())
                .putString("active_server_namespace", namespace)
                .putLong("server_generation", 1L)
                .putBoolean("cache_pronto", cachePronto)
                .putBoolean("arquivos_prontos", cachePronto)
                .putBoolean("download_running", false)
                .putString("download_phase", if (cachePronto) "done" else "waiting_splash")
                .putInt("download_percent", if (cachePronto) 100 else 0)
                .putString("download_error", "")
                .putBoolean("force_reload_home", true)
                .commit()
        }
    }

    /**
     * The home asks fixed outside hosts (TMDB) by itself: every host but this machine is sent to a
     * closed local port, so those calls fail here as they would offline. Returns the selector to
     * put back afterwards.
     */
    fun keepOffline(): ProxySelector? {
        val previous = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI): List<Proxy> =
                if (uri.host == "127.0.0.1" || uri.host == "localhost") listOf(Proxy.NO_PROXY)
                else listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 1)))

            override fun connectFailed(uri: URI, sa: SocketAddress, ioe: IOException) {}
        })
        return previous
    }

    /**
     * Runs what is due on the main looper, moving its clock by [stepMs] a turn, while the
     * background threads post their results, until [until] holds; fails after [timeoutMs].
     */
    fun settle(what: String, stepMs: Long = 200, timeoutMs: Long = 15_000, until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!until()) {
            check(System.currentTimeMillis() < deadline) { "waiting: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(50)
        }
    }

    /** The next activity the app starts, waited for. */
    fun nextScreen(): Intent {
        var intent: Intent? = null
        settle("next screen") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { intent = it } != null }
        return intent!!
    }

    /** The texts of a view tree, in layout order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A test rule: the outside hosts are kept offline ([keepOffline]) during the test. */
    open class Offline : ExternalResource() {
        private var previous: ProxySelector? = null
        override fun before() { previous = keepOffline() }
        override fun after() = ProxySelector.setDefault(previous)
    }

    /** A test rule: the IPTV stand-in (stubs/servers/iptv) on a free port at [dns], outside hosts offline. */
    class StandIn : Offline() {
        val server: HttpServer = start(0, File("stubs/servers/iptv/catalog.json"))
        val dns = "http://127.0.0.1:${server.address.port}"
        override fun after() {
            server.stop(0)
            super.after()
        }
    }
}
