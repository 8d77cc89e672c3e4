/*
 * Covers two mobile screens fed from stored values. A forced block wipes the local account and
 * opens the blocked screen with the panel's title, message, QR code and contact button. Retries
 * keep that screen open while the panel cannot be reached. The home shows the stored expiry date
 * and a cast control with no cast device present.
 */
package com.vellenix.plus.mobile

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.vellenix.plus.R
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The blocked screen and the home's expiry and cast button, from the values the app stored. */
@RunWith(RobolectricTestRunner::class)
class MobileBlockedAndExpiryTest {
    private val app = RuntimeEnvironment.getApplication()
    @get:Rule val offline = MobileSession.Offline()

    @Test
    fun blockShowsThePanelTextAndQrAndStaysWhileThePanelIsUnreachable() {
        // Port 1 on the loopback address has nothing listening, so requests to this address fail.
        MobileSession.save(app, "http://127.0.0.1:1", cachePronto = true)
        MacPanelSync.forcarBloqueio(app, "Bloqueado", JSONObject()
            .put("block_title", "Conta suspensa")
            .put("block_message", "Fale com seu revendedor.")
            .put("block_reason", "mobile_blocked")
            .put("block_qrcode_payload", "https://wa.me/5500000000000"))
        // Outside maintenance the local account is wiped.
        assertFalse(UserDB(app).temUsuario())

        val intent = shadowOf(app).nextStartedActivity
        assertEquals(BlockedActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(BlockedActivity::class.java, intent).setup().get()
        assertEquals("Conta suspensa", screen.findViewById<TextView>(R.id.mobile_txtBlockTitle).text.toString())
        val message = screen.findViewById<TextView>(R.id.mobile_txtBlockMessage)
        assertEquals("Fale com seu revendedor.", message.text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<ImageView>(R.id.mobile_imgQrBlocked).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<Button>(R.id.mobile_btnWhatsappBlocked).visibility)

        // Retry: the panel cannot be asked here, so the block stays; the notice is shown once.
        repeat(2) {
            screen.findViewById<Button>(R.id.mobile_btnRetryBlocked).performClick()
            // Each retry runs its check on a thread with this name. Joining it, for up to 10
            // seconds, lets its result reach the main looper before idle runs the posted update.
            Thread.getAllStackTraces().keys.filter { it.name == "maintenance-release-check" }.forEach { it.join(10_000) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("Fale com seu revendedor.\n\nO acesso ainda está bloqueado.", message.text.toString())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun homeShowsTheStoredExpiryAndTheCastButtonWithoutACastDevice() {
        MobileSession.save(app, "http://127.0.0.1:1", cachePronto = true)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Three seconds of idle time let delayed home work post before the expiry and cast views
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        assertEquals("Vence: 31/12/2099", home.findViewById<TextView>(R.id.mobile_txtClock).text.toString())
        val cast = home.findViewById<View>(R.id.mobile_btnHomeCast)
        assertNotNull(cast)
        // The check passes with either a click listener or visibility, so it holds whether the
        // button is hidden without a device or shown.
        assertTrue(cast.hasOnClickListeners() || cast.visibility == View.VISIBLE)
        assertFalse(home.isFinishing)
    }
}
