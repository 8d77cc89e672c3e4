/*
 * Starts a local IPTV server from a catalogue file, points the player_api check at it, and checks
 * how a good login, a wrong password and an expired account come out. The server is stopped after
 * each test.
 */
package com.vellenix.plus

import com.vellenix.plus.stubs.iptv.start
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The direct Xtream check the login and the splash run (player_api.php with no action). */
@RunWith(RobolectricTestRunner::class)
class XtreamLoginValidationTest {
    /**
     * Port 0 lets the system pick a free port, which is read back from the server address to build
     * the dns.
     */
    private val server = start(0, File("stubs/servers/iptv/catalog.json"))
    private val dns = "http://127.0.0.1:${server.address.port}"
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop(0)

    @Test
    fun goodUserPassesWrongPasswordAndExpiredUserDoNot() {
        assertTrue(AuthSessionManager.validateWithPlayerApi(context, dns, "teste", "teste123").isAuthenticated)

        val wrong = AuthSessionManager.validateWithPlayerApi(context, dns, "teste", "errada")
        assertFalse(wrong.isAuthenticated)
        assertFalse(wrong.isTransientFailure)

        val expired = AuthSessionManager.validateWithPlayerApi(context, dns, "vencido", "vencido123")
        assertFalse(expired.isAuthenticated)
        assertTrue(expired.isExpired)
    }
}
