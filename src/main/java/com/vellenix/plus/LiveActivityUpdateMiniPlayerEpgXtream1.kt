/*
 * Handles an EPG lookup result for the mini player. It acts only while the request token is
 * current and the displayed channel's stream id still matches. It binds a found entry, and it
 * resets the EPG UI only when nothing is cached for that stream.
 */
package com.vellenix.plus

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class LiveActivityUpdateMiniPlayerEpgXtream1 (private val tokenLocal: Int, private val liveActivity: LiveActivity, private val streamId: Int,) : Lambda<Unit>(1), Function1<EpgManager.EpgEntry?, Unit> {
    override fun invoke(entry: EpgManager.EpgEntry?) {
        // Ignore results from a superseded request or for a channel no longer shown
        if (tokenLocal != liveActivity.epgToken) return
        val current = liveActivity.resolveCurrentEpgChannel() ?: return
        if (EpgManager.resolveStreamId(current) != streamId) return

        if (entry != null) {
            liveActivity.bindMiniPlayerEpg(current, entry)
        } else if (EpgManager.getCachedEpg(streamId) == null) {
            liveActivity.resetMiniPlayerEpgUi(true)
        }
    }
}
