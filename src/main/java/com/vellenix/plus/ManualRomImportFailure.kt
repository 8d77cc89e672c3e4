/*
 * Resets the manual-import download state after a failure. It shows the exception message or a
 * default error and refreshes the selected-game panel.
 */
package com.vellenix.plus

internal class ManualRomImportFailure(
    private val activity: TFB28,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        activity.activeDownloadSlug = ""
        activity.hideDownloadProgress()
        activity.setLoading(false, e.message ?: "Erro ao importar ROM local")
        activity.updateSelectedGamePanel()
    }
}
