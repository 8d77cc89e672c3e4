/*
 * Shows a block or maintenance screen from values stored in the "block_screen" preferences and
 * polls the panel until the device is released. A main-looper Handler runs poll 2 s after onCreate
 * and then every 5 s, and the retry button calls checkRelease(true) directly. checkRelease runs
 * MacPanelSync.lookupSync on a background thread, then returns to the UI thread. There it either
 * clears the stored block data and restarts into Home or Login, or, on a manual retry only,
 * appends a still-blocked notice. The checking flag keeps lookups from overlapping, and onDestroy
 * drops pending polls.
 */
package com.vellenix.plus.mobile

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.vellenix.plus.R
import kotlin.concurrent.thread

/**
 * Tela de acesso bloqueado; verifica periodicamente no painel se o bloqueio foi removido.
 */
class BlockedActivity : AppCompatActivity() {

    /**
     * Bound to the main looper, so poll and every read or write of checking run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Set before the lookup thread starts and cleared in its UI callback, so poll ticks or taps
     * during a lookup are ignored.
     */
    private var checking = false

    /**
     * Reposts itself after each check whatever the outcome, so polling continues until onDestroy
     * removes it.
     */
    private val poll = object : Runnable {
        override fun run() {
            checkRelease(false)
            handler.postDelayed(this, 5_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before BaseUrl.Assets.LOGO is read below for the logo fallback.
        BaseUrl.init(this)
        setContentView(R.layout.mobile_activity_blocked)

        val prefs = mobileSharedPreferences("block_screen", MODE_PRIVATE)

        val bg = findViewById<ImageView>(R.id.mobile_bgLogin)
        val logo = findViewById<ImageView>(R.id.mobile_logo)
        val title = findViewById<TextView>(R.id.mobile_txtBlockTitle)
        val message = findViewById<TextView>(R.id.mobile_txtBlockMessage)
        val qr = findViewById<ImageView>(R.id.mobile_imgQrBlocked)
        val btnWhats = findViewById<Button>(R.id.mobile_btnWhatsappBlocked)
        val btnRetry = findViewById<Button>(R.id.mobile_btnRetryBlocked)

        AuthAssetLoader.loadPremium3Background(this, bg)
        AuthAssetLoader.loadLogo(
            this,
            logo,
            prefs.getString("logo_url", "").orEmpty().ifBlank { BaseUrl.Assets.LOGO },
            sizeDp = 96
        )

        // A blank stored title falls back to the default, but a stored blank message is shown as
        // empty.
        title.text = prefs.getString("title", "Acesso bloqueado").orEmpty().ifBlank { "Acesso bloqueado" }
        message.text = prefs.getString("message", "Fale com o suporte para liberar seu acesso.").orEmpty()

        val reason = prefs.getString("reason", "").orEmpty()
        val payload = prefs.getString("qrcode_payload", "").orEmpty()
        // A "maintenance" reason hides the QR code even when show_qrcode is true.
        val showQr = prefs.getBoolean("show_qrcode", true) && reason != "maintenance"
        val qrBitmap: Bitmap? = if (showQr) QrCodeHelper.createWhiteTransparent(payload, size = 640) else null

        // A null bitmap, whether because showQr is false or because creation returned null, hides
        // the image.
        if (qrBitmap != null) {
            qr.setImageBitmap(qrBitmap)
            qr.visibility = View.VISIBLE
        } else {
            qr.visibility = View.GONE
        }

        // The button depends on the payload, not on the bitmap, so it can appear even if QR
        // creation returned null.
        btnWhats.visibility = if (showQr && payload.isNotBlank()) View.VISIBLE else View.GONE
        btnWhats.setOnClickListener {
            // The payload is opened as a URI, and runCatching swallows any failure to parse or
            // launch it.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payload))) }
        }

        btnRetry.setOnClickListener { checkRelease(true) }
        handler.postDelayed(poll, 2_000L)
    }

    private fun checkRelease(userInitiated: Boolean) {
        // Skips the check while another lookup is running or the activity is closing.
        if (checking || isFinishing || isDestroyed) return
        checking = true

        val user = runCatching { UserDB(applicationContext).get() }.getOrNull()
        // Uses the stored user's mac, falling back to the device's normalized MAC when there is no
        // user or the mac is blank.
        val mac = user?.get("mac").orEmpty().ifBlank { DeviceIdentity.normalizedMac(applicationContext) }

        thread(name = "maintenance-release-check") {
            // An exception becomes null, and a null result is treated the same as still blocked.
            val release = runCatching { MacPanelSync.lookupSync(applicationContext, mac) }.getOrNull()
            runOnUiThread {
                checking = false
                // Only an explicit non-blocked result releases the screen; failures keep the user
                // here.
                if (release != null && !release.blocked) {
                    // Clears the stored title, message, reason and QR data once access is
                    // restored.
                    mobileSharedPreferences("block_screen", MODE_PRIVATE).edit().clear().apply()
                    // Goes to Home if a user is stored, and to Login if not or if the check
                    // throws.
                    val next = if (runCatching { UserDB(applicationContext).temUsuario() }.getOrDefault(false)) {
                        HomeActivity::class.java
                    } else {
                        LoginActivity::class.java
                    }
                    // Clearing the task removes this screen from the back stack.
                    startActivity(
                        Intent(this, next)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                    finish()
                } else if (userInitiated) {
                    val blockPrefs = mobileSharedPreferences("block_screen", MODE_PRIVATE)
                    val base = blockPrefs.getString("message", "Fale com o suporte para liberar seu acesso.").orEmpty()
                    val notice = if (blockPrefs.getString("reason", "").orEmpty() == "maintenance") {
                        "A manutenção ainda está ativa."
                    } else {
                        "O acesso ainda está bloqueado."
                    }
                    // The text is rebuilt from the stored message each time, so repeated taps do
                    // not stack notices.
                    findViewById<TextView>(R.id.mobile_txtBlockMessage).text = "$base\n\n$notice"
                }
            }
        }
    }

    override fun onDestroy() {
        // Passing null removes every pending callback, including the next poll.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
