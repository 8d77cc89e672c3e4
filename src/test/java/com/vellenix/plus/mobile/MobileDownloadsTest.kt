package com.vellenix.plus.mobile

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import android.view.View
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Download de um filme pelo botão do detalhe: o diálogo do MediaDownloadHelper entrega o pedido ao
 * DownloadManager do sistema (aqui a sombra do Robolectric, que só o registra), o DownloadTracker
 * guarda o registro e a tela de downloads, que o app abre em seguida, o lista.
 */
@RunWith(RobolectricTestRunner::class)
class MobileDownloadsTest {
    @get:Rule val iptv = MobileSession.StandIn()
    private val dns = iptv.dns
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun filmeBaixadoPeloDetalheApareceNosDownloads() {
        MobileSession.save(app, dns, cachePronto = true)
        val url = "$dns/movie/teste/teste123/201.mp4"
        IPTVDb(app).writableDatabase.insert("movies", null, ContentValues().apply {
            put("name", "Fuga no Deserto"); put("logo", ""); put("url", url); put("category", "Ação")
            put("category_id", "10"); put("stream_id", 201)
        })

        val detalhe = Robolectric.buildActivity(MovieDetailsActivity::class.java,
            Intent(app, MovieDetailsActivity::class.java).putExtra("title", "Fuga no Deserto").putExtra("url", url)).setup().get()
        // Os ids do DownloadManager do aparelho começam em 1; os da sombra em 0, que a tela trata
        // como "sem download": um pedido anterior ocupa o 0.
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        app.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(android.net.Uri.parse("$dns/outro.mp4")))
        detalhe.findViewById<View>(R.id.mobile_btnDownload).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialogo = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialogo.window!!.decorView).contains("Fuga no Deserto"))
        dialogo.findViewById<View>(R.id.mobile_btnStartDownload).performClick()

        assertEquals(2, manager.requestCount)
        val registro = DownloadTracker.list(app).single()
        assertEquals("Fuga no Deserto.mp4", registro.fileName)
        val pedido = shadowOf(manager.getRequest(registro.downloadId))
        assertEquals(url, pedido.uri.toString())
        // O sistema põe o pedido na fila.
        pedido.status = DownloadManager.STATUS_PENDING

        val abrir = shadowOf(app).nextStartedActivity
        assertEquals(DownloadsActivity::class.java.name, abrir.component?.className)
        val lista = Robolectric.buildActivity(DownloadsActivity::class.java, abrir).setup().get()
        val mostrados = texts(lista.window.decorView)
        assertTrue(mostrados.toString(), mostrados.containsAll(listOf("Fuga no Deserto", "Fuga no Deserto.mp4", "Na fila")))
    }
}
