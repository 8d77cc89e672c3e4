/*
 * Opens a continue-watching entry through activity.abrirTela.
 */
package com.vellenix.plus.mobile

import android.content.Intent

internal class HomeContinuarClick(
    private val activity: HomeActivity
) : (MovieItem) -> Unit {
    override fun invoke(item: MovieItem) {
        // A non-empty url marks a movie, which plays directly in PlayerActivity. An empty url is
        // treated as a series and opens its details screen by name and category.
        if (item.url.isNotEmpty()) {
            activity.abrirTela(
                Intent(activity, PlayerActivity::class.java)
                    .putExtra("title", item.nome)
                    .putExtra("url", item.url)
                    .putExtra("logo", item.logo)
            )
        } else {
            activity.abrirTela(
                Intent(activity, SeriesDetailsActivity::class.java)
                    .putExtra("serie", item.nome)
                    .putExtra("poster", item.logo)
                    .putExtra("category", item.category)
            )
        }
    }
}
