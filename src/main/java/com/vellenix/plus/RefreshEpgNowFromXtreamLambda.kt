/*
 * Callback for a fetched EPG entry that publishes it only while it is still current. The token
 * must equal epgGeneration, and the stream id resolved now must equal the streamId captured when
 * the callback was built.
 */
package com.vellenix.plus

import com.vellenix.plus.SharedPlayerManager.currentEntry
import com.vellenix.plus.SharedPlayerManager.currentStreamId
import com.vellenix.plus.SharedPlayerManager.currentUrl
import com.vellenix.plus.SharedPlayerManager.epgGeneration
import com.vellenix.plus.SharedPlayerManager.extractStreamIdFromUrl
import com.vellenix.plus.SharedPlayerManager.refreshEpgNowFromXtreamPublish
import com.vellenix.plus.SharedPlayerManager.resolveXtreamStreamId

private class RefreshEpgNowFromXtreamLambda(
    private val token: Int,
    private val streamId: Int,
    private val displayName: String
) : Function1<EpgManager.EpgEntry, Unit> {
    override fun invoke(entry: EpgManager.EpgEntry) {
            if (token != epgGeneration.get()) return
            // Takes the first positive id from the entry, the URL, then currentStreamId, or 0 if
            // none is positive.
            val sid = resolveXtreamStreamId(currentEntry).takeIf { it > 0 }
                ?: extractStreamIdFromUrl(currentUrl).takeIf { it > 0 }
                ?: currentStreamId.takeIf { it > 0 }
                ?: 0
            if (sid != streamId) return
            refreshEpgNowFromXtreamPublish(token, displayName, entry)
        }
}
