package com.vellenix.plus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.vellenix.plus.mobile.InitialSplashActivity

/**
 * Porta de entrada do app: escolhe o lado (TV ou Celular) e abre a splash dele.
 *
 * Vale o modo salvo em DeviceExperienceManager; sem modo salvo, decide pelo aparelho.
 * Com EXTRA_FORCE_CHOOSER, mostra o seletor de dispositivo em vez de seguir direto.
 */
class VxBootGateActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent?.getBooleanExtra(DeviceExperienceManager.EXTRA_FORCE_CHOOSER, false) == true) {
            // The chooser switches (and finishes this screen) through DeviceExperienceManager.switchTo;
            // closed without a switch, the gate goes on as without it.
            DeviceExperienceManager.showChooserDialog(this).setOnDismissListener { if (!isFinishing) seguir() }
            return
        }
        seguir()
    }

    private fun seguir() {
        val tv = DeviceExperienceManager.isTelevisionDevice(this)
        // A saved mobile mode is ignored on TV devices, as switchTo refuses it there.
        val mode = DeviceExperienceManager.savedMode(this)
            ?.takeUnless { it == DeviceExperienceManager.MODE_MOBILE && tv }
            ?: if (tv) DeviceExperienceManager.MODE_TV else DeviceExperienceManager.MODE_MOBILE

        val app = application as? TheFullTvApp
        val target = if (mode == DeviceExperienceManager.MODE_TV) {
            app?.ensureTvExperienceInitialized()
            SplashActivity::class.java
        } else {
            app?.ensureMobileExperienceInitialized()
            InitialSplashActivity::class.java
        }

        startActivity(Intent(this, target))
        overridePendingTransition(0, 0)
        finish()
    }
}
