/*
 * Rebuilds the activity's menu, but only while a menu column exists and the activity is neither
 * finishing nor destroyed.
 */
package com.vellenix.plus

internal class DnsVpnRefreshAction(
    private val activity: GoogleTvSettingsActivity
) : () -> Unit {
    override fun invoke() {
        if (
            activity.menuColumn != null &&
            !activity.isFinishing &&
            !activity.isDestroyed
        ) {
            activity.fillMenu()
        }
    }
}
