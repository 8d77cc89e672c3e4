/*
 * Shows a program guide for one channel in a modal dialog. It checks its inputs, closes any guide
 * dialog still open, builds and sizes the new one, shows it in a loading state, then fills it from
 * EpgManager.fetchGuideAsync. The shared field currentDialog marks which dialog is live. Both the
 * dismiss listener and the fetch callback check identity against it, so a replaced or closed
 * dialog never takes updates. Setup failures return silently.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.vellenix.plus.R

object EpgGuideDialog {

    /**
     * Points at the most recently created dialog so the next show() can close it and late fetch
     * results can tell whether their dialog is still current.
     */
    private var currentDialog: Dialog? = null

    fun show(
        activity: Activity,
        channelName: String,
        streamId: Int,
        dns: String,
        user: String,
        pass: String
    ) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Bad identifiers or credentials end the call before any dialog is created, so nothing
        // appears.
        if (streamId <= 0 || dns.isBlank() || user.isBlank() || pass.isBlank()) return

        try {
            // Errors while closing the previous dialog are swallowed so they cannot stop the new
            // one from opening.
            currentDialog?.let { existing ->
                if (existing.isShowing) {
                    existing.dismiss()
                }
            }
        } catch (_: Exception) {
        }

        val dialog = try {
            Dialog(activity)
        } catch (_: Exception) {
            return
        }
        currentDialog = dialog

        try {
            dialog.setContentView(R.layout.mobile_dialog_epg_guide)
            // The identity check matters because the old dialog's dismiss listener may run after
            // currentDialog already points at the new dialog.
            dialog.setOnDismissListener {
                if (currentDialog === dialog) currentDialog = null
            }
        } catch (_: Exception) {
            currentDialog = null
            return
        }

        // If the layout lacks any of these views, the call returns before show() and the dialog is
        // never displayed.
        val txtTitle = dialog.findViewById<TextView>(R.id.mobile_txtGuideDialogTitle) ?: return
        val txtSubtitle = dialog.findViewById<TextView>(R.id.mobile_txtGuideDialogSubtitle) ?: return
        val txtStatus = dialog.findViewById<TextView>(R.id.mobile_txtGuideDialogStatus) ?: return
        val progress = dialog.findViewById<ProgressBar>(R.id.mobile_guideLoading) ?: return
        val recyclerGuide = dialog.findViewById<RecyclerView>(R.id.mobile_recyclerGuide) ?: return
        val btnClose = dialog.findViewById<ImageView>(R.id.mobile_btnGuideClose) ?: return

        val adapter = EpgGuideAdapter()
        recyclerGuide.layoutManager = LinearLayoutManager(activity)
        recyclerGuide.adapter = adapter
        recyclerGuide.setHasFixedSize(false)
        recyclerGuide.isFocusable = false
        recyclerGuide.isFocusableInTouchMode = false
        recyclerGuide.overScrollMode = View.OVER_SCROLL_NEVER

        // For example, a screen 1920 px tall gives 1036 px (1920 × 0.54 = 1036.8, truncated), and
        // very short screens are raised to 220 px.
        val recyclerHeight = (activity.resources.displayMetrics.heightPixels * 0.54f).toInt()
        recyclerGuide.layoutParams = recyclerGuide.layoutParams.apply {
            height = recyclerHeight.coerceAtLeast(220)
        }

        txtTitle.text = if (channelName.isBlank()) "Guia EPG" else channelName
        txtSubtitle.text = "Programacao via Xtream"
        txtStatus.text = "Carregando programacao..."
        txtStatus.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the list's space in the layout while the spinner runs.
        recyclerGuide.visibility = View.INVISIBLE

        btnClose.setOnClickListener {
            try { dialog.dismiss() } catch (_: Exception) {}
        }

        try {
            dialog.show()
            // Window settings are applied after show(); for example, a screen 1080 px wide gives a
            // dialog 993 px wide.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.92f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        } catch (_: Exception) {
            currentDialog = null
            return
        }

        EpgManager.fetchGuideAsync(streamId, dns, user, pass) { items ->
            if (activity.isFinishing || activity.isDestroyed) return@fetchGuideAsync
            // Drops the result if the dialog was dismissed or replaced by a newer show() call.
            if (currentDialog !== dialog || !dialog.isShowing) return@fetchGuideAsync

            try {
                progress.visibility = View.GONE
                if (items.isEmpty()) {
                    txtStatus.text = "Sem programacao disponivel para este canal."
                    txtStatus.visibility = View.VISIBLE
                    recyclerGuide.visibility = View.GONE
                } else {
                    txtStatus.visibility = View.GONE
                    recyclerGuide.visibility = View.VISIBLE
                    // At most the first 80 entries are displayed.
                    adapter.submit(items.take(80))
                    // Posted so focus is requested after the list has processed the new items.
                    recyclerGuide.post {
                        try { recyclerGuide.requestFocus() } catch (_: Exception) {}
                    }
                }
            } catch (_: Exception) {
                // Any error while updating the views closes the dialog; its listener then clears
                // currentDialog.
                try { dialog.dismiss() } catch (_: Exception) {}
            }
        }
    }
}
