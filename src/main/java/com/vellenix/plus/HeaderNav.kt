/*
 * Wires the shared header of an Activity: four tab views, an update button, a settings button and
 * a sync-done badge. setup marks the tab matching selected, and routes clicks and D-pad presses to
 * go, which stores a screen key in AppState.ultimaTela, starts the target screen and finishes the
 * current one. The update button and the badge loop share the "iptv" preferences, where the button
 * clears "cache_pronto" and the badge reads the download flags. It must run after the layout is
 * set, since every view is looked up by id.
 */
package com.vellenix.plus

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

object HeaderNav {

    const val INICIO = "inicio"
    const val CANAIS = "canais"
    const val FILMES = "filmes"
    const val SERIES = "series"

    fun setup(activity: Activity, selected: String) {
        // If any of the four tab views is missing, setup returns before wiring anything, so
        // buttons and the badge loop are skipped too; the buttons and badge themselves are
        // optional.
        val navInicio = activity.findViewById<TextView?>(R.id.navInicio) ?: return
        val navCanais = activity.findViewById<TextView?>(R.id.navCanais) ?: return
        val navFilmes = activity.findViewById<TextView?>(R.id.navFilmes) ?: return
        val navSeries = activity.findViewById<TextView?>(R.id.navSeries) ?: return

        val btnUpdate = activity.findViewById<ImageButton?>(R.id.btnUpdate)
        val btnConfig = activity.findViewById<ImageButton?>(R.id.btnConfig)
        val imgSyncOk = activity.findViewById<ImageView?>(R.id.imgSyncOk)

        val handler = Handler(Looper.getMainLooper())

        fun mark(tab: String, view: TextView) {
            // Only the tab whose key equals selected gets isSelected true; an unknown key leaves
            // all four unselected.
            view.isSelected = (tab == selected)
        }

        mark(INICIO, navInicio); mark(CANAIS, navCanais); mark(FILMES, navFilmes); mark(SERIES, navSeries)

        fun go(tab: String) {
            // Choosing the tab already shown does nothing, so the current screen is not restarted.
            if (tab == selected) return
            // The stored keys differ from tab keys: canais becomes "live", filmes "movies", and
            // inicio falls to "home".
            AppState.ultimaTela = when (tab) {
                CANAIS -> "live"
                FILMES -> "movies"
                SERIES -> "series"
                else -> "home"
            }
            val intent = when (tab) {
                CANAIS -> ChannelScreenRouter.intent(activity)
                FILMES -> Intent(activity, MoviesActivity::class.java)
                SERIES -> Intent(activity, SeriesActivity::class.java)
                else -> Intent(activity, HomeActivity::class.java)
            }
            // CLEAR_TOP with SINGLE_TOP reuses an existing target on the back stack and drops
            // screens above it; finish then removes this one.
            activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
            activity.finish()
        }

        navInicio.setOnClickListener { go(INICIO) }
        navCanais.setOnClickListener { go(CANAIS) }
        navFilmes.setOnClickListener { go(FILMES) }
        navSeries.setOnClickListener { go(SERIES) }

        btnUpdate?.setOnClickListener {
            try {
                val sp = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                // The flag is cleared before the request, so it stays false even when requestStart
                // returns false or throws.
                sp.edit().putBoolean("cache_pronto", false).apply()

                val started = M3UCacheService.requestStart(activity)
                // The toast and hiding the badge happen only when requestStart reports it started;
                // any exception is swallowed.
                if (started) {
                    Toast.makeText(activity, "Atualizando lista...", Toast.LENGTH_SHORT).show()
                    imgSyncOk?.visibility = View.GONE
                }
            } catch (_: Exception) {}
        }

        btnConfig?.setOnClickListener {
            try { activity.startActivity(Intent(activity, ConfigActivity::class.java)) } catch (_: Exception) {}
        }

        // D-Pad
        val nav = listOf(navInicio to INICIO, navCanais to CANAIS, navFilmes to FILMES, navSeries to SERIES)
        // Only ACTION_DOWN is handled, so one key press triggers go once; other keys return false
        // and keep default focus movement.
        nav.forEach { (view, tab) ->
            view.setOnKeyListener { _, keyCode, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> { go(tab); true }
                    else -> false
                }
            }
        }

        // The leftward focus chain between tabs is set only on the home screen.
        if (selected == INICIO) {
            navCanais.nextFocusLeftId = navInicio.id
            navFilmes.nextFocusLeftId = navCanais.id
            navSeries.nextFocusLeftId = navFilmes.id
        }

        // selo de sync finalizada
        handler.post(object : Runnable {
            override fun run() {
                try {
                    val sp = activity.getSharedPreferences("iptv", Context.MODE_PRIVATE)
                    val running = sp.getBoolean("download_running", false)
                    val justFinished = sp.getBoolean("download_just_finished", false)
                    // The badge shows only when no download runs and the finished flag is set;
                    // resetting the flag shows it once per finish, then it hides after 2200 ms.
                    if (!running && justFinished) {
                        imgSyncOk?.visibility = View.VISIBLE
                        sp.edit().putBoolean("download_just_finished", false).apply()
                        handler.postDelayed({ imgSyncOk?.visibility = View.GONE }, 2200)
                    }
                } catch (_: Exception) {}
                // Reposts itself while the screen is alive, so the flags are checked every 600 ms on the main thread.
                if (!activity.isFinishing && !activity.isDestroyed) handler.postDelayed(this, 600)
            }
        })
    }
}
