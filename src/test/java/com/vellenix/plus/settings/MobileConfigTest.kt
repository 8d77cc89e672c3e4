/*
 * Drives the mobile settings screen under Robolectric: it opens the Player detail by its label,
 * switches autoplay and the VLC player there, reads both changes back from stored state, then
 * checks that back leaves the detail. clickText idles the main looper after each click, so every
 * assertion sees its click's effect.
 */
package com.vellenix.plus.settings

import android.app.Application
import android.content.Context
import com.vellenix.plus.mobile.ConfigActivity
import com.vellenix.plus.mobile.mobileSharedPreferences
import com.vellenix.plus.optionalplayer.OptionalPlayerManager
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
class MobileConfigTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun playerOptionsAreSwitchedInTheirDetail() {
        val screen = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val root = screen.window.decorView
        clickText(root, "Player")
        assertTrue(screen.showingDetail)
        assertEquals("Player", screen.currentDetailTitle)

        clickText(root, "Reprodução automática")
        // The default of true makes this fail if the click wrote nothing, so autoplay must be
        // stored as false.
        assertFalse(context.mobileSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("autoplay", true))
        clickText(root, "Usar o VLC")
        assertTrue(OptionalPlayerManager.isVlcSelected(context, OptionalPlayerManager.MODE_MOBILE))

        @Suppress("DEPRECATION")
        screen.onBackPressed()
        assertFalse(screen.showingDetail)
    }
}
