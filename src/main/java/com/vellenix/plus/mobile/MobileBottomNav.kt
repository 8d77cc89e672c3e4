/*
 * Attaches a shared bottom navigation bar to eligible mobile screens, wires its four destinations
 * and throttles how fast navigations can start. bind checks eligibility and makes sure a menu
 * exists, either from the layout or as an overlay added here. It then sets click handlers that
 * skip the current screen and passes the selected icon to AppAccentManager. navigate applies the
 * throttle in acceptNavigation, opens the target with CLEAR_TOP and SINGLE_TOP and consults
 * GuestMode for every destination except profile. The throttle state lives in this object, so
 * every activity shares it.
 */
package com.vellenix.plus.mobile

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.vellenix.plus.R
import com.vellenix.plus.RetroIntegrityLockActivity

/**
 * Menu inferior global para telas mobile.
 *
 * - não redireciona para a própria tela;
 * - trava cliques repetidos durante a transição.
 */
object MobileBottomNav {
    private const val TAG = "MobileBottomNav"
    private const val OVERLAY_TAG = "mobile_bottom_nav_overlay"
    /**
     * Minimum gap between two navigations to the same destination.
     */
    private const val NAV_DEBOUNCE_MS = 550L
    /**
     * Minimum gap between any two navigations, whatever the destination.
     */
    private const val NAV_GLOBAL_DEBOUNCE_MS = 220L

    private var lastNavigationAt = 0L
    private var lastDestination = ""

    enum class Item { HOME, FAVORITES, SEARCH, PROFILE, NONE }

    @JvmStatic
    @JvmOverloads
    fun bind(activity: Activity, selected: Item = selectedFor(activity)) {
        // Ineligible screens get no menu, no handlers and no styling.
        if (!isEligible(activity)) return

        ensureMenu(activity)

        click(activity, R.id.mobile_navHome, R.id.mobile_menuHome) {
            if (activity !is HomeActivity) navigate(activity, HomeActivity::class.java)
        }

        click(activity, R.id.mobile_navFavorites, R.id.mobile_menuFavorites) {
            if (activity !is FavoritesActivity) navigate(activity, FavoritesActivity::class.java)
        }

        click(activity, R.id.mobile_navSearch, R.id.mobile_menuSearch) {
            if (activity !is MobileSearchActivity) navigate(activity, MobileSearchActivity::class.java)
        }

        click(activity, R.id.mobile_navProfile, R.id.mobile_menuProfile) {
            // Profile skips the guest check, though it is still subject to the throttle.
            if (activity !is ConfigActivity) navigate(activity, ConfigActivity::class.java, guestGuard = false)
        }

        AppAccentManager.styleBottomMenu(activity, selectedIconId(selected))
    }

    @JvmStatic
    fun selectedFor(activity: Activity): Item {
        return when {
            activity is HomeActivity -> Item.HOME
            // Downloads has no tab of its own and highlights the favorites tab.
            activity is FavoritesActivity || activity is DownloadsActivity -> Item.FAVORITES
            activity is MobileSearchActivity -> Item.SEARCH
            activity is ConfigActivity -> Item.PROFILE
            else -> Item.NONE
        }
    }

    @JvmStatic
    fun selectedIconId(item: Item): Int? = when (item) {
        Item.HOME -> R.id.mobile_menuHome
        Item.FAVORITES -> R.id.mobile_menuFavorites
        Item.SEARCH -> R.id.mobile_menuSearch
        Item.PROFILE -> R.id.mobile_menuProfile
        Item.NONE -> null
    }

    private fun click(activity: Activity, containerId: Int, iconId: Int, action: () -> Unit) {
        // The tab container and its icon get the same handler, so either one is a tap target, and
        // ids missing from the layout are skipped.
        listOf(containerId, iconId).forEach { id ->
            activity.findViewById<View?>(id)?.let { v ->
                v.setOnClickListener {
                    // A tap that lands while the activity is closing is ignored.
                    if (activity.isFinishing || activity.isDestroyed) return@setOnClickListener
                    action()
                }
                v.isClickable = true
                v.isFocusable = true
            }
        }
    }

    @JvmStatic
    fun navigate(activity: Activity, cls: Class<out Activity>, guestGuard: Boolean = true) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Tapping the current screen's own tab does nothing and does not use up the throttle.
        if (activity.javaClass == cls) return
        // The throttle runs before the guest check, so a tap that ends on the locked screen still
        // counts as a navigation.
        if (!acceptNavigation(cls)) return

        val intent = Intent(activity, cls).apply {
            // This pair brings an existing instance forward and drops the screens above it, so
            // repeated tabs do not stack duplicates.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        if (guestGuard && !GuestMode.canOpenDestination(activity, intent)) {
            GuestMode.showPremiumLocked(activity)
            return
        }

        try {
            Log.i(TAG, "navigate ${activity.javaClass.simpleName} -> ${cls.simpleName}")
            activity.startActivity(intent)
            // A failure while setting the fade transition is ignored after the activity has
            // already started.
            runCatching { activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out) }
        } catch (t: Throwable) {
            Log.e(TAG, "Falha ao abrir ${cls.name}", t)
        }
    }

    /**
     * Synchronized because the two fields are read and written together. For example, with A
     * opened at 1000 ms, B at 1100 is rejected (100 < 220) and B at 1300 passes. A second B at
     * 1700 is then rejected (400 < 550), but A at 1700 passes. Rejected taps leave the state
     * unchanged.
     */
    @Synchronized
    private fun acceptNavigation(cls: Class<out Activity>): Boolean {
        val now = SystemClock.elapsedRealtime()
        val dest = cls.name
        val sinceNavigation = now - lastNavigationAt
        if (sinceNavigation < NAV_GLOBAL_DEBOUNCE_MS) return false
        if (dest == lastDestination && sinceNavigation < NAV_DEBOUNCE_MS) return false
        lastDestination = dest
        lastNavigationAt = now
        return true
    }

    private fun ensureMenu(activity: Activity) {
        // A layout that already contains the menu is left alone.
        if (activity.findViewById<View?>(R.id.mobile_bottomMenuRoot) != null ||
            activity.findViewById<View?>(R.id.mobile_bottomMenu) != null
        ) return

        val root = activity.findViewById<ViewGroup?>(android.R.id.content) ?: return
        // The overlay tag stops a second overlay from being added when bind runs again.
        if (root.findViewWithTag<View?>(OVERLAY_TAG) != null) return

        // Inflated against the content root without attaching, so addContentView places it with
        // the bottom-gravity params below.
        val menu = activity.layoutInflater.inflate(R.layout.mobile_component_bottom_menu, root, false)
        menu.tag = OVERLAY_TAG
        menu.elevation = dp(activity, 24).toFloat()

        val lp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(activity, 72),
            android.view.Gravity.BOTTOM
        )
        activity.addContentView(menu, lp)

        // The first content child gets 72 dp of extra bottom padding so the overlay does not cover
        // it. The tag keyed by mobile_bottomMenuRoot marks it, so the padding is not added twice.
        if (root.childCount > 0) {
            val first = root.getChildAt(0)
            if (first !== menu && first.getTag(R.id.mobile_bottomMenuRoot) != "nav_padded") {
                first.setPadding(first.paddingLeft, first.paddingTop, first.paddingRight, first.paddingBottom + dp(activity, 72))
                first.setTag(R.id.mobile_bottomMenuRoot, "nav_padded")
            }
        }
    }

    private fun isEligible(activity: Activity): Boolean {
        val name = activity.javaClass.name
        // Only screens in this package qualify, and the list below excludes login, splash,
        // blocked, player, cast and lock screens.
        if (!name.startsWith("com.vellenix.plus.mobile.")) return false
        return activity !is LoginActivity &&
            activity !is SplashActivity &&
            activity !is InitialSplashActivity &&
            activity !is BlockedActivity &&
            activity !is PlayerActivity &&
            activity !is SeriesPlayerActivity &&
            activity !is PlayerActivityTv &&
            activity !is ExpandedControlsActivity &&
            activity !is CastConnectActivity &&
            activity !is GamePlayerActivity &&
            activity !is RetroIntegrityLockActivity
    }

    private fun dp(activity: Activity, value: Int): Int {
        // The result is truncated, so 72 dp at density 2.75 gives 198 px.
        return (value * activity.resources.displayMetrics.density).toInt()
    }
}
