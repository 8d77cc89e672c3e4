/*
 * Resets download progress, loading state and the selected-game panel after online room creation
 * fails, and shows the error in a long toast.
 */
package com.vellenix.plus

import android.widget.Toast

internal class CreateOnlineRoomFailureAction(
    private val activity: TFB28,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        activity.activeDownloadSlug = ""
        activity.hideDownloadProgress()
        activity.setLoading(false, "Falha ao criar sala online")
        // Uses a fixed fallback word when the exception has no message.
        Toast.makeText(activity, "Erro no servidor online: ${e.message ?: "falha"}", Toast.LENGTH_LONG).show()
        activity.updateSelectedGamePanel()
    }
}
