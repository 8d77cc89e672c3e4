/*
 * Adds the skip_auth_validation extra, set to true, to the intent.
 */
package com.vellenix.plus

import android.content.Intent

internal class SkipAuthIntentConfigurer : Function1<Intent, Unit> {
    override fun invoke(it: Intent) {
        it.putExtra("skip_auth_validation", true)
    }
}
