/*
 * Submits a reseller code typed by the user to link this MAC, on a worker thread, then updates the
 * link dialog and login screen on the UI thread. On success it switches branding to the new owner,
 * reloads the login configuration, stops the pairing poll and closes the dialog. On failure it
 * shows the server message.
 */
package com.vellenix.plus.mobile

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.vellenix.plus.R
import com.vellenix.plus.ResellerCodeManager
import kotlin.jvm.internal.Ref

internal class ResellerLinkAction(private val activity: LoginActivity, private val mac: String, private val typed: String, private val linking: Ref.BooleanRef, private val btnLink: Button, private val txtCodeStatus: TextView, private val txtLinked: TextView, private val completed: Ref.BooleanRef, private val handler: Handler, private val poll: Ref.ObjectRef<Runnable>, private val dialog: AlertDialog) : Function0<Unit> {
    override fun invoke() {
        val result = ResellerCodeManager.link(activity.applicationContext, mac, typed, DeviceFormFactor.type(activity))
        activity.runOnUiThread(Runnable {
            // The linking flag is cleared before the activity check, so later clicks are not
            // blocked even when the views are no longer updated.
            linking.element = false
            if (activity.isFinishing || activity.isDestroyed) {
                return@Runnable
            }
            btnLink.isEnabled = true
            if (result.ok && result.linked) {
                val resellerName = result.revendaNome.ifBlank { "revenda" }
                // Blank values fall back: an empty revendaNome and code with typed 1234 show
                // revenda and código 1234.
                txtLinked.text = "Vinculado a $resellerName · código ${result.code.ifBlank { typed }}"
                txtLinked.visibility = View.VISIBLE
                txtCodeStatus.text = if (result.already) "Este aparelho já estava nesta revenda." else "Pronto! Aparelho vinculado a $resellerName."
                runCatching {
                    // The owner switch goes through the com.vellenix.plus PanelBrandingManager;
                    // its failures are ignored, so the new branding is still saved and the logo
                    // loaded.
                    com.vellenix.plus.PanelBrandingManager.switchOwner(activity.applicationContext, result.revendedorId)
                }
                PanelBrandingManager.saveFromJson(activity, result.payload)
                runCatching {
                    val logo = activity.findViewById<ImageView>(R.id.mobile_logo)
                    ImageLoader.load(logo, PanelBrandingManager.resolveLogoUrl(activity, result.logoUrl))
                }
                activity.consultarConfiguracaoLoginMobile(mac)
                activity.textStatus.text = if (result.requiresActivation) "Aparelho vinculado a $resellerName. Faça o teste ou aguarde o revendedor liberar o acesso." else "Aparelho vinculado a $resellerName."
                completed.element = true
                // Setting completed and removing the pending poll stops the pairing loop; a status
                // check already in flight also sees completed and returns.
                handler.removeCallbacks(poll.element)
                // Close the dialog shortly after a successful link.
                handler.postDelayed({
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }, 1600L)
                return@Runnable
            }
            txtCodeStatus.text = result.message.ifBlank { "Não foi possível vincular agora." }
        })
    }
}
