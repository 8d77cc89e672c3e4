/*
 * Shows the Cast route chooser over this activity and finishes when the dialog is dismissed. If
 * the Cast context or its selector can't be obtained, it shows a toast and finishes at once.
 */
package com.vellenix.plus.mobile

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.mediarouter.app.MediaRouteChooserDialog
import com.google.android.gms.cast.framework.CastContext

/**
 * Device chooser for Cast: shows the routes of the Cast receiver and closes when the dialog does.
 */
class CastConnectActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val selector = try {
            CastContext.getSharedInstance(this).mergedSelector
        } catch (_: Throwable) {
            null
        }
        if (selector == null) {
            Toast.makeText(this, "Transmissão indisponível neste aparelho", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        MediaRouteChooserDialog(this).apply {
            routeSelector = selector
            // Finishing on dismiss keeps this activity from staying open behind the dialog.
            setOnDismissListener { finish() }
        }.show()
    }
}
