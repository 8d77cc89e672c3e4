/*
 * Function object that adds three extras to an Intent: skip_auth_validation and manual_update as
 * true, and update_reason as home_manual.
 */
package com.vellenix.plus

import android.content.Intent

internal object AtualizarListaIntentExtras : kotlin.jvm.functions.Function1<Intent, Unit> {
            override fun invoke(intent: Intent) {
                intent.putExtra("skip_auth_validation", true)
                intent.putExtra("manual_update", true)
                intent.putExtra("update_reason", "home_manual")
            }
        }
