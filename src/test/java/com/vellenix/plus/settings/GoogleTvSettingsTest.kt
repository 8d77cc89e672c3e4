/*
 * Drives GoogleTvSettingsActivity through its menu and detail columns for three settings: P2P, the
 * DNS VPN and the server list. Each test opens the screen, clicks rows by their text, and checks
 * what the click left in shared preferences, dialogs or views. The P2P test writes panel values
 * directly between clicks. The server test seeds a user row and two profiles before the screen
 * opens.
 */
package com.vellenix.plus.settings

import android.app.Application
import android.content.Context
import android.widget.TextView
import com.vellenix.plus.DnsVpnPreferences
import com.vellenix.plus.DnsVpnProfile
import com.vellenix.plus.GoogleTvSettingsActivity
import com.vellenix.plus.MultiServerManager
import com.vellenix.plus.UserDB
import org.robolectric.shadows.ShadowToast
import com.vellenix.plus.P2PPanelConfigManager
import com.vellenix.plus.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// TheFullTvApp is not in the build yet: the plain Application stands in.
@RunWith(RobolectricTestRunner::class)
class GoogleTvSettingsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    private fun open(): GoogleTvSettingsActivity =
        Robolectric.buildActivity(GoogleTvSettingsActivity::class.java).setup().get()

    @Test
    fun p2pIsRefusedWithoutPanelNodeThenTurnsOnAndOff() {
        val screen = open()
        clickText(screen.menuColumn!!, "P2P")
        waitFor { true }
        clickText(screen.detailColumn!!, "Usar P2P")
        // With no panel P2P settings stored yet, clicking the toggle must leave P2P locally off.
        assertFalse(P2PPanelConfigManager.isLocallyEnabled(context))

        // What the panel sync leaves (AppConfig.applyP2pPanelConfig).
        context.getSharedPreferences("panel_p2p_config_v2", Context.MODE_PRIVATE).edit()
            .putBoolean("remote_available", true)
            .putString("p2p_node_url", "http://127.0.0.1:9")
            .putString("p2p_node_key", "0123456789abcdef01234567")
            .commit()
        // The detail column is rebuilt after the panel values are written, so the toggle clicked
        // below runs with them present.
        screen.showP2PDetail(false)
        clickText(screen.detailColumn!!, "Usar P2P")
        assertTrue(P2PPanelConfigManager.isLocallyEnabled(context))
        val player = context.getSharedPreferences("player", Context.MODE_PRIVATE)
        // Turning P2P on also sets the player preference playback_mode to p2p, and turning it off
        // sets it back to iptv, as the check further down shows.
        assertEquals("p2p", player.getString("playback_mode", ""))

        // A second click on the same row toggles P2P off again.
        clickText(screen.detailColumn!!, "Usar P2P")
        assertFalse(P2PPanelConfigManager.isLocallyEnabled(context))
        assertEquals("iptv", player.getString("playback_mode", ""))
    }

    @Test
    fun dnsVpnTurnsOnWithAProfileAndOff() {
        val screen = open()
        clickText(screen.menuColumn!!, "VPN de DNS")
        val dialog = latestDialog().window!!.decorView
        // Choosing a profile button both turns the VPN on and stores that profile's dns1.
        dialog.findViewById<TextView>(R.id.btnDnsVpnCloudflare).performClick()
        assertTrue(DnsVpnPreferences.isVpnEnabled(context))
        assertEquals(DnsVpnProfile.CLOUDFLARE.dns1, DnsVpnPreferences.loadProfile(context).dns1)
        assertEquals("Conectada: Cloudflare", dialog.findViewById<TextView>(R.id.txtDnsVpnStatus).text.toString())
        // The menu row shows the profile in use.
        assertTrue(viewWithText(screen.menuColumn!!, "Cloudflare") != null)

        // Disconnecting turns the VPN off and updates the status text in the same dialog.
        dialog.findViewById<TextView>(R.id.btnDnsVpnDisconnect).performClick()
        assertFalse(DnsVpnPreferences.isVpnEnabled(context))
        assertEquals("Desconectada", dialog.findViewById<TextView>(R.id.txtDnsVpnStatus).text.toString())
    }

    @Test
    fun serversAreListedSyncedAndSwitched() {
        val a = MultiServerManager.ServerProfile("a", "Servidor A", "http://127.0.0.1:8081", "teste", "teste123", true)
        val b = MultiServerManager.ServerProfile("b", "Servidor B", "http://127.0.0.1:8082", "teste", "teste123")
        // The user row holds server a's address and credentials, the same profile that is built
        // with the extra true flag.
        UserDB.getInstance(context).salvar("AA:BB:CC:DD:EE:FF", a.dns, a.username, a.password, "2030-01-01", "Cliente", "")
        MultiServerManager.saveAvailable(context, listOf(a, b))
        val screen = open()
        clickText(screen.menuColumn!!, "Servidores")
        // The screen reports switching through serverSwitchInProgress, so each step waits for it
        // to clear before the next click.
        waitFor { !screen.serverSwitchInProgress }

        // No panel here: the local list stays and the user is told.
        clickText(screen.detailColumn!!, "Sincronizar com o painel")
        waitFor { !screen.serverSwitchInProgress }
        // When the sync fails, the screen only shows a toast, and the list saved through
        // saveAvailable still holds server B for the click below.
        assertEquals("Não foi possível acessar o painel agora.", ShadowToast.getTextOfLatestToast())

        clickText(screen.detailColumn!!, "Servidor B")
        // The switch is done when the menu subtitle names the new server; after that the detail
        // row carries the in-use suffix.
        waitFor { screen.serverMenuSubtitleView?.text?.toString() == "Servidor B" }
        assertEquals("Servidor B", screen.serverMenuSubtitleView?.text?.toString())
        assertTrue(viewWithText(screen.detailColumn!!, "Servidor B  (em uso)") != null)
    }
}
