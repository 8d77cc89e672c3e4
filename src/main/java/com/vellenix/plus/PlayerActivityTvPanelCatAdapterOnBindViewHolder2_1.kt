/*
 * Runs on a category click: loads that category's channels, sets focus mode 1, clears the
 * left-focus flag, then redraws the highlight.
 */
package com.vellenix.plus

class PlayerActivityTvPanelCatAdapterOnBindViewHolder2_1(
    private val tv: PlayerActivityTv
) : () -> Unit {
    override fun invoke() {

        tv.loadChannelsForSelectedCategory()
        tv.panelFocusMode = 1

        tv.panelFocusOnLeft = false

        tv.updatePanelFocusHighlight()

    }

}
