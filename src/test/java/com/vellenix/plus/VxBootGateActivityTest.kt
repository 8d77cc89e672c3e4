/*
 * Checks which splash the launcher gate opens. A phone gets the mobile splash, while a device
 * reporting the leanback feature, or a saved TV mode, gets the TV splash. When the chooser is
 * forced, confirming it opens the splash for the saved mode. Each case reads the first activity
 * the gate started.
 */
package com.vellenix.plus

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.vellenix.plus.mobile.InitialSplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config

/** The launcher start picks the side. */
@RunWith(RobolectricTestRunner::class)
class VxBootGateActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Starts the launcher activity of the manifest; returns the screen it opened. */
    private fun landing(): String? {
        // Resolving the launch intent from the package manager also confirms that the manifest
        // names the gate as the launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(VxBootGateActivity::class.java.name, launch.component?.className)
        Robolectric.buildActivity(VxBootGateActivity::class.java, launch).setup()
        return shadowOf(app).nextStartedActivity?.component?.className
    }

    @Test
    fun phoneLandsOnTheMobileSplash() {
        assertEquals(InitialSplashActivity::class.java.name, landing())
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionLandsOnTheTvSplash() {
        // The qualifier sets the configuration only; a TV also reports the leanback feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertEquals(SplashActivity::class.java.name, landing())
    }

    @Test
    fun savedTvModeWinsOnAPhone() {
        // A saved TV mode overrides the phone configuration of this default test device.
        DeviceExperienceManager.saveMode(app, DeviceExperienceManager.MODE_TV)
        assertEquals(SplashActivity::class.java.name, landing())
    }

    @Test
    fun chooserClosedWithoutSwitchGoesOn() {
        DeviceExperienceManager.saveMode(app, DeviceExperienceManager.MODE_MOBILE)
        val escolha = Intent(app, VxBootGateActivity::class.java).putExtra(DeviceExperienceManager.EXTRA_FORCE_CHOOSER, true)
        val gate = Robolectric.buildActivity(VxBootGateActivity::class.java, escolha).setup().get()
        // With the chooser forced, nothing starts until a choice is made, even though a mode is
        // saved.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        // "Usar" on the mode already saved closes the chooser without a switch.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs what the button posted before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(InitialSplashActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        assertEquals(true, gate.isFinishing)
    }
}
