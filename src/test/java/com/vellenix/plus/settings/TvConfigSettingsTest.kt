/*
 * Drives the TV settings screen under Robolectric and checks what each change leaves behind:
 * category order, player type, installing the VLC package, the adult code, the server, language
 * and device mode. A test clicks a settings button, answers the dialog by list position or text,
 * then reads the outcome from preferences, the managers' queries or the next started activity.
 * Work can post back to the main thread, so the helpers idle the main looper before assertions
 * run.
 */
package com.vellenix.plus.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Build
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import com.vellenix.plus.AdultContentManager
import com.vellenix.plus.AppLanguageManager
import com.vellenix.plus.CategoryOrderManager
import com.vellenix.plus.ConfigActivity
import com.vellenix.plus.DeviceExperienceManager
import com.vellenix.plus.IPTVDb
import com.vellenix.plus.MultiServerManager
import com.vellenix.plus.PlayerActivityTv
import com.vellenix.plus.R
import com.vellenix.plus.TvCatalogo
import com.vellenix.plus.UserDB
import com.vellenix.plus.VxBootGateActivity
import com.vellenix.plus.mobile.InitialSplashActivity
import com.vellenix.plus.optionalplayer.OptionalPlayerManager
import com.vellenix.plus.optionalplayer.VlcBridgeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.MessageDigest

// TheFullTvApp is not in the build yet: the plain Application stands in.
@RunWith(RobolectricTestRunner::class)
class TvConfigSettingsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val player get() = context.getSharedPreferences("player", Context.MODE_PRIVATE)

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * buttons are laid out and clickable.
     */
    private fun open(): ConfigActivity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()

    /**
     * Picks a position in the newest dialog, which must be a list AlertDialog; waitFor { true }
     * returns at once but still idles the main looper, so the pick's handler has run.
     */
    private fun choose(item: Int) {
        val dialog = latestDialog() as AlertDialog
        dialog.listView.performItemClick(null, item, item.toLong())
        waitFor { true }
    }

    @Test
    fun categoryOrderIsEditedSavedAndApplied() {
        // Rows go straight into the live table so the order dialog has three categories; its list
        // fills later, hence the wait for three rows.
        val db = IPTVDb.getInstance(context).writableDatabase
        listOf("Esportes", "Documentários", "Notícias").forEach {
            db.execSQL("INSERT INTO live(name, category) VALUES(?, ?)", arrayOf("Canal $it", it))
        }
        val screen = open()
        screen.findViewById<Button>(R.id.btnCfgOrdem).performClick()
        val dialog = latestDialog()
        val list = viewOf<ListView>(dialog.window!!.decorView)
        waitFor { list.adapter.count == 3 }

        // "Notícias" goes to the top and "Esportes" is hidden.
        list.performItemClick(null, 2, 2L)
        // The row at position 2 moves up twice to the top, then the row at position 1 is hidden:
        // Esportes, Documentários, Notícias becomes Notícias, Esportes, Documentários, and
        // Esportes goes.
        clickText(dialog.window!!.decorView, "Subir")
        clickText(dialog.window!!.decorView, "Subir")
        list.performItemClick(null, 1, 1L)
        clickText(dialog.window!!.decorView, "Ocultar")
        clickText(dialog.window!!.decorView, "Salvar")

        assertEquals(
            listOf("Notícias", "Documentários"),
            CategoryOrderManager.apply(context, CategoryOrderManager.TYPE_LIVE, listOf("Esportes", "Documentários", "Notícias"))
        )
    }

    @Test
    fun playerTypeIsPicked() {
        val screen = open()
        screen.findViewById<Button>(R.id.btnCfgTipoPlayer).performClick()
        choose(1)
        assertEquals("ts", player.getString("player_stream_type", ""))
        assertTrue(screen.findViewById<Button>(R.id.btnCfgTipoPlayer).text.contains("Interno (TS)"))

        screen.findViewById<Button>(R.id.btnCfgTipoPlayer).performClick()
        choose(3)
        assertTrue(OptionalPlayerManager.isVlcSelected(context, OptionalPlayerManager.MODE_TV))
        assertTrue(screen.findViewById<Button>(R.id.btnCfgTipoPlayer).text.endsWith("VLC"))

        // With VLC chosen on the TV, the TV channel player and the film player the TV opens hand off to VLC in TV mode.
        DeviceExperienceManager.saveMode(context, DeviceExperienceManager.MODE_TV)
        // Each screen gets only a url and is just created; the started activity is read right
        // after create(), so the hand-off to the bridge must happen there.
        for (tela in listOf(PlayerActivityTv::class.java, com.vellenix.plus.mobile.PlayerActivity::class.java)) {
            shadowOf(context).clearNextStartedActivities()
            Robolectric.buildActivity(tela, Intent().putExtra("url", "http://127.0.0.1/1.ts")).create()
            val vlc = shadowOf(context).nextStartedActivity
            assertEquals(VlcBridgeActivity::class.java.name, vlc.component?.className)
            assertEquals(OptionalPlayerManager.MODE_TV, vlc.getStringExtra(OptionalPlayerManager.EXTRA_MODE))
        }
    }

    @Test
    fun vlcPackageIsCheckedInstalledAndPlaysTheChannel() {
        // The panel serves the manifest and the package; here both stand where the download leaves them.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("armeabi-v7a"))
        // The package is a short byte string; its SHA-256 in lowercase hex, two digits per byte,
        // goes into the manifest with its size, so a file with other bytes fails the check.
        val apk = "pacote do VLC".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        context.getSharedPreferences("optional_player_manifest", Context.MODE_PRIVATE).edit().putString("manifest",
            """{"version":"3.6","files":{"armeabi-v7a":{"file":"vlc.apk","size":${apk.size},"sha256":"$sha","versionCode":31}}}""").commit()
        // The name joins the manifest's one ABI with its versionCode 31; only the folder is made
        // here, and the bytes are written later.
        val cached = File(context.cacheDir, "optional_player/armeabi-v7a-31.apk").apply { parentFile!!.mkdirs() }
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        TvCatalogo.novasPastasDoFileProvider()
        // VLC is selected while not installed; the TV player's started intent then builds the
        // bridge, carrying the url and channel name.
        OptionalPlayerManager.select(context, OptionalPlayerManager.MODE_TV, OptionalPlayerManager.PLAYER_VLC)

        shadowOf(context).clearNextStartedActivities()
        Robolectric.buildActivity(PlayerActivityTv::class.java, Intent().putExtra("url", "http://127.0.0.1/1.ts").putExtra("canal_nome", "Canal Um")).create()
        val bridge = Robolectric.buildActivity(VlcBridgeActivity::class.java, shadowOf(context).nextStartedActivity).setup().get()
        // Waits for the Instalar VLC label, which may appear only after work posted back to the
        // main looper, then clicks it.
        val install = { waitFor { viewWithText(bridge.window.decorView, "Instalar VLC") != null }; clickText(bridge.window.decorView, "Instalar VLC") }

        // A corrupted package is refused and removed.
        cached.writeBytes("pacote alterado".toByteArray())
        // Bytes that don't match the manifest hash must end in the download error, with the cached
        // file deleted and no installer started.
        install()
        waitFor { viewWithText(bridge.window.decorView, "Erro no download") != null }
        assertFalse(cached.exists())
        assertEquals(null, shadowOf(bridge).nextStartedActivity)

        // The real one goes to the installer; once VLC is installed, it stays chosen and plays the channel.
        cached.writeBytes(apk)
        clickText(bridge.window.decorView, "Tentar novamente")
        install()
        TvCatalogo.esperar(context, 5) { shadowOf(bridge).peekNextStartedActivity() != null }
        val installer = shadowOf(bridge).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Registers VLC with versionCode 31, the one the manifest names, and a signature, so it
        // counts as installed when the installer's result comes in.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = OptionalPlayerManager.VLC_PACKAGE
            longVersionCode = 31
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        })
        // After RESULT_OK the bridge keeps VLC selected and starts it on the channel, passing the
        // channel name as title.
        shadowOf(bridge).receiveResult(installer, Activity.RESULT_OK, null)
        assertTrue(OptionalPlayerManager.isVlcSelected(context, OptionalPlayerManager.MODE_TV))
        val play = shadowOf(bridge).nextStartedActivity
        assertEquals(OptionalPlayerManager.VLC_PACKAGE, play.`package`)
        assertEquals("Canal Um", play.getStringExtra("title"))
    }

    /**
     * Clicks the adult button, types pin into the dialog's first EditText and presses the positive
     * button, idling the looper after the open and after the confirm.
     */
    private fun adultDialog(screen: ConfigActivity, pin: String) {
        screen.findViewById<Button>(R.id.btnCfgAdulto).performClick()
        waitFor { true }
        val dialog = latestDialog() as AlertDialog
        viewOf<EditText>(dialog.window!!.decorView).setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }
    }

    @Test
    fun adultPinIsSetAndChecked() {
        val screen = open()
        // An empty code is refused by toast and adult content stays off; the test then dismisses
        // that dialog itself before the next try.
        adultDialog(screen, "")
        assertEquals("Defina um código adulto de 4 a 12 dígitos", ShadowToast.getTextOfLatestToast())
        assertFalse(AdultContentManager.isEnabled(context))

        (latestDialog() as AlertDialog).dismiss()
        // With adult content off, 1234 is saved and turns it on; once on, the dialog asks for the
        // code, 9999 is refused and keeps it on, and 1234 turns it off.
        adultDialog(screen, "1234")
        assertTrue(AdultContentManager.isEnabled(context))
        assertTrue(AdultContentManager.matchesPin(context, "1234"))

        adultDialog(screen, "9999")
        assertEquals("Código adulto incorreto", ShadowToast.getTextOfLatestToast())
        assertTrue(AdultContentManager.isEnabled(context))

        (latestDialog() as AlertDialog).dismiss()
        adultDialog(screen, "1234")
        assertFalse(AdultContentManager.isEnabled(context))
    }

    @Test
    fun anotherServerIsChosenFromTheStoredList() {
        // Only a has the trailing true, and the user row holds a's dns and login, so Servidor A is
        // shown as current before any choice.
        val a = MultiServerManager.ServerProfile("a", "Servidor A", "http://127.0.0.1:8081", "teste", "teste123", true)
        val b = MultiServerManager.ServerProfile("b", "Servidor B", "http://127.0.0.1:8082", "teste", "teste123")
        UserDB.getInstance(context).salvar("AA:BB:CC:DD:EE:FF", a.dns, a.username, a.password, "2030-01-01", "Cliente", "")
        MultiServerManager.saveAvailable(context, listOf(a, b))

        val screen = open()
        val button = screen.findViewById<Button>(R.id.btnCfgServidor)
        assertEquals("Servidor: Servidor A", button.text.toString())
        button.performClick()
        // Item 1 is Servidor B, the second saved profile; the switch ends off the main looper,
        // hence the wait for the label, and it leaves b's dns as the iptv host.
        choose(1)
        waitFor { button.text.toString() == "Servidor: Servidor B" }

        assertEquals("Servidor: Servidor B", button.text.toString())
        assertEquals(b.dns, context.getSharedPreferences("iptv", Context.MODE_PRIVATE).getString("host", ""))
    }

    @Test
    fun languageChangeRestartsThroughTheBootGate() {
        val screen = open()
        screen.findViewById<Button>(R.id.btnCfgIdioma).performClick()
        // Item 1 is English; the flag is tested as a bit since other flags may be set.
        choose(1)

        assertEquals(AppLanguageManager.ENGLISH, AppLanguageManager.currentCode(context))
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(VxBootGateActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun deviceModeSwitchesToMobile() {
        val screen = open()
        screen.findViewById<Button>(R.id.btnCfgDeviceType).performClick()
        waitFor { true }
        val dialog = latestDialog() as AlertDialog
        // Here the pick alone does not apply: the positive button confirms it, and item 1, mobile
        // mode, leads to InitialSplashActivity.
        dialog.listView.performItemClick(null, 1, 1L)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { true }

        assertEquals(DeviceExperienceManager.MODE_MOBILE, DeviceExperienceManager.savedMode(context))
        assertEquals(InitialSplashActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }
}
