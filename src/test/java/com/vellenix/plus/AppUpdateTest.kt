package com.vellenix.plus

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Atualização do app na TV: modal de atualização -> download do APK -> aviso de
// download concluído -> modal de instalação -> instalador do sistema (que é do aparelho).
// O painel que responde ao check_update não é reconstruído: o teste entrega ao modal os campos que
// TvAppUpdateManager lê da resposta (titulo, mensagem, apk_url, force).
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun downloadConcluidoLevaAoInstalador() {
        // Com sessão, a ponte só repassa para a home no onCreate (nada de rede nem de home aqui).
        AuthSessionManager.saveSession(app, "http://127.0.0.1:8080", "teste", "teste123")
        val ponte = Robolectric.buildActivity(VxLauncherBridgeActivity::class.java).create().get()

        ponte.mostrarModalUpdate("Atualização disponível", "Nova versão liberada.", "http://127.0.0.1:8080/app/update.apk", true)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnUpdate).performClick()

        // O DownloadManager (do sistema) recebeu o pedido; aqui ele grava o arquivo e avisa.
        val dm = app.getSystemService(DownloadManager::class.java)
        assertEquals(1, shadowOf(dm).requestCount)
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        assertEquals("http://127.0.0.1:8080/app/update.apk", shadowOf(shadowOf(dm).getRequest(id)).uri.toString())
        val apk = File(ponte.getExternalFilesDir(null), "update.apk")
        val bytes = ByteArray(4096) { (it % 253).toByte() }
        apk.writeBytes(bytes)
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()

        val instalar = ShadowDialog.getLatestDialog()
        assertTrue(instalar.isShowing)
        assertEquals("Atualização pronta", instalar.findViewById<android.widget.TextView>(R.id.txtTitle).text.toString())

        // Sem a permissão de fontes desconhecidas, vai primeiro às configurações; na volta, instala.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        TvCatalogo.novasPastasDoFileProvider()
        instalar.findViewById<Button>(R.id.btnInstall).performClick()
        val config = shadowOf(ponte).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, config.intent.action)
        assertEquals("package:com.vellenix.plus", config.intent.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(ponte).receiveResult(config.intent, Activity.RESULT_OK, null)

        val instalador = shadowOf(ponte).nextStartedActivity
        assertTrue(instalador.action, instalador.action in setOf(Intent.ACTION_INSTALL_PACKAGE, Intent.ACTION_VIEW))
        assertEquals(FileProvider.getUriForFile(app, "com.vellenix.plus.provider", apk), instalador.data)
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Lido sem close: fechar o descritor do Robolectric exige --add-opens java.io neste JDK.
        assertArrayEquals(bytes, app.contentResolver.openInputStream(instalador.data!!)!!.readBytes())
    }
}
