/*
 * Starts InitialSplashActivity with no API token configured and checks two things: that it
 * finishes during setup, and that it launches RetroIntegrityLockActivity. The test then builds
 * that lock screen from the captured intent and looks for its two error texts anywhere in the view
 * tree.
 */
package com.vellenix.plus.mobile

import com.vellenix.plus.RetroIntegrityLockActivity
import com.vellenix.plus.mobile.MobileSession.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The mobile start: the endpoint guard finds no API token and sends the phone to the lock screen. */
@RunWith(RobolectricTestRunner::class)
class MobileStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withoutTheTokenTheSplashEndsOnTheLockScreen() {
        val splash = Robolectric.buildActivity(InitialSplashActivity::class.java).setup().get()
        // The splash reports isFinishing right after setup, with no looper idling, so it gave up
        // within its own lifecycle calls.
        assertTrue(splash.isFinishing)

        val next = shadowOf(app).nextStartedActivity
        assertEquals(RetroIntegrityLockActivity::class.java.name, next.component?.className)

        // Building from the captured intent keeps any extras the splash put on it.
        val lock = Robolectric.buildActivity(RetroIntegrityLockActivity::class.java, next).setup().get()
        val texts = texts(lock.window.decorView)
        assertTrue(texts.toString(), "ERRO DE INTEGRIDADE" in texts)
        assertTrue(texts.toString(), "Este aplicativo não passou na verificação de integridade." in texts)
    }
}
