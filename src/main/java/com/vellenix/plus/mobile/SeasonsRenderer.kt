/*
 * Rebuilds the activity's season bar from a resolved list of season numbers, then picks a season
 * to open. It refills the activity's shared seasonsList and seasonContainer together, so list
 * order and button order match. Button sizes shrink on short or narrow screens. Button clicks call
 * selecionarSeasonUI with false, while the final automatic pick passes true.
 */
package com.vellenix.plus.mobile

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

private class SeasonsRenderer(
    private val activity: SeriesDetailsActivity,
    private val seasonsResolved: List<Int>
) : () -> Unit {
    override fun invoke() {
                // Clearing both first keeps repeated runs from duplicating seasons or buttons.
                activity.seasonsList.clear()
                activity.seasonContainer.removeAllViews()

                activity.seasonsList.addAll(seasonsResolved)

                // Two thresholds: below 640dp of height the bar itself gets shorter, while below
                // 720dp height or 380dp width the buttons get tighter padding, width and text.
                val compactSeasonBar = activity.resources.displayMetrics.heightPixels < activity.dp(640)
                val shortLandscapePhone =
                    activity.resources.displayMetrics.heightPixels < activity.dp(720) ||
                        activity.resources.displayMetrics.widthPixels < activity.dp(380)
                activity.seasonsList.forEach { s ->
                    val tvSeason = Button(activity).apply {
                        // Season 3 becomes T03; numbers with three or more digits keep all their
                        // digits.
                        text = "T" + s.toString().padStart(2, '0')
                        background = activity.createSeasonSelectorDrawable()
                        isAllCaps = false
                        setTextColor(Color.WHITE)
                        setPadding(
                            activity.dp(if (shortLandscapePhone) 13 else 16),
                            activity.dp(2),
                            activity.dp(if (shortLandscapePhone) 13 else 16),
                            activity.dp(2)
                        )
                        minWidth = activity.dp(if (shortLandscapePhone) 56 else 64)
                        // Both minimum heights are zeroed so the fixed layout height, not the
                        // Button default, sets the size.
                        minHeight = 0
                        minimumHeight = 0
                        textSize = if (shortLandscapePhone) 10.5f else 11.5f
                        includeFontPadding = false
                        gravity = Gravity.CENTER

                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            activity.dp(if (compactSeasonBar) 34 else 38)
                        ).apply {
                            rightMargin = activity.dp(if (shortLandscapePhone) 8 else 10)
                        }

                        setOnClickListener {
                            activity.selecionarSeasonUI(s, false)
                        }
                    }

                    SingleTapHelper.prepareItemView(tvSeason)
                    activity.seasonContainer.addView(tvSeason)
                }

                // Saved season first, then the cached one, then the first available
                val temporadaSalva =
                    activity.prefs.getInt(activity.keyLastSeasonNum(), -1).takeIf { it > 0 && it in activity.seasonsList }
                        ?: activity.carregarUltimaSeasonCache().takeIf { it > 0 && it in activity.seasonsList }
                        ?: activity.seasonsList.firstOrNull()
                        ?: -1

                // An empty list yields -1, and a season numbered 0 or less is never auto-selected.
                if (temporadaSalva > 0) {
                    activity.selecionarSeasonUI(temporadaSalva, true)
                }
    }
}
