package com.vellenix.plus

import android.os.Looper
import com.vellenix.plus.stubs.iptv.start
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The live screens' now/next comes from the server's get_short_epg (EpgManager). */
@RunWith(RobolectricTestRunner::class)
class LiveEpgNowNextTest {
    private val server = start(0, File("stubs/servers/iptv/catalog.json"))
    private val dns = "http://127.0.0.1:${server.address.port}"

    @After
    fun parar() {
        EpgManager.clearCache()
        server.stop(0)
    }

    @Test
    fun agoraEProximoVemDoShortEpgDoServidor() {
        // "Esporte Extra" (stream 103, extra.br): Vôlei corre de -45 a +45 min da meia hora atual.
        val canal = LiveItem("Esporte Extra", "", "$dns/live/teste/teste123/103.ts", "extra.br",
            "Esportes", 103, "extra.br", "2")
        var resultado: EpgManager.EpgEntry? = null
        var respondeu = false
        EpgManager.fetchEpgAsync(canal, dns, "teste", "teste123") { resultado = it; respondeu = true }

        val fim = System.currentTimeMillis() + 10_000
        while (!respondeu) {
            check(System.currentTimeMillis() < fim) { "EPG não respondeu" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val entrada = resultado
        assertNotNull(entrada)
        assertEquals("Vôlei", entrada!!.currentProgram)
        assertEquals("Basquete", entrada.nextProgram)
        assertEquals("Vôlei", EpgManager.getCachedEpg(103)?.currentProgram)
        // A title the server sends as plain text stays as it is.
        assertEquals("Telejornal", EpgManager.decodeTitle("Telejornal"))
    }
}
