/*
 * Applies one EPG fetch result for a channel key: it caches a usable entry or stamps the failure
 * time, clears the in-flight mark, refreshes the channel row, then drains the waiting callbacks.
 */
package com.vellenix.plus

class PlayerActivityTvCompleteUnifiedEpgApplyResult1(
    private val entry: EpgManager.EpgEntry?,
    private val tv: PlayerActivityTv,
    private val key: Int
) : () -> Unit? {
    override fun invoke(): Unit? {
        val hasCurrent = entry?.currentProgram?.isNotBlank() == true
        // A null entry, or one whose current program is blank, counts as a failure.
        if (entry == null || !hasCurrent) {
            tv.panelEpgFailedAt[key] = System.currentTimeMillis()
        } else {
            tv.panelEpgCache[key] = entry
            tv.panelEpgFailedAt.remove(key)
        }

        tv.panelEpgInFlight.remove(key)
        // The adapter is not touched once the activity is finishing or destroyed.
        if (!tv.isFinishing && !tv.isDestroyed && entry != null) {
            tv.panelChAdapter?.notifyEpgChangedForKey(key)
        }

        // Callbacks are removed before they run, so each runs once, and a throwing callback does
        // not stop the rest; the result is null when none were waiting.
        return tv.panelEpgCallbacks.remove(key)?.forEach { cb ->
            try {
                cb(entry)
            } catch (e: Exception) {
            }
        }

    }

}
