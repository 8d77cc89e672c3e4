/*
 * Builds and shows a full-screen TV-style dialog listing one channel's program guide, and reports
 * the row the user picks through onSchedule after closing the dialog. show() binds any cached
 * listings from EpgManager right away, opens the dialog, then, when dns, user and pass are all
 * non-blank, asks EpgManager for a fresh guide and binds it over the cached one. The local
 * bindGuide cleans and sorts the listings, installs a new EpgGuideAdapter, and moves focus to the
 * airing or next program. The flag hasBoundPrograms is shared by every path, so an empty later
 * result never replaces a list already on screen.
 */
package com.vellenix.plus

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

object EpgGuideDialog {

    fun show(
        context: Context,
        channel: LiveItem,
        dns: String,
        user: String,
        pass: String,
        onSchedule: (EpgManager.EpgListing) -> Unit
    ) {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.dialog_epg_guide)
        dialog.setCancelable(true)

        // A transparent window background lets the layout draw its own background, MATCH_PARENT
        // fills the screen, and the screen stays on while the guide is open.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        val btnClose = dialog.findViewById<TextView>(R.id.btnGuideClose)
        val imgChannelLogo = dialog.findViewById<ImageView>(R.id.imgGuideChannelLogo)
        val txtChannelName = dialog.findViewById<TextView>(R.id.txtGuideChannelName)
        val txtGuideHeading = dialog.findViewById<TextView>(R.id.txtGuideHeading)
        val txtGuideStatus = dialog.findViewById<TextView>(R.id.txtGuideStatus)
        val txtGuideEmpty = dialog.findViewById<TextView>(R.id.txtGuideEmpty)
        val recycler = dialog.findViewById<RecyclerView>(R.id.recyclerGuidePrograms)

        // Wrapped so that a failure while tinting the views still lets the dialog open.
        runCatching {
            AppAccentManager.applyToView(dialog.findViewById<View>(android.R.id.content))
        }

        val accent = AppAccentManager.getAccentColor(context)
        txtGuideHeading.setTextColor(accent)

        // At density 2.0 this gives a 24 px corner radius and a 3 px accent stroke; any failure
        // leaves the button's layout background in place.
        try {
            btnClose.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 12f * context.resources.displayMetrics.density
                setColor(Color.parseColor("#1AFFFFFF"))
                setStroke((1.5f * context.resources.displayMetrics.density).toInt(), accent)
            }
        } catch (_: Exception) {}

        txtChannelName.text = channel.nome.trim().ifBlank { "Canal" }
        txtGuideStatus.text = "Carregando programação..."
        txtGuideEmpty.visibility = View.GONE
        // The list stays hidden until bindGuide receives at least one valid program.
        recycler.visibility = View.GONE
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = layoutManager
        recycler.setHasFixedSize(true)
        // With no item animator, replacing the adapter on a fresh fetch swaps rows without change
        // animations.
        recycler.itemAnimator = null

        btnClose.setOnClickListener { dialog.dismiss() }
        // Only ACTION_DOWN is handled, so one remote press dismisses once; other keys return false
        // so D-pad focus movement still works.
        btnClose.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                dialog.dismiss()
                true
            } else false
        }

        // The default channel icon is used when the logo URL is blank, when Glide fails to load
        // it, or when the Glide call throws.
        val logoUrl = channel.logo.trim()
        if (logoUrl.isNotBlank()) {
            try {
                Glide.with(context)
                    .load(logoUrl)
                    .placeholder(R.drawable.ic_channel_default)
                    .error(R.drawable.ic_channel_default)
                    .into(imgChannelLogo)
            } catch (_: Exception) {
                imgChannelLogo.setImageResource(R.drawable.ic_channel_default)
            }
        } else {
            imgChannelLogo.setImageResource(R.drawable.ic_channel_default)
        }

        // Set once a non-empty list has been bound, and read by every empty-result branch.
        var hasBoundPrograms = false
        val streamId = EpgManager.resolveStreamId(channel)

        // Drops entries whose stop is not after a positive start, merges duplicates keyed on
        // start, stop and decoded title, then sorts by start. Example: [1000–2000 "News",
        // 1000–2000 "News", 3000–3000] becomes one row.
        fun bindGuide(programs: List<EpgManager.EpgListing>) {
            val normalized = programs
                .filter { it.startTimestamp > 0L && it.stopTimestamp > it.startTimestamp }
                .distinctBy {
                    "${it.startTimestamp}|${it.stopTimestamp}|${EpgManager.decodeTitle(it.title).orEmpty()}"
                }
                .sortedBy { it.startTimestamp }

            // An empty result shows the empty message only if no earlier call bound programs.
            if (normalized.isEmpty()) {
                if (!hasBoundPrograms) {
                    txtGuideStatus.text = ""
                    recycler.visibility = View.GONE
                    txtGuideEmpty.visibility = View.VISIBLE
                    txtGuideEmpty.text = "Sem programação disponível"
                    txtGuideEmpty.requestFocus()
                }
                return
            }

            hasBoundPrograms = true
            txtGuideStatus.text = "${normalized.size} programas no guia"
            txtGuideEmpty.visibility = View.GONE
            recycler.visibility = View.VISIBLE

            // Now is in seconds, the same unit as the listing timestamps. With rows 1000–2000 and
            // 2000–3000: now 1500 focuses row 0, now 2500 focuses row 1, and now 3500 matches
            // neither, so focus falls back to row 0.
            val now = System.currentTimeMillis() / 1000L
            val currentIndex = normalized.indexOfFirst {
                now < it.stopTimestamp && it.startTimestamp <= now
            }
            val nextIndex = normalized.indexOfFirst { it.startTimestamp > now }
            val focusIndex = when {
                currentIndex >= 0 -> currentIndex
                nextIndex >= 0 -> nextIndex
                else -> 0
            }

            // A new adapter is created on each bind, so a fresh fetch fully replaces the cached
            // rows.
            recycler.adapter = EpgGuideAdapter(normalized, now) { selected ->
                dialog.dismiss()
                onSchedule(selected)
            }

            layoutManager.scrollToPositionWithOffset(focusIndex, 0)
            val handler = Handler(Looper.getMainLooper())
            // Retry until the row is laid out, then fall back to focusing the list
            fun tryFocus(attempt: Int = 0) {
                // With 8 retries 40 ms apart after the first 60 ms delay, the list itself gets
                // focus after about 380 ms if the row's holder still hasn't appeared.
                val vh = recycler.findViewHolderForAdapterPosition(focusIndex)
                if (vh is EpgGuideAdapter.ProgramViewHolder) {
                    vh.titleView.requestFocus()
                } else if (attempt < 8) {
                    recycler.scrollToPosition(focusIndex)
                    handler.postDelayed({ tryFocus(attempt + 1) }, 40L)
                } else {
                    recycler.requestFocus()
                }
            }
            recycler.post {
                recycler.scrollToPosition(focusIndex)
                handler.postDelayed({ tryFocus(0) }, 60L)
            }
        }

        // Binding the cache before show() puts the listings on screen at once; an empty cached
        // list counts as no cache.
        val cached = EpgManager.getCachedGuide(streamId)?.takeIf { it.isNotEmpty() }
        if (cached != null) bindGuide(cached)

        // Immersive mode is applied once the window exists, and the close button receives the
        // initial focus.
        dialog.setOnShowListener {
            applyImmersive(dialog)
            btnClose.requestFocus()
        }
        dialog.show()

        // The trimmed values only decide whether to fetch.
        val safeDns = dns.trim()
        val safeUser = user.trim()
        val safePass = pass.trim()
        if (
            safeDns.isNotBlank() &&
            safeUser.isNotBlank() &&
            safePass.isNotBlank()
        ) {
            // Results that arrive after the dialog has closed are dropped. A non-empty result
            // rebinds the list; an empty one shows the message only if nothing is bound.
            EpgManager.fetchGuideAsync(channel, dns, user, pass) { fresh ->
                if (!dialog.isShowing) return@fetchGuideAsync
                val guide = fresh.orEmpty()
                if (guide.isNotEmpty()) bindGuide(guide)
                else if (!hasBoundPrograms) {
                    txtGuideStatus.text = ""
                    recycler.visibility = View.GONE
                    txtGuideEmpty.visibility = View.VISIBLE
                    txtGuideEmpty.text = "Sem programação disponível"
                    txtGuideEmpty.requestFocus()
                }
            }
        } else if (!hasBoundPrograms) {
            txtGuideStatus.text = ""
            recycler.visibility = View.GONE
            txtGuideEmpty.visibility = View.VISIBLE
            txtGuideEmpty.text = "Sem programação disponível"
            txtGuideEmpty.requestFocus()
        }
    }

    /**
     * On API 30 and later, status and navigation bars are hidden through the insets controller and
     * come back briefly on a swipe. Older versions use the sticky immersive flags. Any failure
     * leaves the bars as they are.
     */
    private fun applyImmersive(dialog: Dialog) {
        val window = dialog.window ?: return
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    hide(
                        android.view.WindowInsets.Type.statusBars() or
                            android.view.WindowInsets.Type.navigationBars()
                    )
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        } catch (_: Exception) {}
    }
}
