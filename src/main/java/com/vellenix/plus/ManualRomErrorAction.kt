/*
 * When opening a local ROM fails, clears the active download slug, hides progress and reports the
 * exception message or a fallback text.
 */
package com.vellenix.plus

internal class ManualRomErrorAction(
    private val activity: RetroCatalogActivity,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        activity.activeDownloadSlug = ""
        activity.hideDownloadProgress()
        activity.setLoading(false, e.message ?: "Erro ao abrir ROM local")
    }
}
