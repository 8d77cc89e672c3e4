/*
 * Starts a ROM download for a chosen catalog game through RetroRomDownloadService. It then records
 * the returned job id and the game slug on the catalog activity. After that it shows a status
 * message, binds the service's current snapshot and refreshes the selected-game panel.
 */
package com.vellenix.plus

import android.widget.TextView

internal class DownloadEnqueueAction(
    private val activity: RetroCatalogActivity,
    private val downloadUrl: String,
    private val fullTitle: String,
    private val fullPlatform: String,
    private val game: TFB28.RemoteGame,
    private val fullCover: String
) : () -> Unit {
    override fun invoke() {
        // The suggested file name is worked out from the game and the URL before the job is
        // queued.
        val jobId = RetroRomDownloadService.enqueue(
            activity,
            downloadUrl,
            fullTitle,
            fullPlatform,
            game.slug,
            activity.platformSlug,
            fullCover,
            activity.suggestedRomFileName(game, downloadUrl)
        )
        // Both fields are set before the snapshot bind and the panel refresh below, so those calls
        // already see this job and slug.
        activity.autoPlayDownloadJobId = jobId
        activity.activeDownloadSlug = game.slug
        val view: TextView = activity.statusView
        view.text = "Download iniciado • pode fechar o modal e continuar navegando"
        activity.bindDownloadSnapshot(RetroRomDownloadService.snapshot(activity))
        activity.updateSelectedGamePanel()
    }
}
