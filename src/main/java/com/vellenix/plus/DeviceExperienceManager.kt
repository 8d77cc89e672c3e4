/*
 * Stores a choice between a TV and a mobile experience in shared preferences and restarts the app
 * on the matching entry screen when the choice changes. When no valid mode is stored, the readers
 * fall back to the device check. switchTo saves the mode, asks the application object to prepare
 * that side, launches the entry activity in a fresh task and finishes the caller.
 * showChooserDialog lets the user pick a mode and hands a confirmed choice to switchTo.
 */
package com.vellenix.plus

import android.app.Activity
import android.app.AlertDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Toast
import com.vellenix.plus.mobile.InitialSplashActivity
import java.util.Locale

/**
 * Controla o modo da sessao: TV ou Celular.
 *
 * A troca para o modo Celular abre InitialSplashActivity; a troca para TV abre VxBootGateActivity.
 */
object DeviceExperienceManager {
    const val MODE_TV = "tv"
    const val MODE_MOBILE = "mobile"
    const val EXTRA_FORCE_CHOOSER = "force_device_experience_chooser"

    const val PREFS = "device_experience"
    const val KEY_LAST_MODE = "last_mode"

    /**
     * Returns null when the key is absent or holds anything but the two modes after trimming and
     * lowercasing, so a stored " TV " reads as MODE_TV.
     */
    fun savedMode(context: Context): String? {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return sp.getString(KEY_LAST_MODE, null)
            ?.trim()
            ?.lowercase()
            ?.takeIf { it == MODE_TV || it == MODE_MOBILE }
    }

    fun saveMode(context: Context, mode: String) {
        // This check is case-sensitive, unlike savedMode, so "TV" is dropped silently.
        if (mode != MODE_TV && mode != MODE_MOBILE) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_MODE, mode)
            .apply()
    }

    fun currentLabel(context: Context): String {
        return when (savedMode(context)) {
            MODE_MOBILE -> "Celular"
            MODE_TV -> "TV"
            else -> if (isTelevisionDevice(context)) "TV" else "Não escolhido"
        }
    }

    /** The TV side is in use: TV saved, or nothing saved on a TV device (as currentLabel reads it). */
    fun isTvMode(context: Context): Boolean = savedMode(context)?.let { it == MODE_TV } ?: isTelevisionDevice(context)

    /**
     * Any one of the UI mode or the three feature flags is enough for TV; an exception yields
     * false.
     */
    fun isTelevisionDevice(context: Context): Boolean {
        return try {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            val pm = context.packageManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                pm.hasSystemFeature("android.hardware.type.television") ||
                pm.hasSystemFeature("amazon.hardware.fire_tv")
        } catch (_: Throwable) {
            false
        }
    }

    fun switchTo(activity: Activity, mode: String) {
        // Anything other than exactly MODE_MOBILE, including a differently cased string, is
        // treated as TV.
        val targetMode = when (mode) {
            MODE_MOBILE -> MODE_MOBILE
            else -> MODE_TV
        }
        // Refusing here leaves the saved mode and the current screen unchanged.
        if (targetMode == MODE_MOBILE && isTelevisionDevice(activity)) {
            Toast.makeText(
                activity,
                "O modo Celular está disponível em celulares e tablets.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        saveMode(activity, targetMode)
        try {
            // A failed initialization or another application class is ignored, and the launch
            // still happens.
            val app = activity.application as? TheFullTvApp
            if (targetMode == MODE_TV) app?.ensureTvExperienceInitialized() else app?.ensureMobileExperienceInitialized()
        } catch (_: Throwable) {
        }

        val target = if (targetMode == MODE_TV) {
            VxBootGateActivity::class.java
        } else {
            InitialSplashActivity::class.java
        }

        // Clearing the task removes the current back stack, so back from the new entry screen does
        // not return here.
        activity.startActivity(
            Intent(activity, target)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.overridePendingTransition(0, 0)
        activity.finish()
    }

    fun showChooserDialog(activity: Activity): AlertDialog {
        val current = savedMode(activity)
        val items = arrayOf("TV", "Celular")
        // With nothing saved on a non-TV device the index is -1, which coerceAtLeast turns into 0,
        // so TV is pre-checked.
        var selected = when (current) {
            MODE_MOBILE -> 1
            MODE_TV -> 0
            else -> if (isTelevisionDevice(activity)) 0 else -1
        }.coerceAtLeast(0)

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Escolher tipo de dispositivo")
            .setSingleChoiceItems(items, selected) { _, which -> selected = which }
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Usar", null)
            .create()

        // Setting the listener after showing replaces the builder's default handling, so the
        // dialog stays open when a choice is rejected.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val target = if (selected == 1) MODE_MOBILE else MODE_TV

                // When nothing was saved, current is null and never matches, so confirming always
                // switches.
                if (target == current) {
                    dialog.dismiss()
                    Toast.makeText(
                        activity,
                        "${if (target == MODE_TV) "TV" else "Celular"} já está selecionado.",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@setOnClickListener
                }

                // Repeats switchTo's device check so the toast appears while the dialog stays open
                // for another pick.
                if (target == MODE_MOBILE && isTelevisionDevice(activity)) {
                    Toast.makeText(
                        activity,
                        "O modo Celular está disponível em celulares e tablets.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }

                dialog.dismiss()
                switchTo(activity, target)
            }
        }
        dialog.show()
        return dialog
    }
}
