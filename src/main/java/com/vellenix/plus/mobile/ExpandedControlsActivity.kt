/*
 * Cast expanded-controls screen that adds a route button from the app's own menu. Calling super
 * first keeps the library's menu setup, and returning true makes the menu show.
 */
package com.vellenix.plus.mobile

import android.view.Menu

import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity
import com.vellenix.plus.R

class ExpandedControlsActivity : ExpandedControllerActivity() {
    override fun onCreateOptionsMenu(menu1: Menu): Boolean {
        super.onCreateOptionsMenu(menu1)
        menuInflater.inflate(R.menu.mobile_expanded_controller, menu1)
        CastButtonFactory.setUpMediaRouteButton(
            this,
            menu1,
            R.id.mobile_media_route_menu_item
        )
        return true
    }
}
