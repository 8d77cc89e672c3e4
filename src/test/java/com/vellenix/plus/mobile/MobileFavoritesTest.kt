package com.vellenix.plus.mobile

import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.GridView
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.settle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Favoritos: o coração do detalhe do filme grava o favorito, a tela de favoritos o lista, e tocar
 * nele abre o detalhe de novo, onde o mesmo coração o remove (a tela de favoritos não tem outro
 * meio de remover).
 */
@RunWith(RobolectricTestRunner::class)
class MobileFavoritesTest {
    @get:Rule val iptv = MobileSession.StandIn()
    private val dns = iptv.dns
    private val app = RuntimeEnvironment.getApplication()

    private fun coracao(intent: Intent): View =
        Robolectric.buildActivity(MovieDetailsActivity::class.java, intent).setup().get()
            .findViewById(R.id.mobile_btnFavHeart)

    @Test
    fun favoritoDoDetalheApareceNaListaESaiPeloMesmoCoracao() {
        MobileSession.save(app, dns, cachePronto = true)
        // O filme 201 do catálogo substituto, como o serviço do catálogo o grava.
        val url = "$dns/movie/teste/teste123/201.mp4"
        IPTVDb(app).writableDatabase.insert("movies", null, ContentValues().apply {
            put("name", "Fuga no Deserto"); put("logo", ""); put("url", url); put("category", "Ação")
            put("category_id", "10"); put("stream_id", 201)
        })

        val adicionar = coracao(Intent(app, MovieDetailsActivity::class.java).putExtra("title", "Fuga no Deserto"))
        adicionar.performClick()
        assertEquals("Remover dos favoritos", adicionar.contentDescription)

        val favoritos = Robolectric.buildActivity(FavoritesActivity::class.java).setup()
        val grid = favoritos.get().findViewById<GridView>(R.id.mobile_gridFavorites)
        settle("favorito na lista", 0) { grid.adapter.count == 1 }
        assertEquals("Fuga no Deserto", (grid.adapter.getItem(0) as FavoriteItem).nome)

        grid.adapter.getView(0, null, grid).performClick()
        val abrir = shadowOf(app).nextStartedActivity
        assertEquals(MovieDetailsActivity::class.java.name, abrir.component?.className)
        assertEquals(url, abrir.getStringExtra("url"))

        val remover = coracao(abrir)
        assertEquals("Remover dos favoritos", remover.contentDescription)
        remover.performClick()
        assertEquals("Adicionar aos favoritos", remover.contentDescription)

        // De volta à lista, ela recarrega sem o filme.
        favoritos.pause().resume()
        settle("lista sem o filme", 0) { grid.adapter.count == 0 }
    }
}
