package com.vellenix.plus.mobile

import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import com.vellenix.plus.R
import com.vellenix.plus.player.StreamUrlCompat
import com.vellenix.plus.mobile.MobileSession.settle
import com.vellenix.plus.mobile.MobileSession.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Live TV behind the gate: a category lists its channels, a channel plays in the preview with its
 * stand-in URL and shows the stand-in's short EPG; the fullscreen player gets the channel and
 * shows now/next. The fullscreen step is taken directly: the screen offers it only while the
 * preview is playing, and the stand-in's streams do not decode here.
 */
@RunWith(RobolectricTestRunner::class)
class MobileLiveTest {
    @get:Rule val iptv = MobileSession.StandIn()
    private val dns = iptv.dns
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = EpgManager.clearCache()

    private fun <T> campo(alvo: Any, nome: String): T =
        alvo.javaClass.getDeclaredField(nome).apply { isAccessible = true }.get(alvo) as T

    private fun uri(player: ExoPlayer) = player.currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun categoriaCanaisPreviewEpgETelaCheia() {
        MobileSession.save(app, dns, cachePronto = true)
        IPTVRepo.invalidateFastCache()
        EpgManager.clearCache()
        // The channels as the catalogue download stores them from the stand-in's playlist.
        val db = IPTVDb(app).writableDatabase
        listOf(
            listOf(101, "Canal Notícias 24h", "Notícias", "1"), listOf(102, "Esporte Total", "Esportes", "2"),
            listOf(103, "Esporte Extra", "Esportes", "2"), listOf(104, "Mundo Kids", "Infantil", "3")
        ).forEachIndexed { i, (id, nome, cat, catId) ->
            db.insert("live", null, ContentValues().apply {
                put("name", nome as String); put("logo", ""); put("category", cat as String); put("category_id", catId as String)
                put("url", "$dns/live/teste/teste123/$id.ts"); put("stream_id", id as Int); put("posicao", i)
            })
        }

        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        val categorias = live.findViewById<ListView>(R.id.mobile_listLeft)
        val canais = live.findViewById<ListView>(R.id.mobile_listRight)
        settle("categorias") { categorias.adapter.count == 5 }
        val esportes = (0 until categorias.adapter.count).first { categorias.adapter.getItem(it) == "Esportes" }
        categorias.performItemClick(null, esportes, 0)
        settle("canais de Esportes") {
            canais.adapter.count == 2 && (0 until 2).map { texts(canais.adapter.getView(it, null, canais)).joinToString("") } ==
                listOf("Esporte Total", "Esporte Extra")
        }

        // A tap on "Esporte Extra" plays it in the preview and asks the stand-in for its EPG.
        canais.adapter.getView(1, null, canais).performClick()
        // A channel URL is played at once as MPEG-TS, not first fetched as a playlist.
        val preview: ExoPlayer = campo(live, "player")
        assertEquals("$dns/live/teste/teste123/103.ts", uri(preview))
        assertEquals(MimeTypes.VIDEO_MP2T, preview.currentMediaItem?.localConfiguration?.mimeType)
        val agora = live.findViewById<TextView>(R.id.mobile_txtEpgAgora)
        settle("EPG do canal") { agora.text.toString() == "AGORA: Vôlei" }

        // The stand-in's stream does not decode: the preview tries the legacy path of the same
        // channel once (the stand-in serves it too), then takes its loader down.
        val legado = "$dns/teste/teste123/103.ts"
        settle("caminho legado") { uri(preview) == legado && preview.playerError != null }
        assertEquals(View.GONE, live.findViewById<View>(R.id.mobile_imgLoading).visibility)

        // The screen's own fullscreen step (a second tap while playing) sends on what it plays.
        LiveActivity::class.java.getDeclaredMethod(
            "abrirTelaCheia", String::class.java, String::class.java, Integer::class.java, String::class.java, Boolean::class.javaPrimitiveType
        ).apply { isAccessible = true }.invoke(live, null, null, null, null, false)
        val intent: Intent = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivityTv::class.java.name, intent.component?.className)
        assertEquals(legado, intent.getStringExtra("url"))
        assertEquals("Esporte Extra", intent.getStringExtra("nome"))
        assertEquals(103, intent.getIntExtra("stream_id", 0))
        assertFalse(intent.getBooleanExtra("reuse_live_player", true))

        val tela = Robolectric.buildActivity(PlayerActivityTv::class.java, intent).setup().get()
        val player: ExoPlayer = campo(tela, "player")
        assertEquals(legado, uri(player))
        val txtAgora = tela.findViewById<TextView>(R.id.mobile_txtAgora)
        settle("agora/próximo", 0) { txtAgora.text.toString() == "AGORA: Vôlei" }
        assertEquals("PROXIMO: Basquete", tela.findViewById<TextView>(R.id.mobile_txtProx).text.toString())

        // After two retries of the undecodable stream the screen says the channel is unavailable.
        settle("canal indisponível") { txtAgora.text.toString() == "AGORA: canal indisponivel no momento" }
        assertEquals(View.GONE, tela.findViewById<View>(R.id.mobile_imgLoading).visibility)
    }

    /** A stream's type is read from its query wherever the parameter stands. */
    @Test
    fun streamTypeFromAnyQueryParameter() {
        assertEquals(true, StreamUrlCompat.isHlsStreamUrl("http://h/play/7?token=abc&output=hls"))
        assertEquals(true, StreamUrlCompat.isMpegTsStreamUrl("http://h/play/7?token=abc&output=ts"))
    }
}
