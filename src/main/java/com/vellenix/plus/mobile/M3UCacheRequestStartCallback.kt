package com.vellenix.plus.mobile

import android.content.Intent

// Leaves the start intent unchanged.
internal object M3UCacheRequestStartCallback : (Intent) -> Unit {
    /**
     * As a function-type object, it fits any (Intent) -> Unit parameter.
     */
    override fun invoke(intent: Intent) {}
}
