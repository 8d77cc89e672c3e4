/*
 * Binds one callback to a snapshot so it can be posted and run later as a no-argument action.
 */
package com.vellenix.plus

import com.vellenix.plus.EpgManager.FetchSnapshot

internal class DrainQueueAction(private val callback: (FetchSnapshot?) -> Unit, private val snapshot: FetchSnapshot?) :
    () -> Unit {
    override fun invoke() {
        callback.invoke(snapshot)
    }
}
