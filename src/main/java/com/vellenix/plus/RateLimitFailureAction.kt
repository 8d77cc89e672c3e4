/*
 * Handles a rate-limit failure by clearing the active download and hiding progress. It then tells
 * the user, in the status line and in the modal if its views exist, how many seconds to wait
 * before retrying.
 */
package com.vellenix.plus

import android.view.View

internal class RateLimitFailureAction(
    private val activity: RetroCatalogActivity,
    private val e: TFB28.RateLimitException
) : () -> Unit {
    override fun invoke() {
        activity.activeDownloadSlug = ""
        activity.hideDownloadProgress()
        activity.setLoading(false, "Rate limit. Aguarde ${e.retrySeconds}s")
        activity.activeModalProgressBar?.visibility = View.GONE
        activity.activeModalProgressText?.apply {
            visibility = View.VISIBLE
            text = "Aguarde ${e.retrySeconds}s e tente novamente"
        }
        activity.updateSelectedGamePanel()
    }
}
