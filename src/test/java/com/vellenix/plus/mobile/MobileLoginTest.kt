package com.vellenix.plus.mobile

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.vellenix.plus.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The mobile login without the panel (its address is not in this build): the panel check reports
 * it cannot reach it, an empty field asks for the data, and a typed login ends with the code's
 * refusal and the buttons back.
 */
@RunWith(RobolectricTestRunner::class)
class MobileLoginTest {

    /** Lets the background threads post their result and the main looper run it. */
    private fun settle(until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun withoutThePanelTheLoginIsRefusedAndTheButtonsComeBack() {
        // A first start: no account left by the tests run before in this JVM.
        val app = RuntimeEnvironment.getApplication()
        UserDB(app).limpar()
        app.mobileSharedPreferences("", 0).edit().clear().commit()
        app.mobileSharedPreferences("iptv", 0).edit().clear().commit()
        val screen = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.mobile_textStatus)
        val user = screen.findViewById<EditText>(R.id.mobile_inputUsuario)
        val pass = screen.findViewById<EditText>(R.id.mobile_inputSenha)
        val login = screen.findViewById<Button>(R.id.mobile_btnLogin)

        settle { status.text.contains("novamente") }
        assertTrue(status.text.toString(), status.text.contains("novamente"))
        assertTrue(login.isEnabled)

        user.setText("teste")
        login.performClick()
        assertEquals("Informe usuario e senha", status.text.toString())

        pass.setText("teste123")
        login.performClick()
        assertFalse(login.isEnabled)
        settle { login.isEnabled }
        assertEquals("Invalido", status.text.toString())
        assertTrue(login.isEnabled)
        assertTrue(screen.findViewById<Button>(R.id.mobile_btnEntrarSemLogin).isEnabled)
        assertFalse(screen.isFinishing)
    }
}
