/*
 * Resets the catalog activity after download preparation fails. It clears the active slug and
 * hides progress, then shows the exception message, or a fallback text, in the status line and in
 * the modal.
 */
package com.vellenix.plus

import android.view.View

internal class DownloadErrorAction(
    private val activity: RetroCatalogActivity,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        activity.activeDownloadSlug = ""
        activity.hideDownloadProgress()
        activity.setLoading(false, e.message ?: "Erro ao preparar download")
        // The modal views may be null, and the safe calls then leave them untouched.
        activity.activeModalProgressBar?.visibility = View.GONE
        activity.activeModalProgressText?.apply {
            visibility = View.VISIBLE
            text = e.message ?: "Erro ao preparar download"
        }
        activity.updateSelectedGamePanel()
    }
}
