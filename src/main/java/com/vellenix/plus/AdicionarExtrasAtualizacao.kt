/*
 * Tags an Intent with fixed extras that mark a manual, launcher-started update which skips auth
 * validation.
 */
package com.vellenix.plus

import android.content.Intent

internal object AdicionarExtrasAtualizacao : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        intent.putExtra("skip_auth_validation", true)
        intent.putExtra("manual_update", true)
        intent.putExtra("update_reason", "launcher_manual")
    }
}
