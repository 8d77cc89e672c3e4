/*
 * Drives LoginActivity with no panel reachable through three flows: user and password login, the
 * free-trial and reseller-code dialogs, and guest mode, where public channels can be browsed but
 * premium screens are locked. firstStart wipes the stored account and both preference files, then
 * builds the screen and waits until the panel check has failed. Each test therefore starts as a
 * fresh install, whatever earlier tests in the same JVM left behind. The tests that call
 * keepOffline put back, in finally, the ProxySelector it returned, so later tests do not inherit
 * it.
 */
package com.vellenix.plus.mobile

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.vellenix.plus.R
import com.vellenix.plus.mobile.MobileSession.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The mobile login without the panel (its address is not in this build): the panel check reports
 * it cannot reach it, an empty field asks for the data, and a typed login ends with the code's
 * refusal and the buttons back.
 */
@RunWith(RobolectricTestRunner::class)
class MobileLoginTest {

    /** A first start: no account left by the tests run before in this JVM; waits for the panel check to fail. */
    private fun firstStart(): LoginActivity {
        val app = RuntimeEnvironment.getApplication()
        // The account table and both preference files are cleared before the activity is built;
        // commit writes them synchronously, so the new screen cannot read values left from an
        // earlier test.
        UserDB(app).limpar()
        app.mobileSharedPreferences("", 0).edit().clear().commit()
        app.mobileSharedPreferences("iptv", 0).edit().clear().commit()
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.mobile_textStatus)
        // Waits for the failed panel check's message, which contains "novamente"; the assertion
        // after it repeats the test so that a failure prints the status text.
        settle("panel check", 100) { status.text.contains("novamente") }
        assertTrue(status.text.toString(), status.text.contains("novamente"))
        return screen
    }

    @Test
    fun withoutThePanelTheLoginIsRefusedAndTheButtonsComeBack() {
        val screen = firstStart()
        val status = screen.findViewById<TextView>(R.id.mobile_textStatus)
        val user = screen.findViewById<EditText>(R.id.mobile_inputUsuario)
        val pass = screen.findViewById<EditText>(R.id.mobile_inputSenha)
        val login = screen.findViewById<Button>(R.id.mobile_btnLogin)
        // Once the panel check has failed, the login button is already enabled.
        assertTrue(login.isEnabled)

        user.setText("teste")
        login.performClick()
        // With only the user filled in, the click stops at the field check and shows the prompt
        // for both fields.
        assertEquals("Informe usuario e senha", status.text.toString())

        pass.setText("teste123")
        login.performClick()
        // With both fields set, the button is disabled right away while the request runs. settle
        // then waits for it to come back, after which the status must read "Invalido".
        assertFalse(login.isEnabled)
        settle("login refusal", 100) { login.isEnabled }
        assertEquals("Invalido", status.text.toString())
        assertTrue(login.isEnabled)
        assertTrue(screen.findViewById<Button>(R.id.mobile_btnEntrarSemLogin).isEnabled)
        // The guest button is enabled again as well, and the screen does not finish, so the user
        // stays on login after the refusal.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun freeTrialAndResellerCodeDialogsEndWithTheRefusal() {
        // Offline is set up before firstStart, so the panel check and both dialogs run without a
        // network.
        val proxies = MobileSession.keepOffline()
        try {
            val screen = firstStart()
            val status = screen.findViewById<TextView>(R.id.mobile_textStatus)
            val login = screen.findViewById<Button>(R.id.mobile_btnLogin)
            val trialButton = screen.findViewById<Button>(R.id.mobile_btnTestarGratis)

            trialButton.performClick()
            val trial = ShadowDialog.getLatestDialog()
            assertTrue(trial.isShowing)
            trial.findViewById<EditText>(R.id.mobile_edtNomeModal).setText("Maria")
            trial.findViewById<EditText>(R.id.mobile_edtWhatsappModal).setText("11988887777")
            trial.findViewById<Button>(R.id.mobile_btnGerarTesteModal).performClick()
            // Submitting the trial form closes the dialog and disables the trial button until an
            // answer arrives.
            assertFalse(trial.isShowing)
            assertFalse(trialButton.isEnabled)
            // The wait is on the login button. The trial button is then asserted separately, so
            // both are expected to come back together.
            settle("trial refusal", 100) { login.isEnabled }
            assertEquals("Erro de conexão", status.text.toString())
            assertTrue(trialButton.isEnabled)

            screen.findViewById<android.view.View>(R.id.mobile_btnLoginMac).performClick()
            val reseller = ShadowDialog.getLatestDialog()
            assertTrue(reseller.isShowing)
            val pairing = reseller.findViewById<TextView>(R.id.mobile_txtPairingState)
            // Waits until the pairing text has moved past its "Gerando código..." placeholder to
            // the final message.
            settle("pairing code", 100) { pairing.text.toString() != "Gerando código..." }
            assertEquals("Sem conexão com o painel para gerar o código.", pairing.text.toString())
            reseller.findViewById<EditText>(R.id.mobile_inputResellerCode).setText("ab-12")
            reseller.findViewById<Button>(R.id.mobile_btnLinkResellerCode).performClick()
            val answer = reseller.findViewById<TextView>(R.id.mobile_txtResellerCodeStatus)
            // The link check likewise starts with a "Verificando código..." placeholder; the wait
            // ends when any other text replaces it.
            settle("reseller code", 100) { answer.text.toString() != "Verificando código..." }
            assertEquals("Sem conexão com o painel. Tente novamente.", answer.text.toString())
            reseller.findViewById<Button>(R.id.mobile_btnCloseResellerDialog).performClick()
            assertFalse(reseller.isShowing)

            assertTrue(login.isEnabled && trialButton.isEnabled)
            // Neither dialog started an activity; a null here means the queue of started intents
            // is empty.
            assertEquals(null, shadowOf(screen).nextStartedActivity)
            assertFalse(screen.isFinishing)
        } finally {
            java.net.ProxySelector.setDefault(proxies)
        }
    }

    @Test
    fun guestBrowsesThePublicListAndPremiumScreensAreLocked() {
        val app = RuntimeEnvironment.getApplication()
        val proxies = MobileSession.keepOffline()
        try {
            // Guest mode is started before the repository is queried, because the queries below
            // are expected to read public lists, not the seeded catalogue.
            GuestMode.startGuest(app)
            // The public playlists come from outside: offline the fetch fails and the list is empty.
            assertTrue(IPTVRepo(app).listLiveCategories().isEmpty())
            // A playlist fetched before, as the provider keeps it, is browsed.
            app.mobileSharedPreferences("public_m3u_cache", 0).edit()
                .putString("br_body", "#EXTM3U\n#EXTINF:-1 group-title=\"Notícias\",Canal Aberto\nhttp://127.0.0.1:1/aberto.m3u8\n")
                .putLong("br_at", System.currentTimeMillis()).commit()
            // The cached body holds a single entry in the group "Notícias", so the category lists
            // exactly one channel, named by the text after the comma.
            assertEquals(listOf("Canal Aberto"), IPTVRepo(app).listLiveByCategory("Notícias").map { it.nome })

            val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
            // abrirTela lets a guest into LiveActivity, so its intent is started.
            home.abrirTela(Intent(home, LiveActivity::class.java))
            assertEquals(LiveActivity::class.java.name, shadowOf(home).nextStartedActivity?.component?.className)
            home.abrirTela(Intent(home, SeriesActivity::class.java))
            // For SeriesActivity nothing is started; an alert titled "Conteúdo Premium" is shown
            // instead.
            assertEquals(null, shadowOf(home).nextStartedActivity)
            val locked = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Conteúdo Premium", shadowOf(locked).title.toString())
        } finally {
            java.net.ProxySelector.setDefault(proxies)
        }
    }
}
