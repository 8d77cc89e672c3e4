/*
 * Intent configurer that leaves the intent unchanged and adds no extras.
 */
package com.vellenix.plus

import android.content.Intent

internal class EmptyStartIntentConfigurer : Function1<Intent, Unit> {
    override fun invoke(intent: Intent) {
    }
}
