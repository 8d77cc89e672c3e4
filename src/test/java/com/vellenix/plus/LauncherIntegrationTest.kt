/*
 * Checks what the app writes into the Google TV launcher's TvContract provider. Before each test
 * the device reports leanback and a session is saved. capaBaixada places artwork where a previous
 * download would have left it. watchNext polls the shadow resolver for the first insert into
 * WatchNextPrograms. The three tests cover a movie progress row, the series tile's deep link, and
 * the app's artwork provider serving the stored bytes.
 */
package com.vellenix.plus

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.media.tv.TvContract
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Integração com a launcher do Google TV: Watch Next, deep link do bloco e provedor de capas.
// O provedor TvContract é do sistema: aqui se confere o que o app insere nele.
@RunWith(RobolectricTestRunner::class)
class LauncherIntegrationTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * 2048 bytes cycling 0..250, compared byte for byte at the end of the provider test.
     */
    private val capa = ByteArray(2048) { (it % 251).toByte() }

    @Before
    fun televisorComSessao() {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        AuthSessionManager.saveSession(context, "http://127.0.0.1:8080", "teste", "teste123")
    }

    /** A capa que um download anterior deixou no cache (o TMDB não é chamado daqui). */
    private fun capaBaixada(titulo: String, tipo: String) {
        // File name: SHA-256 of "poster|<tipo>|<lowercased title>", first 12 bytes as 24 lowercase
        // hex characters, plus ".jpg"; for example ("Duna", "movie") hashes "poster|movie|duna".
        // For the provider test to read capa back, the app must look up this same name.
        val chave = MessageDigest.getInstance("SHA-256").digest("poster|$tipo|${titulo.lowercase()}".toByteArray())
            .take(12).joinToString("") { "%02x".format(it) }
        File(context.filesDir, "google_tv_artwork").apply { mkdirs() }.resolve("$chave.jpg").writeBytes(capa)
    }

    private fun watchNext(): ContentValues {
        // insertStatements records every insert made through the resolver; publishing is
        // asynchronous, so the first Watch Next insert is polled for up to 8 s.
        val resolver = shadowOf(context.contentResolver)
        val fim = System.currentTimeMillis() + 8_000
        while (true) {
            resolver.insertStatements.firstOrNull { it.uri == TvContract.WatchNextPrograms.CONTENT_URI }
                ?.let { return it.contentValues }
            check(System.currentTimeMillis() < fim) { "nada inserido no Watch Next" }
            Thread.sleep(20)
        }
    }

    @Test
    fun filmeAssistidoEntraNoContinuarAssistindo() {
        capaBaixada("Duna", "movie")
        // O progresso salvo pelo player (mobile.IPTVRepo -> ContinueWatchingSyncManager.push).
        com.vellenix.plus.mobile.IPTVRepo(context).saveContinueWatching("movie", "Duna", "",
            "http://127.0.0.1:8080/movie/teste/teste123/501.mp4", "Ficção", 600_000L)
        val linha = watchNext()
        assertEquals("Duna", linha.getAsString("title"))
        // 0 is TvContract's WATCH_NEXT_TYPE_CONTINUE.
        assertEquals(0, linha.getAsInteger("watch_next_type"))
        assertEquals(600_000L, linha.getAsLong("last_playback_position_millis"))
    }

    @Test
    fun blocoDaLauncherAbreASerie() {
        capaBaixada("Dark", "tv")
        GoogleTvLauncherManager.publishSeriesProgressAsync(context, "Dark", "T1 E2", "", "",
            "http://127.0.0.1:8080/series/teste/teste123/702.mp4", 300_000L, 3_000_000L, 1, 2)
        // The stored intent_uri is parsed in the intent: scheme form into the Intent the launcher
        // would fire.
        val bloco = Intent.parseUri(watchNext().getAsString("intent_uri"), Intent.URI_INTENT_SCHEME)

        // Only create() is run; the deep-link activity must start SeriesDetailsActivity with the
        // series title in "serie".
        Robolectric.buildActivity(LauncherDeepLinkActivity::class.java, bloco).create()
        val aberta = shadowOf(context).nextStartedActivity
        assertEquals(SeriesDetailsActivity::class.java.name, aberta.component?.className)
        assertEquals("Dark", aberta.getStringExtra("serie"))
    }

    @Test
    fun provedorServeACapaGravada() {
        capaBaixada("Duna", "movie")
        GoogleTvLauncherManager.publishMovieProgressAsync(context, "Duna", "", "",
            "http://127.0.0.1:8080/movie/teste/teste123/501.mp4", 600_000L, 9_000_000L)
        // The poster URI has to point at the app's own artwork authority, not at a file path.
        val uri = Uri.parse(watchNext().getAsString("poster_art_uri"))
        assertEquals("com.vellenix.plus.googletv.artwork", uri.authority)
        assertEquals("image/jpeg", context.contentResolver.getType(uri))
        // Lido sem close: fechar o descritor do Robolectric exige --add-opens java.io neste JDK.
        assertArrayEquals(capa, context.contentResolver.openInputStream(uri)!!.readBytes())
    }
}
