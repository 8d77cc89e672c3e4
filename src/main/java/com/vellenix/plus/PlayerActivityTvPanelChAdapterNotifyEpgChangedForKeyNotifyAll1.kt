/*
 * Refreshes the EPG part of the given channel rows by notifying each row with the adapter's EPG
 * payload.
 */
package com.vellenix.plus

class PlayerActivityTvPanelChAdapterNotifyEpgChangedForKeyNotifyAll1(
    private val positions: List<Int>,
    private val adapter: PlayerActivityTv.PanelChAdapter
) : () -> Unit {
    override fun invoke() {
        positions.forEach { p ->
            if (p in 0 until adapter.itemCount) {
                adapter.notifyItemChanged(p, adapter.epgPayload)
            }
        }

    }

}
