package com.vellenix.plus

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.vellenix.plus.mobile.MovieDetailsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Links thefulltv://open/... e ações da launcher (o bloco do Watch Next fica no LauncherIntegrationTest).
@RunWith(RobolectricTestRunner::class)
class TvDeepLinkTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @get:Rule
    val standIn = TvCatalogo.StandIn()

    private fun link(caminho: String) = Intent(Intent.ACTION_VIEW, Uri.parse("thefulltv://open/$caminho"))
        .setClass(app, LauncherDeepLinkActivity::class.java)

    /** Abre o link e devolve a tela que ele pediu (ou null), conferindo que o link se fecha. */
    private fun abrir(intent: Intent): Intent? {
        val link = Robolectric.buildActivity(LauncherDeepLinkActivity::class.java, intent).create().get()
        TvCatalogo.esperar(app) { link.isFinishing }
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun comSessaoCadaCaminhoAbreASuaTela() {
        val dns = standIn.dns
        TvCatalogo.logadaComCatalogo(app, dns)

        val home = abrir(link("home"))!!
        assertEquals(HomeActivity::class.java.name, home.component?.className)
        assertEquals("home", home.getStringExtra("start_section"))

        val filme = abrir(link("filme?titulo=Fuga%20no%20Deserto&poster=http://127.0.0.1/p.jpg"))!!
        assertEquals(MovieDetailsActivity::class.java.name, filme.component?.className)
        assertEquals("Fuga no Deserto", filme.getStringExtra("title"))
        assertEquals("http://127.0.0.1/p.jpg", filme.getStringExtra("poster"))
        // O Play dos detalhes toca a URL do filme no catálogo da TV, como a grade de filmes passa.
        assertEquals("$dns/movie/teste/teste123/201.mp4", filme.getStringExtra("url"))

        val serie = abrir(link("serie?nome=Vale%20das%20Sombras"))!!
        assertEquals(SeriesDetailsActivity::class.java.name, serie.component?.className)
        assertEquals("Vale das Sombras", serie.getStringExtra("serie"))

        // Canal pelo nome: achado no catálogo baixado, abre o player com a URL do banco.
        val canal = abrir(link("canal?canal=Esporte%20Extra"))!!
        assertEquals(PlayerActivityTv::class.java.name, canal.component?.className)
        assertEquals("$dns/live/teste/teste123/103.ts", canal.getStringExtra("url"))
        assertEquals("Esporte Extra", canal.getStringExtra("canal_nome"))
        assertEquals(103, canal.getIntExtra("canal_stream_id", 0))
        // Canal que o catálogo não tem: avisa e não abre player.
        assertNull(abrir(link("canal?canal=Canal%20Que%20Nao%20Existe")))
        assertEquals("Canal não encontrado no app-TV", ShadowToast.getTextOfLatestToast())

        // Ação de tocar canal com URL direta: vai ao player sem consultar o banco.
        val direto = abrir(Intent(LauncherDeepLinkActivity.ACTION_PLAY_CHANNEL).setClass(app, LauncherDeepLinkActivity::class.java)
            .putExtra("canal_nome", "Mundo Kids").putExtra("url", "$dns/live/teste/teste123/104.ts"))!!
        assertEquals(PlayerActivityTv::class.java.name, direto.component?.className)
        assertEquals(arrayListOf("$dns/live/teste/teste123/104.ts"), direto.getStringArrayListExtra("play_list_urls"))

        val filmeAcao = abrir(Intent(LauncherDeepLinkActivity.ACTION_OPEN_MOVIE_DETAILS).setClass(app, LauncherDeepLinkActivity::class.java)
            .putExtra("title", "Rota de Risco").putExtra("movie_id", "202"))!!
        assertEquals(MovieDetailsActivity::class.java.name, filmeAcao.component?.className)
        assertEquals("Rota de Risco", filmeAcao.getStringExtra("title"))
        assertEquals("202", filmeAcao.getStringExtra("movie_id"))
        assertEquals("$dns/movie/teste/teste123/202.mkv", filmeAcao.getStringExtra("url"))

        assertNull(abrir(link("desconhecido")))
    }

    @Test
    fun semSessaoVaiParaOLogin() {
        val login = abrir(link("canal?canal=Esporte%20Extra"))!!
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.getBooleanExtra("launcher_login_required", false))

        val pedido = abrir(Intent(LauncherDeepLinkActivity.ACTION_OPEN_LOGIN).setClass(app, LauncherDeepLinkActivity::class.java)
            .putExtra("login_message", "Entre para continuar"))!!
        assertEquals(LoginActivity::class.java.name, pedido.component?.className)
        assertEquals("Entre para continuar", pedido.getStringExtra("login_message"))
    }
}
