/*
 * Plays a ROM file on the StandInRetroCore shadow in place of the native core. NativeGameActivity
 * is started with extras naming a ROM written under filesDir. The test polls until the shadow has
 * counted three frames. It then checks the loaded path and that an ImageView got a drawable, and
 * that a gamepad key press reaches the core's recorded button state.
 */
package com.vellenix.plus.retro

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import android.widget.ImageView
import com.vellenix.plus.NativeGameActivity
import com.vellenix.plus.stubs.cores.StandInRetroCore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

/**
 * instrumentedPackages makes NativeRetroCore open to shadowing, and StandInRetroCore records the
 * ROM paths, frames and buttons the assertions read.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    instrumentedPackages = ["com.vellenix.plus.NativeRetroCore"],
    shadows = [StandInRetroCore::class]
)
class NativeGameTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun playsADownloadedRomOnTheStandInCore() {
        // The shadow's records are reached through the class rather than an instance, so they are
        // reset before this run.
        StandInRetroCore.reset()
        // This creates retro_roms/snes and writes a 2048-byte filler file at the path the activity
        // is given in its extras.
        val rom = File(context.filesDir, "retro_roms/snes/f-zero.sfc").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048) { 1 }) }
        val controller = Robolectric.buildActivity(NativeGameActivity::class.java, Intent(context, NativeGameActivity::class.java)
            .putExtra("local_rom_file", rom.absolutePath)
            .putExtra("remote_rom_title", "F-Zero")
            .putExtra("remote_rom_platform", "Super Nintendo")
            .putExtra("remote_rom_platform_slug", "snes")).setup()
        val activity = controller.get()

        val until = System.currentTimeMillis() + 5000
        // Frames arrive while the main looper is idled and the thread sleeps 20 ms a turn; the
        // loop stops at three frames or after five seconds, and the assertion below reports a
        // timeout.
        while (StandInRetroCore.frames.get() < 3 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(rom.absolutePath), StandInRetroCore.romPaths)
        assertTrue(StandInRetroCore.frames.get() >= 3)
        assertNotNull(allViews(activity.window.decorView).filterIsInstance<ImageView>().first().drawable)

        // The default mapping sends the gamepad A button to libretro button 8 for player 1.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(Triple(0, 8, true) in StandInRetroCore.buttons)
        // Runs the activity through destroy so its teardown also executes inside the test.
        controller.destroy()
    }
}
