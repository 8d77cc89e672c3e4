/*
 * Fills the series header from fetched metadata without overwriting what is already shown:
 * overview and year are set only while blank, and genre only when no category was passed in.
 */
package com.vellenix.plus.mobile

import android.view.View
import java.util.Locale

private class SeriesInfoUpdater(
    private val rating: Float,
    private val activity: SeriesDetailsActivity,
    private val plot: String,
    private val releaseDate: String,
    private val genre: String
) : () -> Unit {
    override fun invoke() {
                if (rating > 0f) {
                    // Halved and clamped to 0..5: a rating of 8.6 gives 4.3 stars, printed as 4,3
                    // under the pt-BR locale.
                    activity.ratingBar.rating = (rating / 2f).coerceIn(0f, 5f)
                    activity.txtRatingValue?.text = "★ ${String.format(Locale("pt", "BR"), "%.1f", (rating / 2f).coerceIn(0f, 5f))}"
                }

                if (activity.txtSerieOverview.text.isNullOrBlank() && plot.isNotBlank()) {
                    activity.txtSerieOverview.text = plot
                    activity.txtReadMore?.visibility = if (plot.length > 150) View.VISIBLE else View.GONE
                }

                // A date such as 2019-05-01 yields 2019; shorter strings yield an empty year.
                val year = "" + releaseDate.take(4).takeIf { it.length == 4 }.orEmpty()
                if (year.isNotBlank() && activity.txtYear?.text.isNullOrBlank()) {
                    activity.txtYear?.text = year
                    activity.txtMetaDot1?.visibility = View.VISIBLE
                }

                if (genre.isNotBlank() && activity.categoryRecebida.isBlank()) {
                    activity.txtCategory?.text = genre
                }
                // Sits outside the genre check, so the dot also follows a category set elsewhere.
                activity.txtMetaDot2?.visibility =
                    if ((activity.txtCategory?.text ?: "").isNotBlank()) View.VISIBLE else View.GONE
    }
}
