/*
 * Queues a ROM download for one game through RetroRomDownloadService.enqueue, ends the loading
 * state, then opens RetroRomDownloadActivity for the returned job id. If queueing or starting the
 * activity throws, the loading state ends with the exception's message or a fixed fallback text.
 */
package com.vellenix.plus

import android.content.Intent

internal class GameDetailDownloadStart(
    private val launcher: TFA17,
    private val downloadUrl: String,
    private val fullTitle: String,
    private val fullPlatform: String,
    private val game: TFA17.RemoteGame,
    private val fullPlatformSlug: String,
    private val cover: String,
    private val suggestedName: String
) : () -> Unit {
    override fun invoke() {
        try {
            val jobId = RetroRomDownloadService.enqueue(
                launcher,
                downloadUrl,
                fullTitle,
                fullPlatform,
                game.slug,
                fullPlatformSlug,
                cover,
                suggestedName
            )
            launcher.setLoading(false, "Download iniciado")
            // The job id is passed to the activity under the extra key retro_download_job_id.
            launcher.startActivity(Intent(launcher, RetroRomDownloadActivity::class.java).putExtra("retro_download_job_id", jobId))
        } catch (e: Exception) {
            launcher.setLoading(false, e.message ?: "Erro ao iniciar download")
        }
    }
}
