/*
 * Builds the slide-in side menu for an activity. setup fills the user label and logo, shows the
 * retro-games entry when it is enabled, and binds the open and close buttons, the navigation
 * entries and logout. open and close animate an overlay and a drawer. Both use the overlay's
 * visibility as their shared state, so a call that finds the menu already open, or already closed,
 * does nothing. setup must run after the layout with both views is set, or it binds nothing.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vellenix.plus.R
import kotlin.jvm.JvmStatic

object SideMenuHelper {
    @JvmStatic
    fun setup(activity: Activity) {
        // Overlay and drawer are both required: if either is missing, setup returns here and
        // leaves every button, nav entry and logout unbound.
        val overlay = activity.findViewById<View>(R.id.mobile_sideMenuOverlay) ?: return
        val drawer = activity.findViewById<View>(R.id.mobile_sideMenuDrawer) ?: return
        val btnPerfil = activity.findViewById<View>(R.id.mobile_btnPerfil)
        val btnSideClose = activity.findViewById<View>(R.id.mobile_btnSideClose)
        val sideLogo = activity.findViewById<ImageView>(R.id.mobile_sideLogo)
        val tvSideUser = activity.findViewById<TextView>(R.id.mobile_tvSideUser)

        try {
            val prefs = activity.mobileSharedPreferences("iptv", 0)
            val user = prefs.getString("user", "")?.trim().orEmpty()
            val cliente = UserDB(activity).get()?.get("nome_cliente")?.trim().orEmpty()
            // Label priority is guest mode, then the customer name from UserDB, then the saved
            // login user, then a generic placeholder. For example, a non-guest with a blank
            // customer name and a saved user shows the user. Any exception leaves the label as the
            // layout set it.
            tvSideUser?.text = when {
                GuestMode.isGuest(activity) -> "Modo grátis"
                cliente.isNotBlank() -> cliente
                user.isNotBlank() -> user
                else -> "Usuário"
            }
        } catch (_: Throwable) {
        }

        if (sideLogo != null) {
            // A logo load failure is swallowed, so the rest of the menu is still bound.
            try { AuthAssetLoader.loadLogo(activity, sideLogo, BaseUrl.Assets.LOGO, 62) } catch (_: Throwable) {}
        }

        btnPerfil?.setOnClickListener { open(activity) }
        btnSideClose?.setOnClickListener { close(activity) }
        overlay.setOnClickListener { close(activity) }
        // An empty listener still makes the drawer clickable, so taps inside it are consumed there
        // instead of reaching the overlay's close listener.
        drawer.setOnClickListener { }

        val retroGames = activity.findViewById<View>(R.id.mobile_sideRetroGames)
        // Visibility is first set from the locally known state. The refresh callback below may
        // change it later.
        retroGames?.visibility = if (RetroAccessManager.isEnabled(activity)) View.VISIBLE else View.GONE

		// The callback can arrive after the activity has gone, so it checks isFinishing and
		// isDestroyed before touching the view.
		RetroAccessManager.refresh(activity) { enabled ->
            if (activity.isFinishing || activity.isDestroyed) return@refresh
            retroGames?.visibility = if (enabled) View.VISIBLE else View.GONE
        }

        setNav(activity, R.id.mobile_sideHome, HomeActivity::class.java)
        setNav(activity, R.id.mobile_sideChannels, LiveActivity::class.java)
        setNav(activity, R.id.mobile_sideMovies, MoviesActivity::class.java)
        setNav(activity, R.id.mobile_sideSeries, SeriesActivity::class.java)
        setNav(activity, R.id.mobile_sideFavorites, FavoritesActivity::class.java)
        setNav(activity, R.id.mobile_sideRetroGames, RetroGamesActivity::class.java)
        setNav(activity, R.id.mobile_sideDownloads, DownloadsActivity::class.java)
        setNav(activity, R.id.mobile_sideSettings, ConfigActivity::class.java)

        // Logout clears the PlayerPrefs store and hands the rest to MacPanelSync.forcarLogout with
        // a message and a reason tag, then applies a fade transition.
        activity.findViewById<View>(R.id.mobile_sideLogout)?.setOnClickListener {
            try {
                activity.mobileSharedPreferences("PlayerPrefs", 0).edit().clear().apply()
            } catch (_: Throwable) {
            }
            MacPanelSync.forcarLogout(activity, "Sessão encerrada.", "app_logout")
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * Each entry closes the drawer before navigating. An id that is not in the current layout is
     * skipped without error.
     */
    private fun setNav(activity: Activity, viewId: Int, cls: Class<out Activity>) {
        activity.findViewById<View>(viewId)?.setOnClickListener {
            close(activity)
            MobileBottomNav.navigate(activity, cls, true)
        }
    }

    @JvmStatic
    fun open(activity: Activity) {
        val overlay = activity.findViewById<View>(R.id.mobile_sideMenuOverlay) ?: return
        val drawer = activity.findViewById<View>(R.id.mobile_sideMenuDrawer) ?: return
        // Already open means no-op. This also blocks reopening during a close animation, because
        // the overlay stays VISIBLE until that fade ends.
        if (overlay.visibility == View.VISIBLE) return
        overlay.visibility = View.VISIBLE
        overlay.alpha = 0f
        // The drawer is placed fully off-screen to the left, then slides to 0 while the overlay
        // fades in.
        drawer.translationX = drawerOffset(drawer)
        overlay.animate().alpha(1f).setDuration(140).start()
        drawer.animate().translationX(0f).setDuration(180).start()
    }

    /**
     * Returns the drawer's negative width, for example -280 for a 280 px drawer. Before layout the
     * width is 0, so it falls back to -320.
     */
    private fun drawerOffset(drawer: View): Float {
        val width = drawer.width.toFloat()
        return if (width > 0f) -width else -320f
    }

    @JvmStatic
    fun close(activity: Activity) {
        val overlay = activity.findViewById<View>(R.id.mobile_sideMenuOverlay) ?: return
        val drawer = activity.findViewById<View>(R.id.mobile_sideMenuDrawer) ?: return
        if (overlay.visibility != View.VISIBLE) return
        drawer.animate().translationX(drawerOffset(drawer)).setDuration(160).start()
        // Hiding the overlay and resetting translationX happen in the fade's end action, after the
        // 160 ms slide-out has run.
        overlay.animate().alpha(0f).setDuration(160).withEndAction {
            overlay.visibility = View.GONE
            drawer.translationX = 0f
        }.start()
    }
}
